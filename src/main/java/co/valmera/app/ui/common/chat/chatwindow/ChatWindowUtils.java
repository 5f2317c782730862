/*
 * Declares a final class with no members.
 */
package co.valmera.app.ui.common.chat.chatwindow;

public final class ChatWindowUtils {
}
