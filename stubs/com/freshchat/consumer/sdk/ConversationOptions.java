// Stand-in for the Freshchat support-chat SDK's conversation options (not served from Maven
// Central): keeps the tags the conversations are filtered by.
package com.freshchat.consumer.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConversationOptions {
    private final List<String> tags = new ArrayList<>();

    /**
     * The title is ignored here, whereas Freshchat shows it above the filtered conversations.
     */
    public ConversationOptions filterByTags(Collection<String> tags, String filteredViewTitle) {
        this.tags.clear();
        this.tags.addAll(tags);
        return this;
    }

    public List<String> getTags() {
        return tags;
    }
}
