package linkpreview

/** What a web page says about itself for a preview: its title, description and pictures. */
class LinkPreview(val title: String?, val description: String?, val imageUrls: List<String>)
