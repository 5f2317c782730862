// Stand-in for the vanniktech emoji library, which no registry here serves: installing a provider
// only remembers it; text shows the system's own emoji.
package com.vanniktech.emoji

import com.vanniktech.emoji.google.GoogleEmojiProvider

object EmojiManager {
    private var provider: GoogleEmojiProvider? = null

    @JvmStatic
    fun install(provider: GoogleEmojiProvider) {
        this.provider = provider
    }

    @JvmStatic
    fun destroy() {
        provider = null
    }
}
