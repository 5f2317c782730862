/*
 * A plain Gson model of an outgoing message, with a getter and setter for each field. Implementing
 * Serializable lets it be passed whole in a Bundle or Intent. All three fields are Strings and
 * stay null until set or parsed, including messageType, which here is text rather than a number.
 */
package co.valmera.app.data.model.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A chat message as sent: its text, its type (with or without an attachment) and the attachment's url. */
public class Message implements Serializable {
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("messageType") private String messageType;
    @Expose @SerializedName("attachmentUrl") private String attachmentUrl;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }
}
