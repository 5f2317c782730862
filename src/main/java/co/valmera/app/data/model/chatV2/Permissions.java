package co.valmera.app.data.model.chatV2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** What a member may do in a conversation: 1 yes, 0 no, -1 not known. */
public class Permissions implements Serializable {
    @Expose @SerializedName("isAdmin") private Integer isAdmin;
    @Expose @SerializedName("canReply") private Integer canReply;

    public int isAdmin() {
        return isAdmin == null ? -1 : isAdmin;
    }

    public int getCanReply() {
        return canReply == null ? -1 : canReply;
    }
}
