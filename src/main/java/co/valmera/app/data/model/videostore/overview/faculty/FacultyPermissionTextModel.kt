package co.valmera.app.data.model.videostore.overview.faculty

/** One line of the faculty rights screen: something a faculty may (true) or may not do. */
class FacultyPermissionTextModel(val text: String, val isAllowed: Boolean)
