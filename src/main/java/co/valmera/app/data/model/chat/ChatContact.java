/*
 * A read-only Gson model: it has getters but no setters, so its fields are set only from parsed
 * JSON. userId is a primitive and reads 0 when the key is absent.
 */
package co.valmera.app.data.model.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Someone the signed-in user can start a conversation with: their user id, name and picture. */
public class ChatContact {
    @Expose @SerializedName("userId") private int userId;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("imageUrl") private String imageUrl;

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
