/*
 * Declares what the chat window asks of its presenter: loading conversations, messages and
 * participants; sending, deleting and reporting messages; uploading and downloading attachments;
 * and formatting times for display. The current conversation and participant are held through
 * setter and getter pairs. Downloaded attachment paths are stored and read back by message id.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;

import callbacks.FileDownloadCallback;

import d9.BasePresenter2;
import d9.LoadingScreenView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


/**
 * The set of operations the chat window exposes, covering paging, message actions, attachments,
 * blocking and participant lookup.
 */
public interface ChatWindowMvpPresenter<V extends LoadingScreenView> extends BasePresenter2<V> {

    String getBlurredImageUrl(String time);

    String getFileExtension(String localPath);

    void updateStatus(String id, String status);

    /**
     * hasMorePages and isLoading together decide whether the next page of messages may be fetched.
     */
    boolean hasMorePages();

    boolean isLoading();

    void showErrorMessage(String message);

    void checkExistingConversation(int participantId);

    /**
     * Hands the presenter a list of messages already held by the screen.
     */
    void setMessages(ArrayList<DbMessage> messages);

    void loadParticipants(String conversationId);

    boolean isAttachmentDownloaded(MessageV2 message);

    void updatePermission(String conversationId, int read);

    boolean isGroupChat();

    /**
     * Takes the same toClear flag as loadMessages, but selects the page by a start and end time.
     */
    void loadParentMessages(boolean toClear, String conversationId, String startTime, String endTime);

    void openAttachment(MessageV2 message);

    void reportAbusiveChat(ReportAbusiveChat reportAbusiveChat);

    void updateConversation(String conversationId, int value, int type);

    void loadConversation(String conversationId);

    /**
     * The download reports through the given callback, not through the view.
     */
    void downloadAttachment(String attachmentUrl, FileDownloadCallback taskDeeplinkHelper);

    DbParticipant getParticipant();

    /**
     * setParticipant and getParticipant hold the chat partner between calls, just as
     * setConversation and getConversation hold the conversation.
     */
    void setParticipant(DbParticipant participant);

    String getFormattedDate(String time);

    boolean hasAttachmentUrl(MessageV2 message);

    String getAttachmentExtension(MessageV2 message);

    void showMessageOptions(int itemPosition, String messageType, String mimeType);

    /**
     * mediaType and mimeType describe the file; parentMessageDetails marks a reply to another
     * message.
     */
    void uploadAttachment(File file, int mediaType, String mimeType, boolean isGroup, ParentMessageDetails parentMessageDetails);

    /**
     * Pages are chained by lastMessageId. Before asking for another page, callers check
     * hasMorePages and isLoading.
     */
    void loadMessages(boolean toClear, String conversationId, String lastMessageId);

    String getFormattedTime(String time);

    /**
     * source and sourceId say where the conversation was started from and are passed on
     * unchanged; -1 leaves them out.
     */
    void startConversation(String message, String attachmentUrl, MessageV2 messageObj, int source, int sourceId);

    String getDateLabel(String time);

    void deleteMessages(String filePath, List<String> selectedItemList);

    void loadReportMeta();

    int getUnreadCount();

    void setConversation(Conversation conversation);

    Conversation getConversation();

    void leaveConversation(String conversationId);

    int getUserId();

    String getAuthToken();

    /**
     * Reads back the path that setDownloadedAttachmentPath stored for the same message id.
     */
    String getDownloadedAttachmentPath(String messageId);

    String getMimeType(String fileName);

    /**
     * Stores a path under a message id, for getDownloadedAttachmentPath to return later.
     */
    void setDownloadedAttachmentPath(String messageId, String localPath);

    boolean isTrialClass();
}
