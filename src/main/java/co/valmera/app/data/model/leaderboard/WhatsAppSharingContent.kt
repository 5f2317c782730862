package co.valmera.app.data.model.leaderboard

import android.graphics.Bitmap

/** What is shared on WhatsApp: a picture and its text. */
data class WhatsAppSharingContent(val bitmap: Bitmap?, val text: String?)
