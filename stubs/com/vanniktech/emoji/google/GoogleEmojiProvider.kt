// Stand-in for the vanniktech emoji library's Google emoji set (not served here): no images of its own.
package com.vanniktech.emoji.google

class GoogleEmojiProvider
