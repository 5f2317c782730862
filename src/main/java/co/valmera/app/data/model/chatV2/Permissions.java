/*
 * Gson fills Permissions from a conversation or a user. The class is Serializable so it can go
 * inside their Parcels. Each field is a boxed Integer, so an absent key stays null. Every getter
 * turns that null into -1 and otherwise returns the value as sent. For example, canReply 1 gives
 * 1, canReply 0 gives 0, and no canReply key gives -1.
 */
package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** What a member may do in a conversation: 1 yes, 0 no, -1 not known. */
public class Permissions implements Serializable {
    /**
     * The fields need to stay boxed. With int, an absent key would read 0 and look like a "no"
     * rather than "not known".
     */
    @Expose @SerializedName("isAdmin") private Integer isAdmin;
    @Expose @SerializedName("canReply") private Integer canReply;
    @Expose @SerializedName("canPinChat") private Integer canPinChat;
    @Expose @SerializedName("canDeleteMessage") private Integer canDeleteMessage;
    @Expose @SerializedName("canDeleteChat") private Integer canDeleteChat;
    @Expose @SerializedName("canTurnOffReply") private Integer canTurnOffReply;
    @Expose @SerializedName("canMute") private Integer canMute;
    @Expose @SerializedName("canLeave") private Integer canLeave;
    @Expose @SerializedName("canClearChat") private Integer canClearChat;
    @Expose @SerializedName("isMute") private Integer isMute;
    @Expose @SerializedName("canAddMembers") private Integer canAddMembers;
    @Expose @SerializedName("canDeleteMembers") private Integer canDeleteMembers;

    /**
     * isAdmin() and isMute() follow the same null-to-minus-one rule despite their names, and they
     * return int, not boolean.
     */
    public int isAdmin() {
        return isAdmin == null ? -1 : isAdmin;
    }

    public int getCanReply() {
        return canReply == null ? -1 : canReply;
    }

    public int getCanPinChat() {
        return canPinChat == null ? -1 : canPinChat;
    }

    public int getCanDeleteMessage() {
        return canDeleteMessage == null ? -1 : canDeleteMessage;
    }

    public int getCanDeleteChat() {
        return canDeleteChat == null ? -1 : canDeleteChat;
    }

    public int getCanTurnOffReply() {
        return canTurnOffReply == null ? -1 : canTurnOffReply;
    }

    public int getCanMute() {
        return canMute == null ? -1 : canMute;
    }

    public int getCanLeave() {
        return canLeave == null ? -1 : canLeave;
    }

    public int getCanClearChat() {
        return canClearChat == null ? -1 : canClearChat;
    }

    public int isMute() {
        return isMute == null ? -1 : isMute;
    }

    public int getCanAddMembers() {
        return canAddMembers == null ? -1 : canAddMembers;
    }

    public int getCanDeleteMembers() {
        return canDeleteMembers == null ? -1 : canDeleteMembers;
    }
}
