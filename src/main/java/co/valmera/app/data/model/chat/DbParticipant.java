/*
 * Holds the chat window's view of the other member and carries it across screens as a Parcelable.
 * The no-argument constructor and the setters build it by hand. The Parcel constructor rebuilds
 * it, reading name, userId, imageUrl and conversationId in exactly the order writeToParcel writes
 * them, so both must change together.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

/** The other side of a conversation as the chat window shows it: a name, a picture and a user id (-1 until known). */
public class DbParticipant implements Parcelable {
    private String name;
    /**
     * The field initializer runs before the Parcel constructor's body, so a parceled id replaces
     * the -1. A participant built with the no-argument constructor keeps -1.
     */
    private int userId = -1;
    private String imageUrl;

    public DbParticipant() {
    }

    protected DbParticipant(Parcel in) {
        name = in.readString();
        userId = in.readInt();
        imageUrl = in.readString();
        // conversationId is declared further down, which Java allows. It is read last because
        // writeToParcel writes it last.
        conversationId = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    // ---- student homework ----
    /** The conversation with this participant, when one is known. */
    private String conversationId;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(userId);
        dest.writeString(imageUrl);
        dest.writeString(conversationId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild participants, and arrays of them,
     * from a Parcel.
     */
    public static final Creator<DbParticipant> CREATOR = new Creator<DbParticipant>() {
        @Override
        public DbParticipant createFromParcel(Parcel in) {
            return new DbParticipant(in);
        }

        @Override
        public DbParticipant[] newArray(int size) {
            return new DbParticipant[size];
        }
    };
}
