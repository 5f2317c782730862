/*
 * Pairs each chat list presentation with the layout resource the conversation adapter inflates for
 * its items.
 */
package conversations

import co.valmera.app.R

/** How the chat list shows a conversation: a full row, or a tile of a horizontal strip. */
sealed class ChatItemLayouts(val layout: Int) {
    class Vertical : ChatItemLayouts(R.layout.item_conversation)

    class Horizontal : ChatItemLayouts(R.layout.item_conversation_tile)
}
