/*
 * Runs the network and file work behind a chat window for a view that implements ChatWindowView.
 * Most public actions follow one pattern: check connectivity, show a loading indicator, send a
 * request through the data manager on the io scheduler, and pass the result on the ui scheduler to
 * a private success or failure handler. Handlers return early when the view is detached. On
 * failure they put the call's arguments into a Bundle under an action name for handleError, and
 * retryApi reads the same keys back to send the call again. The loading and hasMore flags are
 * shared by the two message-loading paths and their handlers, and starting, checking or updating a
 * conversation leads on to further loads.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.os.Bundle;
import android.text.TextUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chat.CreateConversationResponse;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationMessagesResponse;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import co.valmera.app.data.model.chatV2.ReportConversationModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import jc.ViewUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import utils.AppConstants;
import mj.CollectionUtils;
import utils.DateUtils2;
import mj.FileUtils;
import mj.MediaSaver;
import mj.StringUtils2;

import callbacks.FileDownloadCallback;

import analytics.Analytics;

import schedulers.SchedulerProvider;

import data.DataManager;

public class ConversationPresenter<V extends ChatWindowView> extends BasePresenter<V> implements ChatWindowMvpPresenter<V> {

    /**
     * Set through setParticipant. startConversation returns without doing anything while this is
     * null, and otherwise sends its user id as the only entry of participantList.
     */
    public DbParticipant participant;

    public int pageSize = 100;
    public int messageOffset = 0;
    /**
     * Paging end marker. onMessagesLoaded sets it to false when a page comes back empty, and
     * loadMessages then refuses to fetch until a call with toClear resets it to true.
     */
    public boolean hasMore = true;
    /**
     * Guard shared by loadMessages and loadParentMessages. It is set to true before a request is
     * sent and cleared by the success and failure handlers of both paths.
     */
    public boolean loading = false;
    public boolean refreshing = false;
    public ArrayList<DbMessage> messages;

    /**
     * Set through setConversation. isGroupChat reads it, and uploadAttachment copies its id onto
     * new messages. While it is null, isGroupChat returns false and new messages get no
     * conversation id.
     */
    public Conversation conversation;

    /**
     * Injected. BasePresenter keeps the data manager, schedulers and disposable container that
     * every request here reaches through its getters.
     */
    @Inject
    public ConversationPresenter(DataManager dataManager, SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void startConversation(String message, String attachmentUrl, MessageV2 messageObj, int source, int sourceId) {
        // When offline, no request is sent: the view is told to stop refreshing, show its
        // no-internet state and show an error.
        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showNoInternet(false);
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        // A missing participant ends the call before any loading indicator appears, so the view
        // gets no feedback in that case.
        if (getParticipant() == null)
            return;

        if (isViewAttached())
            getMvpView().showLoading();

        // The selected org id is passed only when ViewUtils.isValid accepts it and is sent as null
        // otherwise; most requests below repeat this rule.
        getCompositeDisposable().add(getDataManager()
                .startConversation(getDataManager().getAccessToken(), buildStartConversationParams(getParticipant().getUserId(), message, attachmentUrl, source, sourceId),
                        ((ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null),
                        getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onConversationStarted(messageObj, response),
                        throwable -> onStartConversationFailure(message, attachmentUrl, messageObj, source, sourceId, throwable)));
    }

    @Override
    public void checkExistingConversation(int participantId) {
        if (isViewAttached())
            getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .checkExistingConversation(getDataManager().getAccessToken(),
                        participantId,
                        ((ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null),
                        getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> {
                            if (!isViewAttached())
                                return;
                            // The conversation counts as existing only when the flag equals YES
                            // and an id is present. In that case its participants and first page
                            // of messages (toClear true, no cursor) are fetched. Otherwise
                            // onConversationChecked lets the view go on without a conversation.
                            if (response.getConversationDetail().getIsExisting() == AppConstants.FlagValue.YES.getValue() && response.getConversationDetail().getConversationId() != null) {
                                String conversationId = response.getConversationDetail().getConversationId();
                                loadParticipants(conversationId);
                                loadMessages(true, conversationId, null);
                            } else {
                                getMvpView().onConversationChecked();
                            }
                            getMvpView().hideLoading();
                        },
                        throwable -> {
                            if (!isViewAttached())
                                return;
                            getMvpView().hideLoading();
                            // Keeps the participant id under the key that retryApi reads for
                            // Get_Check_Conversation_API, so a retry repeats the same check.
                            Bundle bundle = new Bundle();
                            bundle.putInt("PARAM_PARTICIPANT_ID", participantId);
                            if (throwable instanceof RetrofitException)
                                handleError((RetrofitException) throwable, bundle, "Get_Check_Conversation_API");
                        }));
    }

    @Override
    public void loadParticipants(String conversationId) {
        if (!isViewAttached())
            return;

        // Unlike most requests here, this one passes the selected org id as it is, with no
        // validity check, together with the fixed arguments null, 10 and 0.
        getCompositeDisposable().add(getDataManager()
                .getConversationParticipants(getDataManager().getAccessToken(), conversationId, null, 10, 0, getDataManager().getSelectedOrgId(), getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        model -> {
                            if (!isViewAttached())
                                return;
                            getMvpView().hideLoading();
                            // A null model, response or list ends the handler after hiding the
                            // loading indicator, so the view keeps whatever users it already had.
                            if (model == null || model.getParticipantsResponse() == null || model.getParticipantsResponse().getParticipantList() == null)
                                return;
                            ArrayList<ChatUser> usersList = model.getParticipantsResponse().getParticipantList();
                            getMvpView().onChatUsersLoaded(filterNullParticipants(usersList));
                        },
                        throwable -> {
                            if (!isViewAttached())
                                return;
                            getMvpView().hideLoading();
                            Bundle bundle = new Bundle();
                            bundle.putString("PARAM_CONVERSATION_ID", conversationId);
                            if (throwable instanceof RetrofitException)
                                handleError((RetrofitException) throwable, bundle, "GET_CONVERSATION_PARTICIPANTS_API");
                        }));
    }

    @Override
    public void loadMessages(boolean toClear, String conversationId, String lastMessageId) {

        // A null id returns before any paging state changes.
        if (conversationId == null)
            return;

        // Resetting hasMore lets a fresh load get past the end marker. For example, after an empty
        // page set hasMore to false, a refresh with toClear true still sends a request.
        if (toClear)
            hasMore = true;

        // A new request is blocked when a load is already running or when no further pages are
        // expected. A second call cannot start while the first is still loading.
        if (isLoading() || (!hasMorePages()))
            return;

        // Set before subscribing, so a call made while this request is in flight stops at the
        // guard above.
        setLoading(true);

        if (isViewAttached())
            getMvpView().showLoading();

        // Here an org id of -1 is sent as null, instead of using the ViewUtils.isValid check used
        // elsewhere.
        getCompositeDisposable().add(getDataManager().getConversationMessages(getDataManager().getAccessToken(), conversationId, lastMessageId, (getDataManager().getSelectedOrgId() == -1) ? null : getDataManager().getSelectedOrgId(), getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onMessagesLoaded(lastMessageId, toClear, response),
                        throwable -> onMessagesLoadFailure(toClear, conversationId, lastMessageId, throwable)));
    }

    @Override
    public void leaveConversation(String conversationId) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached())
            getMvpView().showLoading();

        getCompositeDisposable().add(getDataManager()
                .leaveConversation(getDataManager().getAccessToken(), buildConversationIdParams(conversationId), (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onLeaveSuccess(response),
                        throwable -> onLeaveFailure(conversationId, throwable)));
    }

    @Override
    public void reportAbusiveChat(ReportAbusiveChat reportAbusiveChat) {
        getCompositeDisposable().add(getDataManager()
                .reportConversation(getAuthToken(), reportAbusiveChat, (ViewUtils.isValid(getDataManager().getSelectedOrgId()) ? getDataManager().getSelectedOrgId() : null), getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onReportSuccess(response),
                        throwable -> onReportFailure(throwable)));
    }

    @Override
    public void updatePermission(String conversationId, int read) {

        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached())
            getMvpView().showLoading();

        getCompositeDisposable().add(getDataManager()
                .updatePermission(getDataManager().getAccessToken(), buildUpdateConversationParams(conversationId, read, 4), (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onPermissionUpdated(read, conversationId, response),
                        throwable -> onPermissionUpdateFailure(conversationId, read, throwable)));
    }

    @Override
    public void updateConversation(String conversationId, int value, int type) {

        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached())
            getMvpView().showLoading();

        getCompositeDisposable().add(getDataManager()
                .updateConversation(getDataManager().getAccessToken(), buildUpdateConversationParams(conversationId, value, type), (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onUpdateConversationSuccess(type, value, conversationId, response),
                        throwable -> onUpdateConversationFailure(conversationId, value, type, throwable)));
    }

    @Override
    public void deleteMessages(String conversationId, List<String> messageIds) {

        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showErrorResource(R.string.internet_connection_error);
            return;
        }

        if (isViewAttached())
            getMvpView().showLoading();

        getCompositeDisposable().add(getDataManager()
                .deleteConversationMessages(getDataManager().getAccessToken(), buildDeleteMessagesParams(conversationId, messageIds), (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onDeleteMessagesSuccess(conversationId, response),
                        throwable -> onDeleteMessagesFailure(conversationId, messageIds, throwable)));
    }

    @Override
    public boolean hasAttachmentUrl(MessageV2 message) {
        return message.getMessageAttachmentUrl() != null && !TextUtils.isEmpty(message.getMessageAttachmentUrl());
    }

    @Override
    public String getDateLabel(String time) {
        String today = DateUtils2.INSTANCE.getCurrentDate();
        String messageDate = DateUtils2.INSTANCE.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT_1);
        if (today.equalsIgnoreCase(messageDate))
            return ValmeraApplication.Companion.getAppContext().getString(R.string.today);
        else if (DateUtils2.INSTANCE.isYesterday(DateUtils2.DATE_FORMAT_1, today, messageDate))
            return ValmeraApplication.Companion.getAppContext().getString(R.string.yesterday);
        else
            return messageDate;
    }

    @Override
    public void loadConversation(String conversationId) {
        if (!getMvpView().isInternetConnected()) {
            getMvpView().hideRefreshing();
            getMvpView().showErrorResource(R.string.no_internet_connection);
            return;
        }

        if (isViewAttached())
            getMvpView().showLoading();

        getCompositeDisposable().add(getDataManager()
                .getConversation(getDataManager().getAccessToken(), conversationId, (getDataManager().getSelectedOrgId() == -1) ? null : getDataManager().getSelectedOrgId(), getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onConversationLoaded(response),
                        throwable -> onConversationLoadFailure(conversationId, throwable)));
    }

    @Override
    public void downloadAttachment(String attachmentUrl, FileDownloadCallback taskDeeplinkHelper) {

        Attachment attachment = new Attachment();
        attachment.setUrl(attachmentUrl);

        String path = MediaSaver.INSTANCE.getDownloadDirectory(getMvpView().getChatAdapter());
        // The file name is everything after the last slash, so ".../files/report.pdf" is saved as
        // "report.pdf". A URL with no slash keeps its whole text as the name.
        String filename = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);
        // When no download directory can be found, nothing is started and the callback is never
        // called.
        if (path != null) {
            com.downloader.PRDownloader.download(attachmentUrl, path, filename).build()
                    .start(new com.downloader.OnDownloadListener() {
                        @Override
                        public void onError(com.downloader.Error downloadError) {
                            String errorMessage = "";
                            if (downloadError.getServerErrorMessage() != null)
                                errorMessage = downloadError.getServerErrorMessage();

                            taskDeeplinkHelper.onError(errorMessage);
                        }

                        @Override
                        public void onDownloadComplete() {
                            // The saved path is rebuilt from the same directory and file name that
                            // were given to the downloader.
                            String savedPath = path + "/" + filename;
                            taskDeeplinkHelper.onSuccess(savedPath);
                        }
                    });
        }
    }

    @Override
    public void loadReportMeta() {
        if (isViewAttached())
            getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .getReportConversationMeta(getAuthToken(), (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                        response -> onReportMetaLoaded(response),
                        throwable -> onReportMetaFailure(throwable)));
    }

    @Override
    public void updateStatus(String messageId, String status) {
        getDataManager().updateMessageStatus(messageId, status);
    }

    @Override
    public void loadParentMessages(boolean toClear, String conversationId, String startTime, String endTime) {

        if (conversationId == null)
            return;

        // If either time is empty, the method returns without setting loading or contacting the
        // view.
        if (!ViewUtils.isEmpty(startTime) && !ViewUtils.isEmpty(endTime)) {

            // This path refuses any overlap at all, unlike loadMessages, which also checks
            // hasMore.
            if (isLoading())
                return;

            setLoading(true);

            if (isViewAttached())
                getMvpView().showLoading();

            getCompositeDisposable().add(getDataManager()
                    .getParentConversationMessages(getDataManager().getAccessToken(), conversationId, startTime, endTime, (ViewUtils.isValid(getDataManager().getSelectedOrgId())) ? getDataManager().getSelectedOrgId() : null, getDataManager().getLoggedInUserId())
                    .subscribeOn(getSchedulerProvider().io())
                    .observeOn(getSchedulerProvider().ui())
                    .subscribe(response -> onMoreMessagesLoaded(toClear, response),
                            throwable -> onParentMessagesLoadFailure(toClear, conversationId, startTime, endTime, throwable)));
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasMorePages() {
        return hasMore;
    }

    @Override
    public void setMessages(ArrayList<DbMessage> messages) {
        this.messages = messages;
    }

    @Override
    public boolean isGroupChat() {
        return this.conversation != null && this.conversation.getConversationType() == AppConstants.ConversationType.GROUP.getValue();
    }

    @Override
    public void uploadAttachment(File file, int messageType, String text, boolean isReplied, ParentMessageDetails parentMessageDetails) {
        if (!isViewAttached())
            return;

        MessageV2 message = new MessageV2();
        if (getConversation() != null && getConversation().getConversationId()!= null)
            message.setConversationId(getConversation().getConversationId());

        message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
        message.setMessageText(text);
        // The message time comes from the view's getCurrentUtcTimestamp, so the timestamp is whatever that
        // view method returns.
        message.setMessageTime(getMvpView().getCurrentUtcTimestamp());

        // With a file, the text is replaced by the file name and type 2 is used. For example,
        // "/x/photo.jpg" gives the text "photo.jpg" and the attachment type ".jpg". Without a
        // file, the given text is kept and type 1 is used.
        if (file != null) {
            message.setMessageText(file.getName());
            message.setMessageAttachmentLocalPath(file.getAbsoluteFile().toString());
            message.setMessageAttachmentType(getFileExtension(message));
            message.setMessageType(2);
        } else
            message.setMessageType(1);

        message.setUserId(getDataManager().getLoggedInUserId());
        message.setUserName(getDataManager().getLoggedInUserName());
        message.setUserImageUrl(getDataManager().getLoggedInUserImageUrl());

        // Parent details are attached only when both the reply flag is set and details were given.
        if (isReplied && parentMessageDetails != null) {
            message.setParentMessageDetails(parentMessageDetails);
        }

        message.setMessageIdentifierKey(getMvpView().generateMessageIdentifierKey());

        // Analytics errors are caught and logged, so the message is still handed to the view.
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("replied_message", isReplied);

            Analytics.INSTANCE.logEvent("chat_message_sent", props, ValmeraApplication.Companion.getAppContext());
        } catch (Exception e) {
            CollectionUtils.logException(e);
        }

        getMvpView().sendAttachmentMessage(message);
    }

    @Override
    public void retryApi(Bundle bundle, String action) {
        switch (action) {
            case "Get_Conversation_Message_API":
                loadMessages(bundle.getBoolean("PARAM_TO_CLEAR", true), bundle.getString("PARAM_CONVERSATION_ID", null), bundle.getString("PARAM_LAST_MSG", null));
                break;
            case "Update_Permission_API":
                updatePermission(bundle.getString("PARAM_CONVERSATION_ID"), bundle.getInt("PARAM_ACTION", -1));
                break;
            case "Update_Conversation_API":
                updateConversation(bundle.getString("PARAM_CONVERSATION_ID"), bundle.getInt("PARAM_ACTION", -1), bundle.getInt("PARAM_TYPE", -1));
                break;
            case "Get_Parent_Conversation_Message_API":
                loadParentMessages(bundle.getBoolean("PARAM_TO_CLEAR", true), bundle.getString("PARAM_CONVERSATION_ID", null), bundle.getString("PARAM_PARENT_MSG", null), bundle.getString("PARAM_CHILD_MSG", null));
                break;
            case "Start_Conversation_API":
                // The MessageV2 comes back as the Parcelable that onStartConversationFailure
                // stored, together with the source and sourceId ints.
                startConversation(bundle.getString("PARAM_MESSAGE"), bundle.getString("PARAM_MESSAGE_URL"), bundle.getParcelable("PARAM_MESSAGEV2"), bundle.getInt("PARAM_CONVERSATION_SOURCE", -1), bundle.getInt("PARAM_CONVERSATION_SOURCE_ID", -1));
                break;
            case "Get_Conversation_API":
                loadConversation(bundle.getString("PARAM_CONVERSATION_ID"));
                break;
            case "Get_Check_Conversation_API":
                checkExistingConversation(bundle.getInt("PARAM_PARTICIPANT_ID"));
                break;
        }
    }

    @Override
    public String getFormattedDate(String time) {
        return TextUtils.isEmpty(time) ? "" : DateUtils2.INSTANCE.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT_1);
    }

    @Override
    public Conversation getConversation() {
        return conversation;
    }

    @Override
    public String getAuthToken() {
        return getDataManager().getAccessToken();
    }

    @Override
    public int getUnreadCount() {
        return getDataManager().getUnreadChatCount();
    }

    @Override
    public boolean isAttachmentDownloaded(MessageV2 tempMessage) {

        if (!TextUtils.isEmpty(tempMessage.getMessageAttachmentLocalPath())) {

            final String path = tempMessage.getMessageAttachmentLocalPath();
            File file = new File(path);
            if (file.exists())
                return true;
        } else {
            String localPath = getDownloadedAttachmentPath(tempMessage.getMessageId());
            if (localPath != null && !TextUtils.isEmpty(localPath)) {
                File downloadedFile = new File(localPath);
                if (downloadedFile.exists())
                    return true;
            }
        }

        return false;
    }

    @Override
    public String getFileExtension(String localPath) {
        return localPath.substring(localPath.lastIndexOf("."));
    }

    /**
     * Same rule, applied to the message's local attachment path. uploadAttachment uses it, so a
     * file name with no dot throws there.
     */
    public String getFileExtension(MessageV2 message) {
        String localFilePath = message.getMessageAttachmentLocalPath();
        int extensionIndex = localFilePath.lastIndexOf(".");
        return localFilePath.substring(extensionIndex);
    }

    @Override
    public String getAttachmentExtension(MessageV2 tempMessage) {

        String url = tempMessage.getMessageAttachmentUrl();
        if (url != null && url.contains(".")) {
            int extensionIndex = url.lastIndexOf(".");
            return url.substring(extensionIndex);
        }
        return null;
    }

    @Override
    public int getUserId() {
        return getDataManager().getLoggedInUserId();
    }

    @Override
    public String getFormattedTime(String time) {
        return DateUtils2.INSTANCE.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT_2);
    }

    @Override
    public String getDownloadedAttachmentPath(String messageId) {
        if (messageId != null && !messageId.isEmpty())
            return getDataManager().getDownloadedAttachmentPath(messageId);
        return null;
    }

    /**
     * The offset 7 is the length of "upload/", so "a/upload/x.jpg" becomes
     * "a/upload/w_300,h_300,e_blur:500/x.jpg". Without "upload/", indexOf gives -1 and the text is
     * inserted at offset 6.
     */
    @Override
    public String getBlurredImageUrl(String time) {
        // inserts a blur transformation right after "upload/" in the image url
        return new StringBuilder(time).insert(time.indexOf("upload/") + 7, "w_300,h_300,e_blur:500/").toString();
    }

    @Override
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public String getMimeType(String attachmentType) {
        return attachmentType.trim();
    }

    @Override
    public void openAttachment(MessageV2 tempMessage) {
        File outputFile;
        if (tempMessage.getMessageAttachmentLocalPath() != null && !TextUtils.isEmpty(tempMessage.getMessageAttachmentLocalPath())) {
            final String path = tempMessage.getMessageAttachmentLocalPath();
            outputFile = new File(path);

            FileUtils.openFile(getMvpView().getChatAdapter(), outputFile);
        } else if (!TextUtils.isEmpty(getDownloadedAttachmentPath(tempMessage.getMessageId()))) {
            final String path = getDownloadedAttachmentPath(tempMessage.getMessageId());
            outputFile = new File(path);

            FileUtils.openFile(getMvpView().getChatAdapter(), outputFile);
        } else {
            String messageUrl = tempMessage.getMessageAttachmentUrl();

            Attachment attachment = new Attachment();
            attachment.setUrl(messageUrl);

            outputFile = MediaSaver.INSTANCE.getDownloadedFile(getMvpView().getChatAdapter(), attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1));
            if (outputFile != null) {
                FileUtils.openFile(getMvpView().getChatAdapter(), outputFile);
            }
        }
    }

    @Override
    public DbParticipant getParticipant() {
        return participant;
    }

    @Override
    public void setParticipant(DbParticipant participant) {
        this.participant = participant;
    }

    /** Keeps the local copy of an attachment sent when its conversation was created, for the message the server made of it. */
    @Override
    public void setDownloadedAttachmentPath(String messageId, String localPath) {
        getDataManager().setDownloadedAttachmentPath(messageId, localPath);
    }

    @Override
    public boolean isTrialClass() {
        return getDataManager().isTrialClass();
    }

    /**
     * Public so that both load paths and their handlers can move the shared guard.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void showErrorMessage(String message) {
        getMvpView().showToast(message);
    }

    @Override
    public void showMessageOptions(int action, String conversationId, String chatText) {
        getMvpView().showAlert(action, conversationId, chatText);
    }

    /**
     * Builds the body for starting a conversation with conversationType 1 and one participant. For
     * example, message "hi" with URL ".../doc.pdf" and source -1 gives participantList [id] and
     * messageDetails {attachmentUrl, attachmentType ".pdf", type 2, message "hi"}, with no source
     * fields.
     */
    public final JsonObject buildStartConversationParams(int participantId, String message, String attachmentUrl, int source, int sourceId) {

        JsonObject builder = new JsonObject();
        builder.addProperty("conversationType", 1);

        JsonArray participantIds = new JsonArray();
        participantIds.add(participantId);

        builder.add("participantList", participantIds);

        if (source != -1)
            builder.addProperty("conversationSource", source);

        // sourceId is added under the same check on source, so it is sent whenever source is not
        // -1, even when sourceId itself is -1.
        if (source != -1)
            builder.addProperty("conversationSourceId", sourceId);

        // An empty message leaves out messageDetails completely, even when an attachment URL was
        // given.
        if (ViewUtils.isNotEmpty(message)) {
            JsonObject messageDetailBuilder = new JsonObject();

            if (ViewUtils.isNotEmpty(attachmentUrl)) {
                messageDetailBuilder.addProperty("attachmentUrl", attachmentUrl);

                // The attachment type is the URL's text from its last dot onward, and a URL with
                // no dot makes substring throw.
                int extensionIndex = attachmentUrl.lastIndexOf(".");
                String fileExtension = attachmentUrl.substring(extensionIndex);

                messageDetailBuilder.addProperty("attachmentType", fileExtension);
                messageDetailBuilder.addProperty("type", 2);
            } else
                messageDetailBuilder.addProperty("type", 1);

            messageDetailBuilder.addProperty("message", message);
            builder.add("messageDetails", messageDetailBuilder);
        }

        return builder;
    }

    // the type selects which conversation flag receives the value
    public final JsonObject buildUpdateConversationParams(String conversationId, int value, int type) {
        JsonObject builder = new JsonObject();
        builder.addProperty("_conversationId", conversationId);
        // A type outside 1 to 5 produces a body holding only the conversation id.
        switch (type) {
            case 1:
                builder.addProperty("deleteConversation", value);
                break;
            case 2:
                builder.addProperty("messageId", value);
                break;
            case 3:
                builder.addProperty("clearConversation", value);
                break;
            case 4:
                builder.addProperty("isMute", value);
                break;
            case 5:
                builder.addProperty("replyStatus", value);
                break;
        }
        return builder;
    }

    public final JsonObject buildDeleteMessagesParams(String conversationId, List<String> messageIds) {
        // Keeps the ids in their given order, so an empty list gives an empty _messageIdList.
        // Iterating a null list throws.
        JsonObject builder = new JsonObject();
        builder.addProperty("_conversationId", conversationId);
        JsonArray messageIdArray = new JsonArray();
        for (String messageId : messageIds)
            messageIdArray.add(messageId);
        builder.add("_messageIdList", messageIdArray);
        return builder;
    }

    /**
     * Minimal body naming the conversation, used by leaveConversation.
     */
    public final JsonObject buildConversationIdParams(String conversationId) {
        JsonObject builder = new JsonObject();
        builder.addProperty("_conversationId", conversationId);
        return builder;
    }

    private void onDeleteMessagesSuccess(String conversationId, BaseResponseModel response) throws Exception {
        // After reporting action 2 with value YES, the conversation is reloaded so the view shows
        // the state after the deletion.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onConversationActionSuccess(2, AppConstants.FlagValue.YES.getValue());
        loadConversation(conversationId);
    }

    private void onDeleteMessagesFailure(String conversationId, List list, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onScreenRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        // The cast needs the list given to deleteMessages to be an ArrayList at runtime.
        bundle.putStringArrayList("PARAM_LIST", (ArrayList<String>) list);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Delete_Conversation_API");
    }

    private void onReportSuccess(BaseResponseModel response) throws Exception {
        // No loading indicator is hidden here, because reportAbusiveChat never showed one.
        if (!isViewAttached())
            return;

        getMvpView().showResponseMessage(response);
    }

    private void onReportFailure(Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        Bundle bundle = new Bundle();
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "REPORT_CONVERSATION_API");
    }

    private void onParentMessagesLoadFailure(boolean toClear, String conversationId, String startTime, String endTime, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        // The loading flag is cleared on failure too, otherwise loadParentMessages would refuse every
        // later request.
        setLoading(false);
        getMvpView().hideLoading();
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TO_CLEAR", toClear);
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        bundle.putString("PARAM_PARENT_MSG", startTime);
        bundle.putString("PARAM_CHILD_MSG", endTime);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Get_Parent_Conversation_Message_API");
    }

    /**
     * Reverses the server's list in place, drops null entries and passes the result on. hasMore is
     * left as it is, so this path never ends paging.
     */
    private void onMoreMessagesLoaded(boolean toClear, ConversationMessagesResponse response) throws Exception {
        if (!isViewAttached())
            return;

        setLoading(false);
        getMvpView().hideLoading();
        Collections.reverse(response.getData().getMessages());
        getMvpView().onMessagesLoaded(toClear, (filterNullMessages(response.getData().getMessages())));
    }

    private void onMessagesLoaded(String lastMessageId, boolean toClear, ConversationMessagesResponse response) throws Exception {
        if (!isViewAttached())
            return;

        // hasMore turns false only on an empty page. For example, a page of 30 keeps it true, and
        // a following page of 0 sets it to false, so loadMessages stops sending requests.
        hasMore = response.getData().getMessages().size() != 0;
        getMvpView().showConversation(response.getData().getConversation());

        // The pinned message is shown only for a first-page load, that is when no cursor was
        // given, and only when the conversation carries one.
        if (lastMessageId == null && response.getData().getConversation() != null && response.getData().getConversation().getPinnedMessageDetails() != null)
            getMvpView().showPinnedMessage(response.getData().getConversation().getPinnedMessageDetails());

        setLoading(false);
        getMvpView().hideLoading();
        // Same in-place reversal and null filtering as the parent-message path, so both paths hand
        // the view lists in the same order.
        Collections.reverse(response.getData().getMessages());
        getMvpView().onMessagesLoaded(toClear, (filterNullMessages(response.getData().getMessages())));
    }

    private void onMessagesLoadFailure(boolean toClear, String conversationId, String lastMessageId, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        // Clearing the guard lets a later retry pass it; hasMore keeps its previous value.
        setLoading(false);
        getMvpView().hideLoading();
        getMvpView().hideRefreshing();
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TO_CLEAR", toClear);
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        bundle.putString("PARAM_LAST_MSG", lastMessageId);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Get_Conversation_Message_API");
    }

    /**
     * Copies the entries in order without nulls, so [a, null, b] becomes [a, b]. The given list
     * itself is not changed.
     */
    public final ArrayList<MessageV2> filterNullMessages(ArrayList<MessageV2> messages) {
        ArrayList<MessageV2> copyMessages = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == null)
                continue;

            copyMessages.add(messages.get(i));
        }
        return copyMessages;
    }

    /**
     * Same null filtering for participants; the result is a new list.
     */
    public final List<ChatUser> filterNullParticipants(List<ChatUser> chatUsers) {
        ArrayList<ChatUser> copyChatUsers = new ArrayList<>();
        for (int i = 0; i < chatUsers.size(); i++) {
            if (chatUsers.get(i) == null)
                continue;

            copyChatUsers.add(chatUsers.get(i));
        }
        return copyChatUsers;
    }

    private void onLeaveSuccess(BaseResponseModel response) throws Exception {
        // Tells the view that leaving succeeded once the loading indicator is gone.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onGroupLeft();
    }

    private void onLeaveFailure(String conversationId, Throwable throwable) throws Exception {
        // The screen is refreshed and the conversation id is kept for the error handler.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onScreenRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Leave_Conversation_API");
    }

    private void onReportMetaLoaded(ReportConversationModel response) throws Exception {
        // The dialog opens only when the response carries data, but the loading indicator is
        // hidden in every case.
        if (!isViewAttached())
            return;

        if (response.getData() != null)
            getMvpView().showReportDialog(response.getData());

        getMvpView().hideLoading();
    }

    private void onReportMetaFailure(Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        Bundle bundle = new Bundle();
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "GET_REPORT_CONVERSATION_META_API");
    }

    private void onPermissionUpdated(int read, String conversationId, BaseResponseModel response) throws Exception {
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        // The literal 4 matches the isMute type used when the request was built in
        // updatePermission.
        getMvpView().onConversationActionSuccess(4, read);
        // Reloading afterwards brings the view's conversation up to date with the changed setting.
        loadConversation(conversationId);
    }

    private void onPermissionUpdateFailure(String conversationId, int read, Throwable throwable) throws Exception {
        // read is kept under PARAM_ACTION, which retryApi passes back as the second argument of
        // updatePermission.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onScreenRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        bundle.putInt("PARAM_ACTION", read);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Update_Permission_API");
    }

    private void onUpdateConversationSuccess(int type, int value, String conversationId, BaseResponseModel response) throws Exception {
        // After type 1, which writes the deleteConversation field, no reload follows; every other
        // type reloads the conversation.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onConversationActionSuccess(type, value);

        if (type != 1)
            loadConversation(conversationId);
    }

    private void onUpdateConversationFailure(String conversationId, int action, int type, Throwable throwable) throws Exception {
        // The value is kept under PARAM_ACTION and the type under PARAM_TYPE, matching the order
        // in which retryApi passes them back.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onScreenRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        bundle.putInt("PARAM_ACTION", action);
        bundle.putInt("PARAM_TYPE", type);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Update_Conversation_API");
    }

    private void onConversationLoaded(ConversationModelV2 response) throws Exception {
        // A null response or an empty list makes the view refresh its screen instead of showing a
        // conversation.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();

        if (response == null || response.getConversationResponse() == null || response.getConversationResponse().getConversationList() == null || response.getConversationResponse().getConversationList().size() <= 0) {
            getMvpView().onScreenRefresh();
            return;
        }

        getMvpView().showConversation(response.getConversationResponse().getConversationList().get(0));
    }

    private void onConversationLoadFailure(String conversationId, Throwable throwable) throws Exception {
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onScreenRefresh();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Get_Conversation_API");
    }

    private void onConversationStarted(MessageV2 messageObj, CreateConversationResponse response) throws Exception {
        // Sets the new id on the pending message before the view receives it, and stores the id in
        // ValmeraApplication.currentConversationId. Then it loads the first page with toClear
        // true, which also resets hasMore.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        String conversationId = response.getConversationDetail().getConversationId();
        if (messageObj != null) {
            messageObj.setConversationId(conversationId);
            getMvpView().onConversationCreated(messageObj);
        }
        ValmeraApplication.currentConversationId = conversationId;
        loadMessages(true, conversationId, null);
    }

    private void onStartConversationFailure(String message, String attachmentUrl, MessageV2 messageObj, int source, int sourceId, Throwable throwable) throws Exception {
        // The view is told that chat setup failed, and every start argument is kept under the keys
        // that retryApi reads for Start_Conversation_API.
        if (!isViewAttached())
            return;

        getMvpView().hideLoading();
        getMvpView().onChatSetupError();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_MESSAGE", message);
        bundle.putString("PARAM_MESSAGE_URL", attachmentUrl);
        bundle.putParcelable("PARAM_MESSAGEV2", messageObj);
        bundle.putInt("PARAM_CONVERSATION_SOURCE", source);
        bundle.putInt("PARAM_CONVERSATION_SOURCE_ID", sourceId);
        if (throwable instanceof RetrofitException)
            handleError((RetrofitException) throwable, bundle, "Start_Conversation_API");
    }
}
