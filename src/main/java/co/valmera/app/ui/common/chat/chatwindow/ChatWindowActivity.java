/*
 * Runs one chat screen. It works out which conversation to open from the launch extras, asks the
 * injected presenter to load, find or create it, and shows messages through ChatMessageAdapter in
 * a reversed RecyclerView, where position 0 is the newest message. Typed text is added to the list
 * at once and then emitted on the shared MessageRepository socket. Voice notes, documents and
 * edited images go through presenter.uploadAttachment, and sendAttachmentMessage then starts
 * SendChatMessageService with a ResultReceiver. Events from the application-wide socket stream are
 * checked against conversationId and applied on the main thread. The input bar, bottom sheets and
 * event handlers share mutable fields such as conversationId, canReply, isReplying,
 * parentMessageDetails and the selection lists, and messageRepository is assigned only in
 * onResume.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapter.ChatMessageAdapter;

import analytics.Analytics;

import callbacks.FileDownloadCallback;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Content;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.PinnedMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import co.valmera.app.data.model.chatV2.ReportChatModel;
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TogglePinChatSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.chat.SendChatMessageService;
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.utils.picker.PickerUtil;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xprep.library.doodling.DoodleActivity;
import com.xprep.library.doodling.models.SelectedFile;

import co.valmera.app.databinding.ChatWindowBinding;

import dialogs.AlertDialog2;
import dialogs.EmailUpdateDialog;

import events.ChatEventUtils;

import jc.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import kotlin.Unit;

import linkpreview.LinkPreview;
import linkpreview.LinkPreviewCallback;
import linkpreview.LinkPreviewLoader;

import report.ReportChatDialog;

import socket.MessageRepository;
import socket.MessageSendCallback;

import utils.AppConstants;
import utils.AppConstants.FlagValue;
import mj.CollectionUtils;
import utils.DateUtils2;
import mj.DeeplinkHandler;
import mj.FileUtils;
import utils.ImageLoader;
import mj.MediaSaver;
import utils.PermissionUseCase;
import util.Presenter;

/**
 * Acts as the presenter's ChatWindowView and as the report dialog's listener. The presenter calls
 * back into methods such as showConversation, onMessagesLoaded and sendAttachmentMessage, which
 * update the fields below.
 */
public class ChatWindowActivity extends BaseActivity implements ChatWindowView, ReportChatDialog.ReportListener {

    /**
     * Inflated in onCreate before anything else runs. Every view lookup in the activity goes
     * through it, including the included input layout and the toolbar header.
     */
    public ChatWindowBinding binding;

    /**
     * Filled by initDependencies, so it is null until onCreate has called that method; attachView
     * then registers this activity as the view that receives its callbacks.
     */
    @Inject
    public ChatWindowMvpPresenter<ChatWindowView> presenter;

    /**
     * Taken from the application in onResume and reconnected there. The text watcher, send path,
     * pin and unpin actions and status acknowledgements all call it directly, so they assume
     * onResume has already run.
     */
    public MessageRepository messageRepository;
    /**
     * Created in setupRecyclerView. It owns the message list, and loaded pages are appended to its
     * end, so higher positions hold older messages.
     */
    public ChatMessageAdapter adapter;
    public NetworkChangeReceiver networkReceiver;
    public Handler handler;
    /**
     * The attachment sheet is built once in setupRecyclerView. The options sheet is rebuilt on
     * every open and the previous one is cancelled. The selection sheet is rebuilt each time
     * showConversation runs.
     */
    public BottomSheetDialog attachmentSheet, optionsSheet, selectionSheet;
    /**
     * isSelectionMode is switched on by a long press and off when the selection empties.
     * isContentCardHidden tracks which animation last ran on the content card. isScrollIdle
     * records whether the last onScrolled call had no vertical movement.
     */
    public boolean isSelectionMode = false, isContentCardHidden = false, isScrollIdle = true;
    /**
     * Kept in step with selectedMessageIds by toggleMessageSelectionAt. The sheet actions read
     * full messages from here (text, type, sender), while the adapter and the delete call use the
     * id list.
     */
    public List<MessageV2> selectedMessages = new ArrayList<>();
    public List<String> selectedMessageIds = new ArrayList<>();
    /**
     * Recomputed from permissions in showConversation. Sending, attaching, recording and the
     * visibility of the whole input bar depend on it, so a user without reply rights only sees the
     * list.
     */
    public boolean canReply = true;
    /**
     * Stays -1 until a conversation is shown. After the first page loads it is also used as a
     * scroll position: with 5 unread messages the list scrolls to position 5, just past the five
     * newest rows.
     */
    public int unreadMessageCount = -1;
    /**
     * lastMessageId is the id of the oldest loaded message and is passed as the cursor for the
     * next page. conversationId stays null for a chat that has not been created on the server yet,
     * and socket events are only matched against it once it is set.
     */
    public String lastMessageId = null, conversationId = null;
    /**
     * Set when showAlert cannot find its target among the loaded messages. The next non-first page
     * consumes it and selects the oldest message of that page.
     */
    public boolean pendingScrollToMessage = false;
    /**
     * Set by showConversation: 4 for one-to-one, 2, 5 or 8 for group sources, 3 for other groups.
     * It picks the options sheet, the group info label and the banner wording. While it is -1 the
     * options button opens nothing.
     */
    public int uiType = -1;
    /**
     * Non-null only from the start of a recording until stopVoiceRecording or onDestroy releases
     * it.
     */
    public MediaRecorder mediaRecorder;
    /**
     * Prefilled message from PARAM_DEFAULT_TEXT. isDefaultTextApplied makes sure it is copied into
     * the input box at most once.
     */
    public String defaultText;
    public LottieAnimationView voiceAnimationView;

    /**
     * Holds the local path of the file being recorded. stopVoiceRecording nulls it when the clip
     * is too short, which is what stops the upload.
     */
    public Attachment recordedAttachment;

    /**
     * isConversationUpdated makes a back press return RESULT_OK with the conversation id, and it
     * also forces showConversation to rebuild the participant from the conversation's own name and
     * image.
     */
    public boolean isRecording = false, isDefaultTextApplied = false, isConversationUpdated = false;
    /**
     * Read from the launch intent only when a participant is given without a conversation id.
     * Forwarded unchanged to every startConversation call, and -1 when absent.
     */
    public int conversationSource = -1, conversationSourceId = -1;
    /**
     * Wall-clock start time in milliseconds, compared against the stop time to reject clips of one
     * second or less.
     */
    public long recordingStartTime = 0;
    /**
     * Kept so showAnimation can put the click handler back on the content card after hideAnimation
     * removed it.
     */
    public View.OnClickListener contentClickListener;
    /**
     * Set to true by bindContent for content of type "video". The scroll listeners only hide and
     * show the content card when it is set.
     */
    public boolean isVideoContent = false;
    public Animation hideAnimation, showAnimation;

    /**
     * Updated on every scroll. A value of 0 means the newest message is on screen, and
     * handleMessageSocketEvent then keeps the list pinned to the newest row.
     */
    public int firstVisiblePosition = 0;
    /**
     * Replies and link previews use the same preview strip in the input bar. These two flags tell
     * which of them the strip is showing, and buildOutgoingMessage reads both.
     */
    public boolean isReplying = false, isLinkPreviewShown = false;

    /**
     * First image URL of the last preview shown. It is attached to the outgoing message only while
     * isLinkPreviewShown is true.
     */
    public String linkPreviewImageUrl;
    /**
     * Snapshot of the message being replied to, built in replyToSelectedMessage. It is passed with
     * text messages and with every upload until clearPendingReply nulls it.
     */
    public ParentMessageDetails parentMessageDetails;
    public LinkPreviewLoader linkPreviewLoader;
    /**
     * Recreated on each qualifying keystroke after cancelling the previous one. Only the last
     * timer within the delay window fires, which gives a debounce.
     */
    public Timer linkPreviewTimer;
    /**
     * Debounce window in milliseconds between the last keystroke and the link lookup.
     */
    public final long linkPreviewDelay = 500;
    public boolean reservedState = false, extraState = false;
    /**
     * Created at field initialisation with this activity and three callbacks. Picked images,
     * picked documents and a single picked file come back through the three method references, in
     * that order.
     */
    public final PickerUtil pickerUtil = new PickerUtil(
            this,
            20,
            this,
            this::handleImagesPicked,
            this::handleDocumentsPicked,
            this::handleSingleFilePicked
    );
    /**
     * Clears the typing label. handleTypingSocketEvent removes and reposts it on every typing
     * event, so the label stays while events keep arriving and clears 3 seconds after the last
     * one.
     */
    public Runnable clearTypingRunnable = new Runnable() {
        @Override
        public void run() {
            if (binding.tvTypingStatus != null)
                binding.tvTypingStatus.setText("");
        }
    };
    /**
     * Each value pushed here is sent as a typing emit for the current conversation on an IO
     * thread. The subscription is created in setupRecyclerView.
     */
    public PublishSubject<String> typingSubject;
    /**
     * Holds the typing-subject and socket-event subscriptions so onDestroy can dispose both
     * together.
     */
    public CompositeDisposable compositeDisposable;
    /**
     * Set by onConversationCreated when the first message created the conversation. The next
     * non-empty message load passes this local path to the presenter together with the id of its
     * first message, then both fields are reset.
     */
    public boolean pendingAttachmentUpload = false;
    public String pendingAttachmentPath = null;
    /**
     * Edited files returned by DoodleActivity when the user asked to add more images.
     * sendSelectedFiles puts them in front of the next picked batch and then empties the list.
     */
    private ArrayList<SelectedFile> pendingEditedFiles = new ArrayList<>();
    public static final String TAG = ChatWindowActivity.class.getSimpleName();

    /**
     * Called at the end of setupRecyclerView, after the adapter and the attachment sheet exist.
     * The options icon goes to onAttachClick, which opens the selection or options sheet; the
     * attach icon opens the attachment picker sheet.
     */
    public final void bindClickListeners() {
        binding.layoutInput.ivMic.setOnClickListener(v -> onRecordClick());
        binding.ivBack.setOnClickListener(v -> goBack());
        binding.ivOptions.setOnClickListener(v -> onAttachClick());
        binding.layoutInput.ivCloseReply.setOnClickListener(v -> clearPendingReply());
        binding.layoutInput.flSend.setOnClickListener(v -> sendTextMessage());
        binding.layoutInput.ivAttach.setOnClickListener(v -> showAttachmentSheet());
        binding.fabScrollDown.setOnClickListener(v -> scrollToLatest());
    }

    /**
     * Must run before any presenter call. onCreate calls it right after inflating the layout and
     * before reading the intent.
     */
    public final void initDependencies() {
        getAppComponent().inject(this);
        presenter.attachView(this);
    }

    /**
     * Builds a launch intent for a chat with one user. It has a participant holding only id and
     * name and no PARAM_CONVERSATION_ID, so onCreate takes the branch that checks for an existing
     * conversation and reads the two source extras.
     */
    public static Intent createIntent(Context context, int userId, String name, String defaultText,
                                      int conversationSource, int conversationSourceId) {
        DbParticipant participant = new DbParticipant();
        participant.setUserId(userId);
        participant.setName(name);
        return new Intent(context, ChatWindowActivity.class).putExtra("Participant_Parcel", participant)
                .putExtra("CONVERSATION_SOURCE", conversationSource)
                .putExtra("CONVERSATION_SOURCE_ID", conversationSourceId)
                .putExtra("PARAM_DEFAULT_TEXT", defaultText);
    }

    /**
     * The order matters: inject and attach the presenter, store the participant, decide how to
     * find the conversation, then build the list. setupRecyclerView reads presenter.isGroupChat
     * and the participant when it creates the adapter and the header.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ChatWindowBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initDependencies();

        // Stored first so the header avatar and the adapter's conversation type can use it during
        // setupRecyclerView.
        if (getIntent().hasExtra("Participant_Parcel") && getIntent().getParcelableExtra("Participant_Parcel") != null) {
            presenter.setParticipant((DbParticipant) getIntent().getParcelableExtra("Participant_Parcel"));
        }
        // An explicit PARAM_CONVERSATION_ID opens that conversation's first page. If the extra is
        // present but null, a new conversation is started with empty text. At that point the
        // source fields are still -1, because they are read only in the branch below.
        if (getIntent().hasExtra("PARAM_CONVERSATION_ID")) {
            conversationId = getIntent().getStringExtra("PARAM_CONVERSATION_ID");
            if (conversationId == null) {
                presenter.startConversation(null, "", null, conversationSource, conversationSourceId);
                Log.d(TAG, "Conversation doesn't exist");
            } else
                presenter.loadMessages(true, conversationId, null);

        } else if (getIntent().hasExtra("Participant_Parcel") && getIntent().getParcelableExtra("Participant_Parcel") != null) {
            DbParticipant participant = getIntent().getParcelableExtra("Participant_Parcel");
            conversationSource = getIntent().getIntExtra("CONVERSATION_SOURCE", -1);
            conversationSourceId = getIntent().getIntExtra("CONVERSATION_SOURCE_ID", -1);
            presenter.checkExistingConversation(participant.getUserId());
        }
        if (getIntent().hasExtra("PARAM_DEFAULT_TEXT")) {
            defaultText = (getIntent().getStringExtra("PARAM_DEFAULT_TEXT"));
        }
        // INVISIBLE rather than GONE keeps the header layout from shifting when socket events
        // later toggle the dot.
        binding.viewOnlineStatus.setVisibility(getIntent().getBooleanExtra("PARAM_IS_ONLINE", false) ? View.VISIBLE : View.INVISIBLE);

        // Starts the presenter with an empty list before the RecyclerView and its adapter are set
        // up.
        presenter.setMessages(new ArrayList<>());
        registerNetworkReceiver();
        setupRecyclerView();
        // The hide animation drops the card's click handler when it starts and sets the card GONE
        // when it ends, so the card cannot be tapped while it slides out.
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_hide_up);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                binding.layoutContent.setOnClickListener(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                binding.layoutContent.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The reverse of the hide animation: the card becomes VISIBLE at the start and gets its
        // saved click handler back only when the slide-in has finished.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_visible_down);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                binding.layoutContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                binding.layoutContent.setOnClickListener(contentClickListener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Assigned after setupRecyclerView has subscribed to socket events. The stream is observed
        // on the main thread, so no event handler can run before onCreate returns.
        handler = new Handler();
        linkPreviewLoader = new LinkPreviewLoader();

    }

    /**
     * Press-and-hold recording: DOWN starts a recording and UP stops it only if one actually
     * started, since startVoiceRecording can return early or fail. Returning true keeps the later
     * UP event coming to this view. CANCEL and OUTSIDE return false and do not stop anything.
     */
    private boolean handleRecordTouch(Dialog dialog, View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startVoiceRecording();
                return true;
            case MotionEvent.ACTION_UP:
                if (isRecording) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    stopVoiceRecording();
                }
                return true;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                return false;
            default:
                return false;
        }
    }

    /**
     * From Android 11 (R) up, only RECORD_AUDIO is needed. Older versions also need
     * WRITE_EXTERNAL_STORAGE. A request is answered in onPermissionResult, whose Microphone branch
     * opens the same dialog.
     */
    public final void checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                showVoiceRecordDialog();
            } else {
                PermissionUseCase.Microphone permission =
                        new PermissionUseCase.Microphone(1003, new ArrayList<>(Arrays.asList(presenter.getPermissionRequests(Manifest.permission.RECORD_AUDIO))));
                requestPermissions(permission);
            }
        } else {
            if (isPermissionGranted(Manifest.permission.RECORD_AUDIO) && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showVoiceRecordDialog();
            } else {
                PermissionUseCase.Microphone permission =
                        new PermissionUseCase.Microphone(1003
                                , new ArrayList<>(Arrays.asList(presenter.getPermissionRequests(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE))));
                requestPermissions(permission);
            }
        }

    }

    /**
     * The only place that sets voiceAnimationView. Both startVoiceRecording and stopVoiceRecording
     * use it, so recording must begin from this dialog's button.
     */
    public final void showVoiceRecordDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_dialog_audio_record);
        voiceAnimationView = dialog.findViewById(R.id.lavVoice);
        Button btnStartStopRecording = dialog.findViewById(R.id.btnStartStopRecording);

        btnStartStopRecording.setOnTouchListener((view, event) -> handleRecordTouch(dialog, view, event));
        dialog.show();
    }

    /**
     * Records mono AAC in an MPEG-4 container at 16000 bps and 48000 Hz. The maximum duration is
     * given in milliseconds, so 300000 caps a clip at five minutes.
     */
    public final void startVoiceRecording() {
        File audioFile = MediaSaver.INSTANCE.createAudioFile(ChatWindowActivity.this);
        // When no file can be created, nothing starts and isRecording stays false, so the later UP
        // event does nothing.
        if (audioFile == null) return;

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(audioFile.getPath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setMaxDuration(300000);
        mediaRecorder.setAudioEncodingBitRate(16000);
        mediaRecorder.setAudioSamplingRate(48000);
        // prepare and start can throw. The recording flags, start time and attachment are set only
        // after start succeeds, so a failure leaves isRecording false and only shows a toast.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordingStartTime = System.currentTimeMillis();
            isRecording = true;
            recordedAttachment = new Attachment();
            recordedAttachment.setLocalPath(audioFile.getPath());
            voiceAnimationView.playAnimation();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // VibrationEffect exists from API 26 (O). Older devices use the plain duration
                // overload, which is 100 ms in both cases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(100);
                }
            }
            showToast(getString(R.string.recording_started));
        } catch (Exception e) {
            showToast(getString(R.string.recording_failed));
            Log.e("AUDIO", "prepare() failed " + e.getMessage());
        }
    }

    /**
     * Clears the recording flag first. MediaRecorder.stop throws when no valid data was recorded,
     * so the release runs in a finally block and the recorder is always freed and nulled.
     */
    public final void stopVoiceRecording() {
        isRecording = false;
        voiceAnimationView.cancelAnimation();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.vibrate(100);
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Clips of one second or less are dropped. For example, releasing 800 ms after start gives
        // 800 ≤ 1000, so a toast appears and recordedAttachment is nulled; releasing at 1500 ms
        // keeps the clip.
        if (System.currentTimeMillis() - recordingStartTime <= 1000) {
            showToast(getString(R.string.recording_too_short));
            recordedAttachment = null;
        }
        if (recordedAttachment != null) {
            File file = new File(recordedAttachment.getLocalPath());
            // FileUtils.isValidSize decides whether the file can be uploaded. A valid clip goes
            // out with an empty caption and the current reply state, and the reply is then cleared
            // so it is used only once.
            if (FileUtils.isValidSize(file)) {
                presenter.uploadAttachment(file, 1221, "", isReplying, parentMessageDetails);
                clearPendingReply();
            } else {
                showToastRes(R.string.file_should_be_1kb_40mb);
            }
        }
    }

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so the current state arrives right after
     * registration; NetworkChangeReceiver skips that first delivery. The receiver is unregistered
     * in onDestroy.
     */
    public final void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Shows the report dialog with the reason model the presenter supplies. The chosen reasons
     * come back to onReportSubmitted because this activity is passed as its listener.
     */
    @Override
    public void showReportDialog(ReportChatModel reportChatModel) {
        new ReportChatDialog(reportChatModel, this).show(
                getSupportFragmentManager(), "REPORT_CHAT");
    }

    /**
     * Sends the chosen reason ids and the free-text description for the current conversation, so a
     * conversation must already be loaded.
     */
    @Override
    public void onReportSubmitted(ArrayList<Integer> list, String desc) {
        presenter.reportAbusiveChat(
                new ReportAbusiveChat(presenter.getConversation().getConversationId(), desc, list));
    }

    /**
     * Built once per activity. Each of the three options (document, image, camera) first dismisses
     * the sheet and then runs its own permission check before opening a picker.
     */
    public final void buildAttachmentSheet() {
        attachmentSheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);
        TextView tv_option_1 = view.findViewById(R.id.tv_option_1);
        TextView tv_option_2 = view.findViewById(R.id.tv_option_2);
        TextView tv_option_3 = view.findViewById(R.id.tv_option_3);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_option_1.setVisibility(View.VISIBLE);
        tv_option_2.setVisibility(View.VISIBLE);
        tv_option_3.setVisibility(View.VISIBLE);
        tv_option_1.setText(R.string.document);
        tv_option_2.setText(R.string.image);
        tv_option_3.setText(R.string.camera);

        tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_gray, 0, 0, 0);
        tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_gray, 0, 0, 0);
        tv_option_3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_pic, 0, 0, 0);
        tv_option_1.setOnClickListener(v -> onDocumentOptionClick(v));
        tv_option_2.setOnClickListener(v -> onPhotoOptionClick(v));
        tv_option_3.setOnClickListener(v -> onCameraOptionClick(v));
        tv_cancel.setOnClickListener(v -> dismissAttachmentSheet(v));
        attachmentSheet.setContentView(view);
    }

    /**
     * Sets up the message list, its scroll and touch handling, the input watcher and the socket
     * subscriptions. It needs the presenter and participant to be ready, and it builds the
     * attachment sheet and click handlers last.
     */
    public final void setupRecyclerView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        binding.rvMessages.setHasFixedSize(true);

        // Turns off change animations so in-place row updates, such as status ticks or seen marks,
        // redraw without a cross-fade flicker.
        if (binding.rvMessages.getItemAnimator() != null && binding.rvMessages.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.rvMessages.getItemAnimator()).setSupportsChangeAnimations(false);
            binding.rvMessages.getItemAnimator().setChangeDuration(0);
        }
        binding.ivProfile.setOnClickListener(this::openUserProfileFromHeader);
        binding.llToolbarTitle.setOnClickListener(this::openUserProfileFromToolbar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The reverse layout puts adapter position 0 at the bottom. New messages sit at position
        // 0, older pages grow towards the top, and scrolling to position 0 means scrolling to the
        // newest message.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(false);
        binding.rvMessages.setLayoutManager(layoutManager);


        // The conversation type here comes from presenter.isGroupChat before any conversation is
        // loaded. showConversation later sets the real type on the adapter.
        adapter = new ChatMessageAdapter(this, new ArrayList<>(), presenter.isGroupChat() ? AppConstants.ConversationType.GROUP : AppConstants.ConversationType.ONE_2_ONE, presenter);
        binding.rvMessages.setAdapter(adapter);
        binding.rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layMgr = (LinearLayoutManager) recyclerView.getLayoutManager();

                // With the reverse layout, the last adapter position is the oldest message at the
                // top. Seeing it asks for the next older page, using lastMessageId as the cursor.
                // For example, with 30 items and position 29 visible, 29 + 1 == 30 triggers the
                // load unless a load is already running or no pages remain.
                if (layMgr != null && layMgr.findLastVisibleItemPosition() + 1 == layMgr.getItemCount()) {
                    if (presenter.hasMorePages() && !presenter.isLoading())
                        presenter.loadMessages(false, conversationId, lastMessageId);
                }
                firstVisiblePosition = layMgr.findFirstVisibleItemPosition();
                // Tells the adapter whether the newest message has scrolled out of view.
                adapter.setListScrolled(firstVisiblePosition > 0);
                isScrollIdle = dy == 0;
                // In this reversed list a positive dy moves towards the newest messages, so the
                // jump-down button is hidden and a hidden video card slides back. A negative dy
                // moves towards older messages, so the button appears and the card slides away.
                if (dy > 0) {
                    binding.fabScrollDown.setVisibility(View.GONE);
                    if (isContentCardHidden && isVideoContent) {
                        binding.clContentContainer.startAnimation(showAnimation);
                        isContentCardHidden = false;
                    }
                } else if (dy < 0) {
                    binding.fabScrollDown.setVisibility(View.VISIBLE);
                    if (!isContentCardHidden && isVideoContent) {
                        binding.clContentContainer.startAnimation(hideAnimation);
                        isContentCardHidden = true;
                    }
                }
            }

            // Reacts only when the last onScrolled had no movement. For video content, starting a
            // drag hides the card and any other state shows it again.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isScrollIdle) {
                    if (isVideoContent) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            binding.clContentContainer.startAnimation(hideAnimation);
                        } else {
                            binding.clContentContainer.startAnimation(showAnimation);
                        }
                    }
                }
            }
        });

        binding.rvMessages.addOnItemTouchListener(new RecyclerItemTouchListener(this, binding.rvMessages, new RecyclerItemTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores taps with no position, on messages with no id yet, or on deleted
                // messages (flag 1). None of these can be selected.
                if (position == -1 || adapter.getMessageAt(position).getMessageId() == null || adapter.getMessageAt(position).isDeleted() == 1) {
                    return;
                }
                // An empty selection always ends selection mode, so a tap after everything was
                // deselected does not start selecting again.
                if (selectedMessageIds.size() == 0) {
                    isSelectionMode = false;
                }
                if (isSelectionMode) {
                    toggleMessageSelectionAt(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (adapter.getMessageAt(position) != null) {
                    if (adapter.getMessageAt(position).getMessageId() != null) {
                        if (!isSelectionMode && adapter.getMessageAt(position).isDeleted() != 1) {
                            selectedMessageIds = new ArrayList<>();
                            selectedMessages = new ArrayList<>();
                            isSelectionMode = true;
                            toggleMessageSelectionAt(position);
                        }
                    }
                }
            }
        }));

        updateHeaderAvatar();
        // The send button starts dimmed. The text watcher switches it to the active colour and
        // full opacity once the input has any text.
        binding.layoutInput.ivSend.setColorFilter(Color.parseColor("#D3D3D3"), android.graphics.PorterDuff.Mode.SRC_IN);
        binding.layoutInput.flSend.setAlpha(0.8f);
        binding.layoutInput.etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change that leaves non-blank text emits a typing signal, but only once a
                // conversation exists.
                if (!TextUtils.isEmpty(editable.toString().trim())) {
                    if (presenter.getConversation() != null) {
                        messageRepository.emitTyping(presenter.getConversation().getConversationId(), presenter.getCurrentUser().getName());
                    }
                    // Link lookup is skipped while replying and for text of four characters or
                    // fewer. Each keystroke cancels the pending timer, so for a URL typed in one
                    // go only the final text is resolved, 500 ms after the last key.
                    if (!isReplying && editable.length() > 4) {
                        if (linkPreviewTimer != null) {
                            linkPreviewTimer.cancel();
                        }
                        linkPreviewTimer = new Timer();
                        linkPreviewTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread and reads the editable at
                                // that moment. resolveLink therefore returns to the UI thread
                                // through showLinkPreviewFromWorker.
                                resolveLink(editable.toString());
                            }
                        }, linkPreviewDelay);
                    }
                }
                // The button style checks the untrimmed text, so spaces alone light it up, while
                // sendTextMessage trims the text and ignores blank input.
                if (!TextUtils.isEmpty(editable.toString())) {
                    binding.layoutInput.ivSend.setColorFilter(ContextCompat.getColor(ChatWindowActivity.this, R.color.royalblue), PorterDuff.Mode.SRC_IN);
                    binding.layoutInput.flSend.setAlpha(1f);
                } else {
                    binding.layoutInput.ivSend.setColorFilter(Color.parseColor("#D3D3D3"), PorterDuff.Mode.SRC_IN);
                    binding.layoutInput.flSend.setAlpha(0.8f);
                    // Emptying the box while a link preview is shown runs clearPendingReply, which
                    // also clears any reply state.
                    if (isLinkPreviewShown) {
                        clearPendingReply();
                    }
                }
            }
        });

        typingSubject = PublishSubject.create();
        compositeDisposable = new CompositeDisposable();
        // Values pushed to typingSubject are emitted as typing signals on an IO thread. Errors are
        // swallowed so the subscription stays quiet.
        compositeDisposable.add(typingSubject.observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> messageRepository.emitTyping(presenter.getConversation().getConversationId(), s), throwable -> {

                }));

        // The application-wide socket event stream is observed on the main thread and dispatched
        // by event class. Each handler filters by conversation id itself. In RxJava an error ends
        // this subscription, after which it is only logged.
        compositeDisposable.add(((ValmeraApplication) getApplicationContext()).getSocketEvents()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(socketEvent -> {
                    if (socketEvent instanceof MessageSocketEvent) {
                        MessageSocketEvent event = (MessageSocketEvent) socketEvent;
                        handleMessageSocketEvent(event);
                    }

                    if (socketEvent instanceof TogglePinChatSocketEvent) {
                        TogglePinChatSocketEvent event = (TogglePinChatSocketEvent) socketEvent;
                        handleTogglePinEvent(event);
                    }

                    if (socketEvent instanceof ConversationSocketEvent) {
                        ConversationSocketEvent event = (ConversationSocketEvent) socketEvent;
                        handleConversationSocketEvent(event);
                    }

                    if (socketEvent instanceof TypingSocketEvent) {
                        TypingSocketEvent event = (TypingSocketEvent) socketEvent;
                        handleTypingSocketEvent(event);
                    }

                    if (socketEvent instanceof OnlineOfflineSocketEvent) {
                        OnlineOfflineSocketEvent event = (OnlineOfflineSocketEvent) socketEvent;
                        handleOnlineOfflineEvent(event);
                    }

                }, throwable -> {
                    Log.d(TAG, throwable.getMessage());
                }));
        buildAttachmentSheet();
        bindClickListeners();
    }

    /**
     * Handles conversation-level socket events by type. For "permissions" and "edit",
     * showConversation runs again when the event's nested conversation matches conversationId,
     * which recomputes canReply, the banner, uiType and the selection sheet. "delete" is matched
     * on the event's own conversation id.
     */
    public final void handleConversationSocketEvent(ConversationSocketEvent event) {
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("permissions")) {
            // update conversation settings UI
            if (event.getConversation() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Update the UI with the latest permissions
                        if (event.getConversation() != null && conversationId != null && conversationId.equals(event.getConversation().getConversationId())) {
                            showConversation(event.getConversation());
                        }
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("edit")) {
            if (event.getConversation() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Update the UI with the latest information
                        if (event.getConversation() != null && conversationId != null && conversationId.equals(event.getConversation().getConversationId())) {
                            showConversation(event.getConversation());
                        }
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("delete")) {
            // show dialog and finish the activity
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A new chat without an id ignores the event.
                    if (conversationId != null && conversationId.equals(event.getConversationId())) {
                        // Tells the user the conversation was deleted. Confirming closes the
                        // activity and cancelling does nothing.
                        new AlertDialog2(ChatWindowActivity.this, 3, R.drawable.ic_delete_dialog,
                                ChatWindowActivity.this.getString(R.string.conversation_deleted)
                                , ChatWindowActivity.this.getString(R.string.this_conversation_has_been_deleted), ChatWindowActivity.this.getString(R.string.okay), new AlertDialog2.ConfirmDialogListener() {
                            @Override
                            public void onCancel(int viewId) {

                            }

                            @Override
                            public void onConfirm(int viewId) {
                                finish();
                            }
                        }, false, "", false).show();
                    }
                }
            });
        }
    }

    /**
     * For ADD events in this conversation, a message from the current user replaces its local row
     * through updateSentMessage, while anyone else's message is added and acknowledged. Every
     * event then goes through ChatEventUtils.applyEvent, and SEEN events also mark rows as seen.
     * Any exception is logged, and the auto-scroll after the try still runs.
     */
    public final void handleMessageSocketEvent(MessageSocketEvent event) {
        try {
            if (event.getType() != null) {
                if (event.getType().equalsIgnoreCase(AppConstants.SocketEventType.ADD.getValue())) {
                    if (event.getMessage() != null && event.getMessage().getConversationId().equals(conversationId)) {
                        if (event.getMessage().getUserId() == presenter.getUserId()) {
                            // The server copy gets the identifier key carried by the event, which
                            // is the key buildOutgoingMessage or sendAttachmentMessage generated
                            // for the local row, before updateSentMessage runs.
                            event.getMessage().setMessageIdentifierKey(event.getMessageIdentifierKey());
                            adapter.updateSentMessage(event.getMessage());
                        } else {
                            adapter.addMessage(event.getMessage(), "SOURCE_MESSAGE_RECIEVED");
                            adapter.setLastMessageOutgoing(false);
                            if (adapter.getItemCount() == 0) {
                                binding.llEmptyView.setVisibility(View.VISIBLE);
                            } else {
                                binding.llEmptyView.setVisibility(View.GONE);
                            }
                            // Confirms delivery at once and reports "seen" 250 ms later through a
                            // separate Handler.
                            messageRepository.emitMessageStatus(event.getMessage().getConversationId(), event.getMessage().getMessageId(), "receive");

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    messageRepository.emitMessageStatus(event.getMessage().getConversationId(), event.getMessage().getMessageId(), "seen");
                                }
                            }, 250);
                        }
                    }
                }
            }
            // Runs for every event type, including ADD events that were already handled above.
            ChatEventUtils.applyEvent(event, adapter);
            if (event.getType() != null) {
                if (event.getType().equalsIgnoreCase(AppConstants.SocketEventType.SEEN.getValue())) {
                    if (event.getConversationId() != null && conversationId.equals(event.getConversationId())) {
                        if (event.getMessageId() != null) {
                            adapter.markMessageSeen(event.getMessageId());
                        }
                    }
                    // The id-list form of a SEEN event is applied only when the event also carries
                    // a message object.
                    if (event.getMessage() != null) {
                        if (event.getMessageIdList() != null && event.getMessageIdList().size() > 0) {
                            adapter.markMessagesSeen(event.getMessageIdList());
                        }
                    }
                }
            }
        } catch (Exception e) {
            CollectionUtils.logException(e);
        }
        // When the newest message is on screen, new events keep the view pinned to the bottom.
        // When the user has scrolled up, their position is left alone.
        if (firstVisiblePosition == 0) {
            scrollListToTop();
        }
    }

    /**
     * Posted to the RecyclerView so the scroll happens after pending adapter changes have been
     * laid out. Position 0 is the newest message.
     */
    public void scrollListToTop() {
        if (binding.rvMessages == null) {
            return;
        }
        binding.rvMessages.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager lm = binding.rvMessages.getLayoutManager();
                if (lm != null) {
                    lm.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * A "pin" event shows the pinned banner only for this conversation. An "unpin" event hides all
     * pinned views directly, without checking the conversation id or posting to the handler.
     */
    public final void handleTogglePinEvent(TogglePinChatSocketEvent event) {
        if (Objects.equals(event.getType(), "pin")) {
            if (event.getPinnedMessage() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (conversationId != null && event.getConversationId() != null && event.getConversationId().equals(conversationId)) {
                            showPinnedMessage(event.getPinnedMessage());
                        }
                    }
                });
            }
        }
        if (Objects.equals(event.getType(), "unpin")) {
            binding.llPinnedAttachment.setVisibility(View.GONE);
            binding.llPinnedText.setVisibility(View.GONE);
            binding.tvReadMore.setVisibility(View.GONE);
            binding.llPinnedMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sender's name in groups and a generic label in one-to-one chats. The clear timer
     * is reset for every typing event, whichever conversation it came from.
     */
    @SuppressLint("SetTextI18n")
    public final void handleTypingSocketEvent(TypingSocketEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event.getConversationId() != null) {
                    if (event.getConversationId().equals(conversationId)) {
                        if (!TextUtils.isEmpty(event.getUserName())) {
                            if (binding.tvTypingStatus != null && presenter.getConversation() != null) {
                                if (presenter.getConversation().getConversationType() == AppConstants.ConversationType.ONE_2_ONE.getValue()) {
                                    binding.tvTypingStatus.setText(R.string.is_typing);
                                } else
                                    binding.tvTypingStatus.setText(String.format(getString(R.string.user_is_typing), event.getUserName()));
                            }
                        }
                    }
                }
            }
        });
        handler.removeCallbacks(clearTypingRunnable);
        handler.postDelayed(clearTypingRunnable, 3000);
    }

    /**
     * Shows the online dot when the flag equals FlagValue.YES and hides it otherwise, for events
     * of this conversation only.
     */
    public final void handleOnlineOfflineEvent(OnlineOfflineSocketEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event.getConversationId() != null) {
                    if (event.getConversationId().equals(conversationId)) {
                        if (binding.viewOnlineStatus != null) {
                            if (event.isOnline() == FlagValue.YES.getValue()) {
                                binding.viewOnlineStatus.setVisibility(View.VISIBLE);
                            } else {
                                binding.viewOnlineStatus.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    public void goBack() {
        onBackPressed();
    }

    /**
     * When the activity is the task root, there is no chat list behind it, so it opens the landing
     * screen on the chats tab. After an update it returns RESULT_OK with the conversation id so
     * the caller can refresh. Otherwise it uses the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, LoginLandingActivity.class);
            intent.putExtra("PARAM_TAB_NAME", AppConstants.ChatTabType.CHATS.getValue());
            startActivity(intent);
            finish();
        } else if (isConversationUpdated) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true);
            resultIntent.putExtra("PARAM_CONVERSATION_ID", conversationId);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    public void onInvalidConversation() {
        goBack();
    }

    /**
     * Main state update for a loaded conversation. It stores the id, updates the presenter and
     * adapter, loads participants, rebuilds the selection sheet, maps the type and source to
     * uiType, works out reply rights and binds the content card. A null conversation navigates
     * back.
     */
    @Override
    public void showConversation(Conversation conversation) {
        if (conversation != null) {
            if (conversation.getConversationId() != null)
                conversationId = conversation.getConversationId();

            presenter.setConversation(conversation);
            adapter.setConversationType(conversation.getConversationType());
            // The participant is rebuilt from the conversation's name and image when none is
            // known, when it has no name, or after group info changed. Otherwise the participant
            // from the launch intent is kept.
            if (presenter.getParticipant() == null || presenter.getParticipant().getName() == null || isConversationUpdated) {
                DbParticipant participant = new DbParticipant();
                Conversation conversation1 = presenter.getConversation();
                participant.setImageUrl(conversation1.getConversationImage());
                participant.setName(conversation1.getConversationName());
                presenter.setParticipant(participant);
            }
            updateHeaderAvatar();
            presenter.loadParticipants(conversationId);
            unreadMessageCount = conversation.getUnreadMessageCount();

            showSelectionSheet();
            // Maps type and source to uiType. For example, a GROUP conversation from ONLINE_COURSE
            // gets 5, which gives the course info label in the group sheet. A type that is neither
            // one-to-one nor group goes back, but the rest of this method still runs.
            if (conversation.getConversationType() == AppConstants.ConversationType.ONE_2_ONE.getValue())
                uiType = 4;
            else if (conversation.getConversationType() == AppConstants.ConversationType.GROUP.getValue()) {
                if (conversation.getConversationSource() == AppConstants.ConversationSource.INDIVIDUAL.getValue()) {
                    uiType = 2;
                } else if (conversation.getConversationSource() == AppConstants.ConversationSource.ONLINE_COURSE.getValue()) {
                    uiType = 5;
                } else if (conversation.getConversationSource() == AppConstants.ConversationSource.STUDY_GROUP.getValue()) {
                    uiType = 8;
                } else
                    uiType = 3;
            } else {
                onInvalidConversation();
            }
            if (presenter.getConversation().getPermissions() != null) {
                // Admins can always reply. Others need both the canReply flag set to YES and
                // replies not turned off. For example, a non-admin with canReply YES but
                // turnOffReplyStatus YES gets false, and the input bar is hidden.
                canReply = presenter.getConversation().getPermissions().isAdmin() == FlagValue.YES.getValue() || (presenter.getConversation().getPermissions().getCanReply() == FlagValue.YES.getValue() && presenter.getConversation().getTurnOffReplyStatus() == FlagValue.NO.getValue());
                updateReplyStatusBanner();
            }

            // Shows the pinned content card when the conversation has content and hides it
            // otherwise.
            if (conversation.getContent() != null) {
                bindContent(conversation.getContent());
            } else {
                binding.layoutContent.setVisibility(View.GONE);
            }
        } else {
            onInvalidConversation();
        }
    }

    /**
     * The status banner is shared with the network messages, so its background is reset to orange
     * first. Admins see a notice when replies are off. Blocked non-admins see wording by group and
     * source, with tutors getting their own text. Then the default text is applied once and the
     * input bar follows canReply.
     */
    public final void updateReplyStatusBanner() {
        binding.tvStatusBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.orangeLight));
        if ((presenter != null && presenter.getConversation() != null && presenter.getConversation().getPermissions() != null) && ((presenter.getConversation().getPermissions().isAdmin() == FlagValue.YES.getValue()) && ((presenter.getConversation().getTurnOffReplyStatus() == FlagValue.YES.getValue() || presenter.getConversation().getPermissions().getCanReply() == FlagValue.NO.getValue())))) {
            String replyTurnOffMessage = null;
            if (uiType == 4) {
                replyTurnOffMessage = getString(R.string.replies_are_turned_off_comma, presenter.getConversation().getConversationName());
            } else
                replyTurnOffMessage = getString(R.string.replies_are_turned_off_no_one_will_send_you_msg);
            binding.tvStatusBanner.setText(replyTurnOffMessage);
            binding.tvStatusBanner.setVisibility(View.VISIBLE);
        } else {
            // Blocked non-admins in a group whose source value is 8 get a role-specific message;
            // other blocked users get the generic turned-off text.
            if (presenter != null && presenter.getConversation() != null && presenter.getConversation().getPermissions() != null && (presenter.getConversation().getPermissions().isAdmin() == FlagValue.NO.getValue() && ((presenter.getConversation().getTurnOffReplyStatus() == FlagValue.YES.getValue() || presenter.getConversation().getPermissions().getCanReply() == FlagValue.NO.getValue())))) {
                if (presenter.getConversation().getConversationType() == AppConstants.ConversationType.GROUP.getValue() && presenter.getConversation().getConversationSource() == 8) {
                    if (presenter.isTutor()) {
                        binding.tvStatusBanner.setText(R.string.you_wont_interact_with_students_in_gp);
                    } else
                        binding.tvStatusBanner.setText(R.string.replies_are_turned_off_only_admin_will_send_msg);
                } else {
                    binding.tvStatusBanner.setText(R.string.your_replies_have_been_turned_off);
                }
                binding.tvStatusBanner.setVisibility(View.VISIBLE);
            } else {
                binding.tvStatusBanner.setVisibility(View.GONE);
            }
        }
        if (canReply) {
            if (!TextUtils.isEmpty(defaultText) && !isDefaultTextApplied) {
                isDefaultTextApplied = true;
                binding.layoutInput.etMessage.setText(defaultText);
            }
        }
        binding.layoutInput.getRoot().setVisibility(canReply ? View.VISIBLE : View.GONE);
    }

    /**
     * Jumps to a message by id. If the message is loaded, the list scrolls to it and it becomes
     * the only selected row. If not, the pending flag and adapter position are stored and older
     * pages are loaded until onMessagesLoaded consumes the flag. An empty list does nothing.
     */
    @Override
    public void showAlert(int position, String messageId, String messageText) {
        if (adapter != null && !ViewUtils.isNullOrEmpty(messageId)) {
            if (binding.rvMessages.getLayoutManager() == null)
                return;
            List<MessageV2> list = adapter.getMessages();
            if (list != null && !list.isEmpty()) {
                boolean isMessageFound = false;
                for (MessageV2 message : list) {
                    if (messageId.equals(message.getMessageId())) {
                        int messagePosition = list.indexOf(message);
                        binding.rvMessages.getLayoutManager().scrollToPosition(messagePosition);
                        selectedMessageIds.clear();
                        selectedMessageIds.add(message.getMessageId());
                        adapter.setSelectedIds(selectedMessageIds);
                        isMessageFound = true;
                        break;
                    }
                }
                if (!isMessageFound) {
                    pendingScrollToMessage = true;
                    adapter.setPendingPosition(position);
                    presenter.loadParentMessages(false, conversationId, messageId, messageText);
                }
            }

        }
    }

    /**
     * Called after the existing-conversation lookup. If none was found, a conversation is created
     * with no text, and the prefilled text is then put into the input once.
     */
    @Override
    public void onConversationChecked() {
        if (presenter.getConversation() == null) {
            presenter.startConversation(null, "", null, conversationSource, conversationSourceId);
        }
        applyPrefilledTextOnce();
    }

    public final void applyPrefilledTextOnce() {
        if (!isDefaultTextApplied) {
            if (!TextUtils.isEmpty(defaultText)) {
                isDefaultTextApplied = true;
                binding.layoutInput.etMessage.setText(defaultText);
            }
        }
    }

    @Override
    public void onScreenRefresh() {

    }

    /**
     * Gets each loaded page from the presenter. First pages replace the list and later pages are
     * appended at the older end. It also completes a pending attachment mapping, moves the paging
     * cursor and shows or hides the empty view.
     */
    @Override
    public void onMessagesLoaded(boolean isFirstPage, ArrayList<MessageV2> messageList) {
        // The first message of the first non-empty load after onConversationCreated gets the local
        // attachment path recorded against its id.
        if (pendingAttachmentUpload) {
            if (messageList.size() > 0 && !TextUtils.isEmpty(pendingAttachmentPath)) {
                pendingAttachmentUpload = false;
                presenter.setDownloadedAttachmentPath(messageList.get(0).getMessageId(), pendingAttachmentPath);
                pendingAttachmentPath = null;
            }
        }
        if (messageList.size() > 0) {
            // Pages are ordered newest first, so the last element is the oldest message and
            // becomes the cursor for the next request.
            lastMessageId = messageList.get(messageList.size() - 1).getMessageId();
        }
        if (isFirstPage) {
            adapter.setMessages(messageList, unreadMessageCount);
            // Waits 250 ms so the new rows are laid out, then scrolls to the position equal to the
            // unread count. With no unread messages it stays at the newest.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (binding.rvMessages != null) {
                        if (binding.rvMessages.getLayoutManager() != null) {
                            if (unreadMessageCount > 0) {
                                binding.rvMessages.getLayoutManager().scrollToPosition(unreadMessageCount);
                            }
                        }
                    }
                }
            }, 250);
        }
        else {
            adapter.appendMessages(messageList);
            // Clears the pending flag and selects the last row of the appended page, which is the
            // oldest one just loaded and the message showAlert was looking for.
            if (pendingScrollToMessage) {
                if (binding.rvMessages != null) {
                    if (binding.rvMessages.getLayoutManager() != null) {
                        pendingScrollToMessage = false;
                        binding.rvMessages.getLayoutManager().scrollToPosition(adapter.getMessages().size() - 1);
                        selectedMessageIds.clear();
                        selectedMessageIds.add(messageList.get(messageList.size() - 1).getMessageId());
                        adapter.setSelectedIds(selectedMessageIds);
                    }
                }
            }
        }
        if (adapter.getItemCount() == 0) {
            binding.llEmptyView.setVisibility(View.VISIBLE);
        } else {
            binding.llEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The server created the conversation from the first outgoing message. The id is stored, the
     * input is cleared and the message's local attachment path is kept for onMessagesLoaded.
     */
    @Override
    public void onConversationCreated(MessageV2 message) {
        conversationId = message.getConversationId();
        binding.layoutInput.etMessage.setText("");
        pendingAttachmentPath = message.getMessageAttachmentLocalPath();
        pendingAttachmentUpload = true;
    }

    @Override
    public void onChatSetupError() {
        showToast(getString(R.string.error_setting_up_chat));
        finish();
    }

    @Override
    public void showResponseMessage(BaseResponseModel data) {
        showToast(data.getMessage());
    }

    /**
     * Waits 500 ms before stopping the spinner and then disables the SwipeRefreshLayout, so it
     * serves only as a loading indicator that showRefreshing turns back on.
     */
    @Override
    public void hideRefreshing() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                binding.swipeRefreshLayout.setRefreshing(false);
                binding.swipeRefreshLayout.setEnabled(false);
            }

        }, 500);
    }

    @Override
    public void showRefreshing() {
        binding.swipeRefreshLayout.setEnabled(true);
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Works only when replies are allowed. With no conversation yet, the trimmed text goes to
     * startConversation. Otherwise a local message is added and shown at once, the socket send
     * follows, and the server echo is handed to handleMessageSocketEvent 100 ms later.
     */
    public void sendTextMessage() {
        if (canReply) {
            hideReplyPreview();
            if (String.valueOf(binding.layoutInput.etMessage.getText()).trim().isEmpty())
                return;
            if (presenter.getConversation() == null) {
                String messageText = binding.layoutInput.etMessage.getText() != null ? binding.layoutInput.etMessage.getText().toString().trim() : null;
                presenter.startConversation(messageText, "", null, conversationSource, conversationSourceId);
                binding.layoutInput.etMessage.setText("");
            } else {
                // The newly added row is marked as outgoing and the list is redrawn before the new
                // message is inserted.
                adapter.setLastMessageOutgoing(true);
                adapter.notifyDataSetChanged();
                String messageText = binding.layoutInput.etMessage.getText().toString().trim();
                MessageV2 message = buildOutgoingMessage(presenter.getConversation().getConversationId(), messageText);
                // The analytics event and the parent details already stored in the message use the
                // reply state before isReplying is reset.
                trackMessageSent(isReplying);
                isReplying = false;
                adapter.addMessage(message, "SOURCE_MESSAGE_SEND");
                if (adapter.getItemCount() == 0) {
                    binding.llEmptyView.setVisibility(View.VISIBLE);
                } else {
                    binding.llEmptyView.setVisibility(View.GONE);
                }
                scrollToLatest();
                messageRepository.emitMessage(message, new MessageSendCallback() {
                    @Override
                    public void onMessageEvent(MessageSocketEvent messageSocketEvent) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleMessageSocketEvent(messageSocketEvent);
                            }
                        }, 100);
                    }
                });
                // Clearing the input triggers the text watcher, which dims the send button and
                // clears a shown link preview.
                binding.layoutInput.etMessage.setText("");
            }
        }
    }

    public final void trackMessageSent(Boolean isReplied) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("replied_message", isReplied);
        Analytics.INSTANCE.trackEvent("chat_message_sent", params, this);
    }

    /**
     * Builds the local copy of an outgoing text: status NOT_SENT, type 1 (the pin and selection
     * code treat type 2 as an attachment), a UTC timestamp, the sender's details and a fresh
     * identifier key. Reply details and link-preview fields are added when those states are
     * active.
     */
    public final MessageV2 buildOutgoingMessage(String conversationId, String text) {

        MessageV2 message = new MessageV2();
        message.setConversationId(conversationId);
        message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
        message.setMessageText(text);
        message.setMessageType(1);
        message.setMessageTime(getCurrentUtcTimestamp());
        if (presenter.getCurrentUser().getId() != presenter.getCurrentUser().getId()) {
            message.setUserId(presenter.getCurrentUser().getId());
            message.setUserName(presenter.getCurrentUser().getName());
            message.setUserImageUrl(presenter.getCurrentUser().getImageUrl());
        } else {
            message.setUserId(presenter.getCurrentUser().getId());
            message.setUserName(presenter.getCurrentUser().getName());
            message.setUserImageUrl(presenter.getCurrentUser().getImageUrl());
        }

        message.setMessageIdentifierKey(generateMessageIdentifierKey());
        if (isReplying) {
            if (parentMessageDetails != null) {
                message.setParentMessageDetails(parentMessageDetails);
            }
        }
        // Title and description are read back from the preview strip's TextViews, which
        // showLinkPreview filled.
        if (isLinkPreviewShown) {
            message.setTitle(binding.layoutInput.tvReplyTitle.getText().toString());
            message.setDescription(binding.layoutInput.tvReplyDescription.getText().toString());
            message.setImageUrl(linkPreviewImageUrl);
        }
        return message;
    }

    /**
     * Formats the current instant in GMT with millisecond precision and a literal Z suffix, the
     * format used as the message time of local messages.
     */
    @Override
    public String getCurrentUtcTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.valueOf(simpleDateFormat.format(Calendar.getInstance().getTime()));
    }

    /**
     * Prefix plus a random non-negative int plus a trailing "1". For example, if nextInt returns
     * 42 the key is "android:421".
     */
    @Override
    public String generateMessageIdentifierKey() {
        return "android:" + new Random().nextInt(Integer.MAX_VALUE) + "1";
    }

    private void onCameraOptionClick(View view) {
        attachmentSheet.dismiss();
        checkCameraPermission();
    }

    /**
     * On Android 10 (Q) and below, both CAMERA and READ_EXTERNAL_STORAGE must be granted before
     * the picker opens. Newer versions open it directly.
     */
    public final void checkDocumentPermission() {
        hideKeyboard();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.CAMERA) && isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openDocumentPicker();
            } else {
                requestPermissionsLegacy(1002, presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA));
            }
        } else {
            openDocumentPicker();
        }
    }

    private void dismissAttachmentSheet(View view) {
        attachmentSheet.dismiss();
    }

    private void onDocumentOptionClick(View view) {
        attachmentSheet.dismiss();
        checkDocumentPermission();
    }

    private void onPhotoOptionClick(View view) {
        attachmentSheet.dismiss();
        checkPhotoPermission();
    }

    /**
     * Same permission rule as the document check, with its own request code, before opening the
     * photo picker.
     */
    public final void checkPhotoPermission() {
        hideKeyboard();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.CAMERA) && isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openPhotoPicker();
            } else {
                requestPermissionsLegacy(1001, presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA));
            }
        } else {
            openPhotoPicker();
        }
    }

    /**
     * Does nothing before the sheet is built or when the user may not reply.
     */
    public void showAttachmentSheet() {
        if (attachmentSheet != null && canReply) {
            attachmentSheet.show();
        }
    }

    public final void checkCameraPermission() {
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            pickerUtil.launchPicker("camera", false);
        } else {
            requestPermissionsLegacy(1029, presenter.getPermissionRequests(Manifest.permission.CAMERA));
        }
    }

    public final void openPhotoPicker() {
        pickerUtil.launchPicker("photo", true);
    }

    public final void openDocumentPicker() {
        pickerUtil.launchPicker("document", true);
    }

    /**
     * Adds the attachment message to the list at once, then hands it to SendChatMessageService. A
     * result code of 1 carries the uploaded message: it is emitted if a conversation exists, or
     * used to start one otherwise. A code of 2 shows a failure toast, and other codes are ignored.
     */
    @Override
    public void sendAttachmentMessage(MessageV2 message) {
        if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
            message.setConversationId(presenter.getConversation().getConversationId());
        }
        message.setMessageIdentifierKey(generateMessageIdentifierKey());
        adapter.addMessage(message, "SOURCE_ATTACHMENT");
        adapter.setLastMessageOutgoing(true);
        if (adapter.getItemCount() == 0) {
            binding.llEmptyView.setVisibility(View.VISIBLE);
        } else {
            binding.llEmptyView.setVisibility(View.GONE);
        }
        scrollListToTop();
        // Created on the main thread, so the Handler delivers results on the main thread where the
        // adapter and views can be touched.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    if (resultCode == 1) {
                        MessageV2 attachmentMessage = (MessageV2) resultData.get("message");
                        if (attachmentMessage != null) {
                            if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null)
                                messageRepository.emitMessage(attachmentMessage, new MessageSendCallback() {
                                    @Override
                                    public void onMessageEvent(MessageSocketEvent messageSocketEvent) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleMessageSocketEvent(messageSocketEvent);
                                            }
                                        });
                                    }
                                });
                            else
                                presenter.startConversation(attachmentMessage.getMessageText(), attachmentMessage.getMessageAttachmentUrl(), attachmentMessage, conversationSource, conversationSourceId);
                        }
                    } else if (resultCode == 2) {
                        showToast(getString(R.string.attachment_upload_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Intent intent = new Intent(this, SendChatMessageService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_result_receiver", resultReceiver);
        bundle.putParcelable("param_message", message);
        intent.putExtra("param_bundle", bundle);
        startService(intent);
    }

    /**
     * Returns this activity as a BaseActivity for the presenter.
     */
    @Override
    public BaseActivity getChatAdapter() {
        return this;
    }

    /**
     * Launches coming from an app link, marked by the extra's value equalling its own key, go to
     * the landing screen instead of staying here.
     */
    @Override
    public void handleAppLinkLaunch() {
        if (getIntent().hasExtra("PARAM_IS_FROM_ON_APP_LINK")) {
            if (getIntent().getStringExtra("PARAM_IS_FROM_ON_APP_LINK").equalsIgnoreCase("PARAM_IS_FROM_ON_APP_LINK")) {
                startActivity(new Intent(this, LoginLandingActivity.class));
                finish();
            }
        }
    }

    /**
     * Sends a single file into the image editor. It has no content Uri, only the path.
     */
    @Override
    public void openDoodleForFile(String filePath) {
        ArrayList<SelectedFile> selectedFilesList = new ArrayList<>();
        selectedFilesList.add(new SelectedFile(filePath, null));
        openDoodleActivity(selectedFilesList);
    }

    /**
     * Reports the result of a conversation action. Codes 1, 3 and 5 match the last argument this
     * activity passes to updateConversation (delete, clear, replies), and 4 follows
     * updatePermission for mute. Deleting or clearing marks the conversation updated for the back
     * result, and a delete closes the screen.
     */
    @Override
    public void onConversationActionSuccess(int requestType, int data) {
        switch (requestType) {
            case 2:
                isConversationUpdated = true;
                showToast(getString(R.string.msg_deleted));
                break;
            case 3:
                if (adapter != null) {
                    adapter.clearMessages();
                    binding.llEmptyView.setVisibility(View.VISIBLE);
                }
                isConversationUpdated = true;
                showToast(getString(R.string.conversation_cleared));
                break;
            case 4:
                if (data == FlagValue.YES.getValue()) {
                    showToast(getString(R.string.conversation_moted));
                } else {
                    showToast(getString(R.string.conversation_unmuted));
                }
                break;
            case 5:
                if (data == FlagValue.YES.getValue()) {
                    showToast(getString(R.string.replies_turned_off));
                } else {
                    showToast(getString(R.string.replies_turned_on));
                }
                break;
            case 1:
                showToast(getString(R.string.gp_deleted_successfully));
                finishWithResult();
                break;
        }
    }

    /**
     * Returns RESULT_OK with an empty intent so the caller knows to refresh.
     */
    public void finishWithResult() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Opens the image editor. The result comes back in onActivityResult under request code 12345.
     */
    public void openDoodleActivity(ArrayList<SelectedFile> selectedFilesList) {
        Intent doodlingActivityIntent = new Intent(this, DoodleActivity.class);
        doodlingActivityIntent.putParcelableArrayListExtra("FILE_PATHS_LIST", selectedFilesList);
        startActivityForResult(doodlingActivityIntent, 12345);
    }

    /**
     * Sends granted permissions to the picker or dialog each one was asked for and shows a toast
     * when denied. The base class still sees every result.
     */
    @Override
    public void onPermissionResult(PermissionUseCase result) {
        if (result instanceof PermissionUseCase.CameraStorage) {
            if (result.isGranted()) {
                openPhotoPicker();
            } else {
                showToast(getString(R.string.camera_storage_permission_required));
            }
        } else if (result instanceof PermissionUseCase.Storage) {
            if (result.isGranted()) {
                openDocumentPicker();
            } else {
                showToast(getString(R.string.camera_storage_permission_required));
            }
        } else if (result instanceof PermissionUseCase.Camera) {
            if (result.isGranted()) {
                pickerUtil.launchPicker("camera", false);
            } else {
                showToast(getString(R.string.camera_permission_is_required));
            }
        } else if (result instanceof PermissionUseCase.Microphone) {
            if (result.isGranted()) {
                showVoiceRecordDialog();
            } else {
                showToast(getString(R.string.microphone_storage_permission_required));
            }
        }
        super.onPermissionResult(result);
    }

    /**
     * Uses the same banner as the reply-status notice. With autoHide it disappears after 3
     * seconds; otherwise it stays until something else replaces it.
     */
    @Override
    public void showNoInternet(boolean autoHide) {
        binding.tvStatusBanner.setText(R.string.no_internet1);
        binding.tvStatusBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.orangeLight));
        binding.tvStatusBanner.setVisibility(View.VISIBLE);
        if (autoHide) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.tvStatusBanner.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Green banner. After 3 seconds it hides and updateReplyStatusBanner brings back any
     * reply-status notice the network message covered.
     */
    public void showConnectedStatus(boolean showTemporarily) {
        binding.tvStatusBanner.setText(R.string.connected);
        binding.tvStatusBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.ForestGreen));
        binding.tvStatusBanner.setVisibility(View.VISIBLE);
        if (showTemporarily) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.tvStatusBanner.setVisibility(View.GONE);
                    updateReplyStatusBanner();
                }
            }, 3000);
        }
    }

    public final void showTextPinned(PinnedMessageDetails pinnedMessageDetails) {
        showPinnedBanner(pinnedMessageDetails.getMessageText());
        binding.tvReadMore.setOnClickListener(view -> onReadMoreClicked(pinnedMessageDetails, view));
    }

    /**
     * The icon and the download button both download the same attachment URL. The extension from
     * the presenter picks the icon and type label, and the label and caption are hidden when
     * blank.
     */
    public final void showMediaPinned(PinnedMessageDetails pinnedMessageDetails) {
        binding.ivAttachmentIcon.setVisibility(View.VISIBLE);
        binding.ivDownload.setVisibility(View.VISIBLE);
        binding.ivAttachmentIcon.setOnClickListener(view -> downloadPinnedAttachment(pinnedMessageDetails, view));
        binding.ivDownload.setOnClickListener(view -> downloadPinnedThumbnail(pinnedMessageDetails, view));

        String attachmentName = presenter.getFileExtension(pinnedMessageDetails.getMessageAttachmentUrl());
        binding.ivAttachmentIcon.setImageResource(FileUtils.getFileIconRes(attachmentName));

        String attachmentSize = FileUtils.getFileTypeLabel(this, attachmentName);

        boolean isAttachmentLabelVisible = ViewUtils.isNotBlank(attachmentSize);
        binding.tvAttachmentName.setVisibility(isAttachmentLabelVisible ? View.VISIBLE : View.GONE);
        binding.tvAttachmentName.setText(attachmentSize);

        boolean isAttachmentTextViewVisible = ViewUtils.isNotBlank(pinnedMessageDetails.getMessageText());
        binding.tvAttachmentText.setVisibility(isAttachmentTextViewVisible ? View.VISIBLE : View.GONE);
        binding.tvAttachmentText.setText(pinnedMessageDetails.getMessageText());
    }

    /**
     * The pinned container is visible only when the pinned text is non-null. Type 2 uses the
     * attachment layout and anything else the text layout. The unpin button appears only with the
     * canPinChat permission.
     */
    @Override
    public void showPinnedMessage(PinnedMessageDetails pinnedMessageDetails) {
        binding.llPinnedMessage.setVisibility(ViewUtils.visibleIf(pinnedMessageDetails.getMessageText() != null));

        if (pinnedMessageDetails.getMessageType() != null && pinnedMessageDetails.getMessageType() == 2) {
            showMediaPinned(pinnedMessageDetails);
            binding.llPinnedAttachment.setVisibility(View.VISIBLE);
            binding.llPinnedText.setVisibility(View.GONE);
        } else {
            showTextPinned(pinnedMessageDetails);
            binding.llPinnedText.setVisibility(View.VISIBLE);
            binding.llPinnedAttachment.setVisibility(View.GONE);
            binding.ivAttachmentIcon.setVisibility(View.GONE);
            binding.ivDownload.setVisibility(View.GONE);
        }

        binding.tvPinnedBy.setText(getString(R.string.message_pinned_by, pinnedMessageDetails.getPinnedByUserName()));
        boolean canPinChat = ViewUtils.isTrue(presenter.getConversation().getPermissions().getCanPinChat());
        binding.ivUnpin.setVisibility(ViewUtils.visibleIf(canPinChat));
        binding.ivUnpin.setOnClickListener(v -> unpinMessage(pinnedMessageDetails, v));
    }

    /**
     * Line count is known only after layout, so the Read more check is posted 10 ms later.
     * Scrolling down inside the pinned text hides its header and scrolling up shows it again.
     */
    public final void showPinnedBanner(String title) {
        binding.tvPinnedMessage.setText(title);
        handler.postDelayed(() -> updateReadMoreVisibility(), 10);
        binding.svPinnedMessage.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY > oldScrollY) {
                    binding.llPinnedHeader.setVisibility(View.GONE);
                    binding.tvPinnedBy.setVisibility(View.GONE);
                } else {
                    binding.llPinnedHeader.setVisibility(View.VISIBLE);
                    binding.tvPinnedBy.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * More than one line collapses the text to one line and shows Read more.
     */
    private void updateReadMoreVisibility() {
        if (binding.tvPinnedMessage.getLineCount() > 1) {
            binding.tvPinnedMessage.setMaxLines(1);
            binding.tvReadMore.setVisibility(View.VISIBLE);
        } else {
            binding.tvReadMore.setVisibility(View.GONE);
        }
    }

    private void unpinMessage(PinnedMessageDetails pinnedMessageDetails, View v) {
        confirmUnpin(pinnedMessageDetails);
    }

    /**
     * Confirming hides the pinned banner before the server replies and emits an unpin with the
     * current user's id. The matching socket event hides the same views again.
     */
    public void confirmUnpin(PinnedMessageDetails pinnedMessageDetails) {
        Dialog dialog = new EmailUpdateDialog(this, 1, R.drawable.ic_unpin, getString(R.string.unpin_chat),
                "", getString(R.string.yes_do_this), new EmailUpdateDialog.EmailUpdateDialogListener() {
            @Override
            public void onCancel(int viewId) {
            }

            @Override
            public void onConfirm(int viewId) {
                binding.llPinnedMessage.setVisibility(View.GONE);
                if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
                    messageRepository.emitTogglePin(pinnedMessageDetails, "unpin", presenter.getConversation().getConversationId(), presenter.getUserId());
                }
            }
        }, true, getString(R.string.no_cancel), true, getString(R.string.unpin_message_info));
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void downloadPinnedAttachment(PinnedMessageDetails pinnedMessageDetails, View view) {
        downloadAttachment(pinnedMessageDetails.getMessageAttachmentUrl());
    }

    private void downloadPinnedThumbnail(PinnedMessageDetails pinnedMessageDetails, View view) {
        downloadAttachment(pinnedMessageDetails.getMessageAttachmentUrl());
    }

    /**
     * Deletes on the server and removes the rows locally at once, then clears both selection lists
     * and leaves selection mode.
     */
    private void deleteSelectedMessages(View view) {
        presenter.deleteMessages(conversationId, selectedMessageIds);
        isSelectionMode = false;
        if (adapter != null) {
            adapter.removeMessages(selectedMessageIds);
            selectedMessageIds.clear();
            selectedMessages.clear();
        }
        selectionSheet.dismiss();
    }

    /**
     * Each selected message's text is followed by a newline. For example, messages "hi" and "ok"
     * are copied as "hi\nok\n".
     */
    private void copySelectedMessages(View view) {
        StringBuilder str = new StringBuilder();
        for (MessageV2 message : selectedMessages) {
            str.append(message.getMessageText());
            str.append("\n");
        }
        CollectionUtils.copyToClipboard(this, String.valueOf(str));
        isSelectionMode = false;
        adapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();
        selectionSheet.dismiss();
        showToast(getString(R.string.message_copied));
    }

    /**
     * Uses the first selected message; the reply option is only visible when exactly one is
     * selected. Its id, text, sender, preview fields, attachment and type are saved as
     * parentMessageDetails for the next send or upload.
     */
    private void replyToSelectedMessage(View view) {
        showReplyPreview(selectedMessages.get(0));
        MessageV2 message = selectedMessages.get(0);
        isReplying = true;
        parentMessageDetails = new ParentMessageDetails(message.getMessageId(), message.getMessageText(), message.getUserId(), message.getUserName(), message.getUserImageUrl(), message.getTitle(), message.getDescription(), message.getMessageAttachmentUrl(), message.getMessageType());
        isSelectionMode = false;
        adapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();
        Analytics.INSTANCE.trackEvent("chat_reply_click", new HashMap<>(), this);
        selectionSheet.dismiss();
    }

    /**
     * Builds pin details from the first selected message, with the current user as the one who
     * pinned it. The banner appears only when the socket's pin event comes back through
     * handleTogglePinEvent.
     */
    private void pinSelectedMessage(View view) {
        MessageV2 messageV2 = selectedMessages.get(0);
        PinnedMessageDetails pinnedMessageDetails = new PinnedMessageDetails(
                messageV2.getMessageId(),
                messageV2.getConversationId(),
                messageV2.getMessageText(),
                messageV2.getMessageType(),
                messageV2.getMessageAttachmentType(),
                messageV2.getMessageAttachmentUrl(),
                messageV2.getMessageTime(),
                presenter.getUserId(),
                presenter.getCurrentUser().getName(),
                null,
                messageV2.getUserImageUrl(),
                null
        );

        isSelectionMode = false;
        adapter.clearSelection();
        selectedMessageIds.clear();
        selectedMessages.clear();

        if (presenter.getConversation() != null && presenter.getConversation().getConversationId() != null) {
            Analytics.INSTANCE.trackEvent("pin_chat", new HashMap<>(), this);
            messageRepository.emitTogglePin(pinnedMessageDetails, "pin", presenter.getConversation().getConversationId(), null);
        }
        selectionSheet.dismiss();
    }

    /**
     * Runs each time the selection sheet is shown, so it reflects the current selection. The
     * header shows the count, for example "Selected (3)". Reply needs exactly one message and copy
     * is hidden if any selected message is type 2.
     */
    private void updateSelectionOptions(TextView tv_option_selected, TextView tv_option_copy, TextView tv_option_reply
            , TextView tv_option_delete, TextView tv_option_pin, DialogInterface dialog) {
        tv_option_selected.setVisibility(View.VISIBLE);
        StringBuilder selected = new StringBuilder(getString(R.string.selected));
        if (selectedMessageIds.size() > 0) {
            selected.append(" (");
            selected.append(selectedMessageIds.size());
            selected.append(")");
        }
        tv_option_selected.setText(selected.toString());
        tv_option_copy.setVisibility(View.VISIBLE);
        tv_option_reply.setVisibility(ViewUtils.visibleIf(selectedMessageIds.size() == 1));
        boolean hasPorImage = false;
        for (MessageV2 mg : selectedMessages) {
            if (mg.getMessageType() == 2) {
                hasPorImage = true;
                break;
            }
        }
        if (hasPorImage) {
            tv_option_copy.setVisibility(View.GONE);
        } else {
            tv_option_copy.setVisibility(View.VISIBLE);
        }

        // canDeleteMessage of 0 hides delete and 1 shows it. Any other value allows delete only
        // when every selected message is the current user's. For example, with one own and one
        // foreign message, delete is hidden.
        if (presenter.getConversation().getPermissions().getCanDeleteMessage() == 0) {
            tv_option_delete.setVisibility(View.GONE);
        } else if (presenter.getConversation().getPermissions().getCanDeleteMessage() == 1) {
            tv_option_delete.setVisibility(View.VISIBLE);
        } else {
            // Only messages sent by the current user can be deleted in this mode
            boolean canEveryoneDelete = true;
            for (MessageV2 m : selectedMessages) {
                if (m.getUserId() != presenter.getUserId()) {
                    canEveryoneDelete = false;
                    break;
                }
            }
            tv_option_delete.setVisibility(canEveryoneDelete ? View.VISIBLE : View.GONE);
        }

        // The pin option is set only when pinning is allowed: it is visible for exactly one
        // selected message. Otherwise its visibility is left as inflated.
        if (presenter.getConversation().getPermissions().getCanPinChat() == FlagValue.YES.getValue()) {
            tv_option_pin.setVisibility(ViewUtils.visibleIf(selectedMessageIds.size() == 1));
        }
    }

    /**
     * Closes the sheet and turns the mode flag off. The selected ids and the adapter's highlight
     * are left unchanged.
     */
    private void dismissSelectionSheet(View view) {
        selectionSheet.dismiss();
        isSelectionMode = false;
    }

    /**
     * Rebuilt on every showConversation and skipped when permissions are missing. The options
     * button opens it while in selection mode, and its show listener recomputes the options each
     * time.
     */
    public final void showSelectionSheet() {
        if (presenter.getConversation().getPermissions() != null) {
            selectionSheet = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.layout_select_bottomsheet_chats_new, null);
            TextView tv_option_delete = view.findViewById(R.id.tv_option_4);
            TextView tv_option_copy = view.findViewById(R.id.tv_option_3);
            TextView tv_option_reply = view.findViewById(R.id.tv_option_1);
            TextView tv_option_pin = view.findViewById(R.id.tv_option_2);
            ImageView iv_cancel = view.findViewById(R.id.iv_cancel);
            TextView tv_selected_messages = view.findViewById(R.id.tv_header);
            tv_selected_messages.setText(R.string.selected);
            tv_selected_messages.setVisibility(View.VISIBLE);
            tv_option_copy.setText(getString(R.string.label_copy_message));
            tv_option_delete.setText(getString(R.string.label_delete_message));
            tv_option_copy.setVisibility(View.VISIBLE);
            tv_option_reply.setText(getString(R.string.reply_chat));
            tv_option_pin.setText(R.string.pin_chat);
            tv_option_delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tv_option_pin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_chat_new, 0, 0, 0);
            tv_option_reply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_chat, 0, 0, 0);
            tv_option_copy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_copy_new, 0, 0, 0);

            tv_option_copy.setOnClickListener(v -> copySelectedMessages(v));
            tv_option_delete.setOnClickListener(v -> deleteSelectedMessages(v));
            tv_option_pin.setOnClickListener(v -> pinSelectedMessage(v));
            tv_option_reply.setOnClickListener(v -> replyToSelectedMessage(v));
            iv_cancel.setOnClickListener(v -> dismissSelectionSheet(v));
            selectionSheet.setOnShowListener(dialog -> updateSelectionOptions(tv_selected_messages, tv_option_copy, tv_option_reply, tv_option_delete, tv_option_pin, dialog));
            selectionSheet.setContentView(view);
        }
    }

    private void onReadMoreClicked(PinnedMessageDetails pinnedMessageDetails, View view) {
        showExpandedText(pinnedMessageDetails.getMessageText());
    }

    /**
     * Shows the full pinned text followed by a bold, clickable "read less" link. Tapping it goes
     * back to a single line with Read more. LinkMovementMethod is needed for the ClickableSpan to
     * get taps.
     */
    public final void showExpandedText(String text) {
        binding.tvReadMore.setVisibility(View.GONE);
        binding.tvPinnedMessage.setMaxLines(Integer.MAX_VALUE);
        binding.tvPinnedMessage.setText("");
        SpannableString clickableText = new SpannableString(getString(R.string.read_less_capital));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                binding.tvPinnedMessage.setMaxLines(1);
                binding.tvReadMore.setVisibility(View.VISIBLE);
                binding.tvPinnedMessage.setText(text);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(ChatWindowActivity.this, R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };

        clickableText.setSpan(clickableSpan, 0, clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableText.setSpan(new StyleSpan(Typeface.BOLD), 0, clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence combinedText = TextUtils.concat(text, clickableText);
        binding.tvPinnedMessage.setText(combinedText);
        binding.tvPinnedMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Asks for confirmation before leaving. The presenter reports success through onGroupLeft,
     * which closes the screen with a result.
     */
    private void leaveGroup(View view) {
        optionsSheet.dismiss();
        new AlertDialog2(this, 3, R.drawable.ic_delete_dialog,
                getString(R.string.leave_confirmation), getString(R.string.are_you_sure_want_leave_this_chat_gp),
                getString(R.string.leave_group_caps), new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onCancel(int viewId) {
            }

            @Override
            public void onConfirm(int viewId) {
                presenter.leaveConversation(conversationId);
            }
        }
                , false, "", true).show();
    }

    /**
     * Rebuilt on every open after cancelling the previous sheet. Admins get the replies toggle
     * (with canTurnOffReply) and an info entry labelled by uiType; non-admins see group info only
     * when uiType is 8. Mute, clear, leave and delete each need their permission, and report is
     * always shown.
     */
    public final void showGroupOptionsSheet() {
        if (presenter.getConversation().getPermissions() != null) {
            if (optionsSheet != null) {
                optionsSheet.cancel();
            }
            optionsSheet = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);
            TextView tv_option_1 = view.findViewById(R.id.tv_option_1);
            TextView tv_option_2 = view.findViewById(R.id.tv_option_2);
            TextView tv_option_3 = view.findViewById(R.id.tv_option_3);
            TextView tv_option_4 = view.findViewById(R.id.tv_option_4);
            TextView tv_option_5 = view.findViewById(R.id.tv_option_5);
            TextView tv_option_6 = view.findViewById(R.id.tv_option_6);
            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
            TextView tv_option_7 = view.findViewById(R.id.tv_option_7);
            if (presenter.getConversation().getPermissions().isAdmin() == FlagValue.YES.getValue()) {
                switch (uiType) {
                    case 3:
                        tv_option_5.setText(R.string.label_batch_info);
                        tv_option_5.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tv_option_5.setText(R.string.label_group_info);
                        tv_option_5.setVisibility(View.VISIBLE);
                        if (presenter.getConversation().getPermissions().getCanDeleteChat() == FlagValue.YES.getValue()) {
                            tv_option_6.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        tv_option_5.setText(R.string.label_course_info);
                        tv_option_5.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        tv_option_5.setText(R.string.label_group_info);
                        tv_option_5.setVisibility(View.VISIBLE);
                        break;
                }
                if (presenter.getConversation().getPermissions().getCanTurnOffReply() == FlagValue.YES.getValue()) {
                    tv_option_1.setVisibility(View.VISIBLE);
                }
            }
            if (presenter.getConversation().getPermissions().isAdmin() == FlagValue.NO.getValue() && uiType == 8) {
                tv_option_5.setText(R.string.label_group_info);
                tv_option_5.setVisibility(View.VISIBLE);
            }
            if (presenter.getConversation().getPermissions().getCanMute() == FlagValue.YES.getValue()) {
                tv_option_2.setVisibility(View.VISIBLE);
            }
            if (presenter.getConversation().getPermissions().getCanDeleteChat() == FlagValue.YES.getValue()) {
                tv_option_6.setVisibility(View.VISIBLE);
            }
            if (presenter.getConversation().getPermissions().getCanLeave() == FlagValue.YES.getValue()) {
                tv_option_4.setVisibility(View.VISIBLE);
                tv_option_4.setText(R.string.leave_group);
                tv_option_4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_conversation, 0, 0, 0);
            }
            tv_option_1.setText(R.string.label_turn_off_reply);
            tv_option_2.setText(R.string.label_mute_conversation);
            tv_option_3.setText(R.string.label_clear_conversation);
            tv_option_6.setText(R.string.label_delete_group);

            tv_option_7.setVisibility(View.VISIBLE);
            tv_option_7.setText(R.string.label_report_conversation);

            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tv_option_3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_conversation, 0, 0, 0);
            tv_option_6.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_conversation, 0, 0, 0);
            tv_option_5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_secondary_new, 0, 0, 0);
            tv_option_7.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);

            // Clear is offered only with the permission and at least one loaded message.
            tv_option_3.setVisibility(ViewUtils.visibleIf(presenter.getConversation().getPermissions().getCanClearChat() == FlagValue.YES.getValue() && adapter.getItemCount() > 0));
            tv_option_4.setOnClickListener(v -> leaveGroup(v));
            tv_option_1.setOnClickListener(v -> toggleRepliesOption(v));
            tv_option_2.setOnClickListener(v -> toggleMuteOption(v));
            tv_option_3.setOnClickListener(v -> clearConversationFromGroup(v));
            tv_option_6.setOnClickListener(v -> deleteGroup(v));
            tv_option_5.setOnClickListener(v -> openGroupInfo(v));
            tv_cancel.setOnClickListener(v -> dismissGroupOptions(v));
            // The show listener sets the replies and mute labels from the current state, so a
            // sheet opened after a toggle shows the opposite action.
            optionsSheet.setOnShowListener(dialog -> refreshGroupReplyAndMuteLabels(tv_option_1, tv_option_2, dialog));
            tv_option_7.setOnClickListener(v -> clearGroupConversationOption(v));
            optionsSheet.setContentView(view);
            optionsSheet.show();
        }
    }

    @Override
    public void onGroupLeft() {
        showToast(getString(R.string.gp_left_successfully));
        finishWithResult();
    }

    /**
     * 1 - flag flips between 0 and 1. For example, replies currently off (1) sends 0. Request type
     * 5 returns through onConversationActionSuccess.
     */
    private void toggleRepliesOption(View view) {
        presenter.updateConversation(conversationId, 1 - presenter.getConversation().getTurnOffReplyStatus(), 5);
        optionsSheet.dismiss();
    }

    /**
     * Sends the opposite of the current mute flag, for example 0 when muted is 1.
     */
    private void toggleMuteOption(View view) {
        presenter.updatePermission(conversationId, 1 - presenter.getConversation().getPermissions().isMute());
        optionsSheet.dismiss();
    }

    /**
     * One-to-one sheet version of the replies toggle, with the same flip and request type.
     */
    private void toggleRepliesFromSheet(View view) {
        presenter.updateConversation(conversationId, 1 - presenter.getConversation().getTurnOffReplyStatus(), 5);
        optionsSheet.dismiss();
    }

    /**
     * One-to-one sheet version of the mute toggle.
     */
    private void toggleMuteFromSheet(View view) {
        presenter.updatePermission(conversationId, 1 - presenter.getConversation().getPermissions().isMute());
        optionsSheet.dismiss();
    }

    /**
     * Request type 3; on success onConversationActionSuccess empties the adapter and shows the
     * empty view.
     */
    private void clearChatFromSheet(View view) {
        presenter.updateConversation(conversationId, 1, 3);
        optionsSheet.dismiss();
    }

    private void clearConversationFromGroup(View view) {
        presenter.updateConversation(conversationId, 1, 3);
        optionsSheet.dismiss();
    }

    /**
     * Starts the report flow by asking the presenter for report metadata, which showReportDialog
     * then displays.
     */
    private void clearConversationOption(View view) {
        presenter.loadReportMeta();
        optionsSheet.dismiss();
    }

    private void clearGroupConversationOption(View view) {
        presenter.loadReportMeta();
        optionsSheet.dismiss();
    }

    /**
     * Asks for confirmation, then sends the delete request with type 1.
     * onConversationActionSuccess closes the screen with a result when it succeeds.
     */
    private void deleteConversationFromSheet(View view) {
        optionsSheet.dismiss();
        new AlertDialog2(this, 3, R.drawable.ic_delete_dialog,
                getString(R.string.delete_confirmation), getString(R.string.are_you_sure_want_to_delete_this_conversation),
                getString(R.string.delete_caps), new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onCancel(int viewId) {
            }

            @Override
            public void onConfirm(int viewId) {
                presenter.updateConversation(conversationId, 1, 1);
            }
        }
                , false, "", true).show();
    }

    /**
     * Same delete request as the one-to-one version, with a warning that the group is removed for
     * all participants.
     */
    private void deleteGroup(View view) {
        optionsSheet.dismiss();
        new AlertDialog2(this, 3, R.drawable.ic_delete_dialog,
                getString(R.string.delete_confirmation), getString(R.string.are_you_sure_wanna_delete_chat_gp_this_will_removed_from_gp_participant),
                getString(R.string.delete_group_caps), new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onCancel(int viewId) {

            }

            @Override
            public void onConfirm(int viewId) {
                presenter.updateConversation(conversationId, 1, 1);
            }
        }, false, "", true).show();
    }

    /**
     * Opens the group screen with the id, uiType, admin and member permissions and the
     * conversation itself. Its result comes back under request code 1234 and reloads the
     * conversation when it reports a change.
     */
    private void openGroupInfo(View view) {
        optionsSheet.dismiss();
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("PARAM_CONVERSATION_ID", conversationId);
        intent.putExtra("PARAM_UI_TYPE", uiType);
        intent.putExtra("PARAM_IS_ADMIN", presenter.getConversation().getPermissions().isAdmin());
        intent.putExtra("PARAM_CAN_ADD_MEMBERS", presenter.getConversation().getPermissions().getCanAddMembers());
        intent.putExtra("PARAM_CAN_DELETE_MEMBERS", presenter.getConversation().getPermissions().getCanDeleteMembers());
        intent.putExtra("PARAM_CONVERSATION", presenter.getConversation());
        startActivityForResult(intent, 1234);
    }

    /**
     * Labels reflect the state: when replies are off the option reads "turn on", and when muted it
     * reads "unmute", each with the matching icon.
     */
    private void refreshReplyAndMuteLabels(TextView tv_option_1, TextView tv_option_2, DialogInterface dialog) {
        if (presenter.getConversation().getTurnOffReplyStatus() == FlagValue.YES.getValue()) {
            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0);
            tv_option_1.setText(R.string.label_turn_on_reply);
        } else {
            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tv_option_1.setText(R.string.label_turn_off_reply);
        }
        if (presenter.getConversation().getPermissions().isMute() == FlagValue.YES.getValue()) {
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_unmute_new, 0, 0, 0);
            tv_option_2.setText(R.string.label_unmute_conversation);
        } else {
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tv_option_2.setText(R.string.label_mute_conversation);
        }
    }

    private void refreshGroupReplyAndMuteLabels(TextView tv_option_1, TextView tv_option_2, DialogInterface dialog) {
        if (presenter.getConversation().getTurnOffReplyStatus() == FlagValue.YES.getValue()) {
            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0);
            tv_option_1.setText(R.string.label_turn_on_reply);
        } else {
            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tv_option_1.setText(R.string.label_turn_off_reply);
        }
        if (presenter.getConversation().getPermissions().isMute() == FlagValue.YES.getValue()) {
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_unmute_new, 0, 0, 0);
            tv_option_2.setText(R.string.label_unmute_conversation);
        } else {
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tv_option_2.setText(R.string.label_mute_conversation);
        }
    }

    private void dismissGroupOptions(View view) {
        optionsSheet.dismiss();
    }

    /**
     * Handler of the toolbar options icon. In selection mode it shows the selection sheet, for
     * one-to-one chats (uiType 4) the chat sheet, and for any other known uiType the group sheet.
     * Before a conversation is loaded it does nothing.
     */
    public void onAttachClick() {
        if (presenter.getConversation() != null) {
            if (isSelectionMode) {
                if (selectionSheet != null) {
                    selectionSheet.show();
                }
            } else if (uiType == 4) {
                showChatOptionsSheet();
            } else if (uiType != -1) {
                showGroupOptionsSheet();
            }
        }
    }

    /**
     * Rebuilt on every open. Replies, mute and delete need their permissions, clear needs the
     * permission and loaded messages, and report is always shown.
     */
    public final void showChatOptionsSheet() {
        if (presenter.getConversation().getPermissions() != null) {
            if (optionsSheet != null) {
                optionsSheet.cancel();
            }
            optionsSheet = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_chats_new, null);
            TextView tv_option_1 = view.findViewById(R.id.tv_option_1);
            TextView tv_option_2 = view.findViewById(R.id.tv_option_2);
            TextView tv_option_3 = view.findViewById(R.id.tv_option_3);
            TextView tv_option_4 = view.findViewById(R.id.tv_option_4);
            TextView tv_option_5 = view.findViewById(R.id.tv_option_5);
            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
            if (presenter.getConversation().getPermissions().getCanMute() == FlagValue.YES.getValue()) {
                tv_option_2.setVisibility(View.VISIBLE);
            }
            if (presenter.getConversation().getPermissions().getCanTurnOffReply() == FlagValue.YES.getValue()) {
                tv_option_1.setVisibility(View.VISIBLE);
            }

            if (presenter.getConversation().getPermissions().getCanDeleteChat() == FlagValue.YES.getValue()) {
                tv_option_4.setVisibility(View.VISIBLE);
            }
            tv_option_5.setVisibility(View.VISIBLE);
            tv_option_1.setText(R.string.label_turn_off_reply);
            tv_option_2.setText(R.string.label_mute_conversation);
            tv_option_3.setText(R.string.label_clear_conversation);
            tv_option_4.setText(R.string.label_delete_conversation);
            tv_option_5.setText(R.string.label_report_conversation);
            tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0);
            tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute, 0, 0, 0);
            tv_option_3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tv_option_4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);
            tv_option_5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);

            tv_option_3.setVisibility(ViewUtils.visibleIf(presenter.getConversation().getPermissions().getCanClearChat() == FlagValue.YES.getValue() && adapter.getItemCount() > 0));
            tv_option_1.setOnClickListener(v -> toggleRepliesFromSheet(v));
            tv_option_2.setOnClickListener(v -> toggleMuteFromSheet(v));
            tv_option_3.setOnClickListener(v -> clearChatFromSheet(v));
            tv_option_4.setOnClickListener(v -> deleteConversationFromSheet(v));
            tv_cancel.setOnClickListener(v -> dismissChatOptions(v));
            optionsSheet.setOnShowListener(dialog -> refreshReplyAndMuteLabels(tv_option_1, tv_option_2, dialog));
            tv_option_5.setOnClickListener(v -> clearConversationOption(v));
            optionsSheet.setContentView(view);
            optionsSheet.show();
        }
    }

    private void dismissChatOptions(View view) {
        optionsSheet.dismiss();
    }

    /**
     * Uses the activity's handler, presenter and paging cursor. Registered in
     * registerNetworkReceiver and unregistered in onDestroy.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        public boolean isFirstEvent = true;

        public NetworkChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the first broadcast received after registering
            if (isFirstEvent) {
                isFirstEvent = false;
                return;
            }
            // On reconnect, a temporary green banner appears one second later and the next page
            // after lastMessageId is requested, using the same call as scrolling to the oldest
            // message.
            if (isInternetConnected()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showConnectedStatus(true);
                    }
                }, 1000);
                presenter.loadMessages(false, conversationId, lastMessageId);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNoInternet(false);
                    }
                }, 1000);
            }
        }
    }

    public static Unit onPickedImage(@NonNull Uri uri) {
        return null;
    }

    public static Unit onPickedVideo(@NonNull Uri uri) {
        return null;
    }

    public static Unit onPickedAudio(@NonNull Uri uri) {
        return null;
    }

    /**
     * A single file, for example from the camera, takes the same image-editor route as a
     * multi-image pick.
     */
    private Unit handleSingleFilePicked(@NonNull Uri uri) {
        ArrayList<Uri> tempUris = new ArrayList<>();
        tempUris.add(uri);
        sendSelectedFiles(tempUris);
        return null;
    }


    /**
     * Picked images go to the image editor before any upload.
     */
    private Unit handleImagesPicked(@NonNull List<? extends Uri> uris) {
        sendSelectedFiles(new ArrayList<>(uris));
        return null;
    }

    /**
     * Documents skip the editor and are uploaded straight away.
     */
    private Unit handleDocumentsPicked(@NonNull List<? extends Uri> uris) {
        sendDocuments(new ArrayList<>(uris));
        return null;
    }

    /**
     * Uploads each valid document separately with the current input text as its caption.
     * clearPendingReply runs after the first valid file, so with three documents picked while
     * replying only the first upload carries parentMessageDetails.
     */
    public final void sendDocuments(ArrayList<Uri> docsList) {
        if (docsList.isEmpty()) {
            showToast(getString(R.string.no_document_selected));
        } else {
            for (Uri fileUri : docsList) {
                File file = new File(FileUtils.getPathFromUri(this, fileUri.toString()));
                if (FileUtils.isValidSize(file)) {
                    presenter.uploadAttachment(file, 4321, String.valueOf(binding.layoutInput.etMessage.getText()).trim(), isReplying, parentMessageDetails);
                    clearPendingReply();
                } else {
                    showToast(getString(R.string.file_should_be_1kb_40mb));
                }
            }
        }
    }

    /**
     * Edited files saved by an earlier "add more" come first and are cleared before the new picks
     * are added. Null Uris and Uris without a resolvable path are skipped, and the editor opens
     * only if something is left.
     */
    public final void sendSelectedFiles(ArrayList<Uri> docsList) {
        if (docsList != null && !docsList.isEmpty()) {
            ArrayList<SelectedFile> filesList = new ArrayList<>(pendingEditedFiles);
            pendingEditedFiles.clear();
            for (Uri uri : docsList) {
                if (uri == null) continue;
                String filePath = FileUtils.getPathFromUri(this, uri.toString());
                if (filePath != null) {
                    File file = new File(filePath);
                    filesList.add(new SelectedFile(file.getAbsolutePath(), uri));
                }
            }
            if (!filesList.isEmpty()) {
                openDoodleActivity(filesList);
            }
        }
    }

    /**
     * Header text comes from the newer field, with its "<<headerTimestamp>>" placeholder replaced
     * by the formatted time. Otherwise the plain header is used, or the header is hidden. A
     * non-empty content type fills and shows the content card, and its click listener is kept for
     * the show animation.
     */
    public final void bindContent(Content content) {
        if (!TextUtils.isEmpty(content.getHeaderTextNew())) {
            binding.tvHeaderText.setVisibility(View.VISIBLE);
            String formattedMessage = content.getHeaderTextNew();
            if (content.getHeaderTimestamp() != null) {
                String timestamp = DateUtils2.INSTANCE.formatTime(content.getHeaderTimestamp(), DateUtils2.TIME_FORMAT);
                if (timestamp != null) {
                    formattedMessage = formattedMessage.replace("<<headerTimestamp>>", timestamp);
                }
            }
            binding.tvHeaderText.setText(formattedMessage);
        } else if (!TextUtils.isEmpty(content.getHeaderText())) {
            binding.tvHeaderText.setVisibility(View.VISIBLE);
            binding.tvHeaderText.setText(content.getHeaderText());
        } else {
            binding.tvHeaderText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content.getType())) {
            binding.layoutContent.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(content.getNameText())) {
                ((TextView) binding.layoutContent.findViewById(R.id.tvNameText)).setText(content.getNameText());
            }

            if (!TextUtils.isEmpty(content.getTutorText())) {
                ((TextView) binding.layoutContent.findViewById(R.id.tvTutorText)).setText(content.getTutorText());
            }

            TextView tvTime = binding.layoutContent.findViewById(R.id.tvTime);
            if (content.getTimeStamp() != null) {
                String timestamp = DateUtils2.INSTANCE.formatTime(content.getTimeStamp(),
                        String.format(getString(R.string.comma_separated_full_date_time), DateUtils2.DATE_FORMAT, DateUtils2.TIME_FORMAT));
                tvTime.setText(timestamp);
            } else if (!TextUtils.isEmpty(content.getTimeText())) {
                tvTime.setText(content.getTimeText());
            }

            if (!TextUtils.isEmpty(content.getImageUrl())) {
                ImageView thumbnail = binding.layoutContent.findViewById(R.id.iv_thumbnail);
                Glide.with(binding.layoutContent.getContext())
                        .load(content.getImageUrl())
                        .into(thumbnail);
            }

            // Only video content shows the play overlay and turns on the scroll-driven hide and
            // show of the card.
            if (content.getType() != null && content.getType().equalsIgnoreCase("video")) {
                isVideoContent = true;
                binding.layoutContent.findViewById(R.id.iv_thumbnail_video).setVisibility(View.VISIBLE);
                binding.layoutContent.findViewById(R.id.iv_play).setVisibility(View.VISIBLE);
            }

            TextView tvVideoDuration = binding.layoutContent.findViewById(R.id.tv_video_duration);
            if (!TextUtils.isEmpty(content.getDuration())) {
                tvVideoDuration.setVisibility(View.VISIBLE);
                tvVideoDuration.setText(content.getDuration());
            } else {
                tvVideoDuration.setVisibility(View.GONE);
            }

            contentClickListener = view -> openContentDeeplink(content, view);
            binding.layoutContent.setOnClickListener(contentClickListener);
        }
    }

    /**
     * Opens the content's deeplink for the current user's type and does nothing when there is
     * none.
     */
    private void openContentDeeplink(Content content, View view) {
        if (content.getDeeplink() != null) {
            DeeplinkHandler.INSTANCE.openDeeplink(this, content.getDeeplink(), presenter.getCurrentUser().getType());
        }
    }

    private void openUserProfileFromHeader(View view) {
        openUserProfile();
    }

    private void openUserProfileFromToolbar(View view) {
        openUserProfile();
    }

    /**
     * Opens a profile only for a tutor looking at a non-tutor in a one-to-one chat, and only once
     * the participant's user id is known. The profile result comes back under request code 123
     * with a new image URL.
     */
    public final void openUserProfile() {
        if (presenter.getParticipant() != null && presenter.getParticipant().getUserId() != -1) {
            if (presenter.isTutor() && participantUserType != AppConstants.UserType2.TUTOR.getValue()) {
                if (!presenter.isGroupChat()) {
                    Intent intent = new Intent(this, UserProfileActivity.class);
                    intent.putExtra("EXTRA_USER_ID", String.valueOf(presenter.getParticipant().getUserId()));
                    startActivityForResult(intent, 123);
                }
            }
        }
    }

    /**
     * Stays -1 until onChatUsersLoaded runs. openUserProfile compares it with the tutor type.
     */
    public int participantUserType = -1;

    /**
     * Every user other than the current one overwrites the participant's id and type, so in a
     * group the last such user in the list wins.
     */
    @Override
    public void onChatUsersLoaded(List<ChatUser> usersList) {
        for (ChatUser user : usersList) {
            if (user.getId() != presenter.getUserId()) {
                if (presenter.getParticipant() != null) {
                    presenter.getParticipant().setUserId(user.getId());
                    participantUserType = user.getUserType();
                }
            }
        }
    }

    /**
     * Groups get a fixed group drawable. One-to-one chats load the participant's avatar with the
     * name as fallback. Nothing changes when no participant is set.
     */
    public final void updateHeaderAvatar() {
        DbParticipant participant = presenter.getParticipant();
        if (participant != null) {
            if (presenter.isGroupChat()) {
                Glide.with(this)
                        .load(R.drawable.shape_circle_group_chat_white_background)
                        .into(binding.ivProfile);
            } else {
                ImageLoader.loadAvatar(binding.ivProfile, participant.getImageUrl(), participant.getName());
            }
            binding.tvName.setText(participant.getName());
        }
    }

    public void onRecordClick() {
        if (canReply) {
            checkRecordPermission();
        }
    }

    /**
     * Handles results from the image editor (12345), the group info screen (1234) and the user
     * profile (123).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 12345:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<SelectedFile> selectedFilesList = data.getParcelableArrayListExtra("EDITED_IMAGE_PATHS");
                    boolean isAddAnotherRequest = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false);
                    // "Add more" reopens the photo picker under the same permission rule as
                    // checkPhotoPermission, and keeps the edited files so sendSelectedFiles puts
                    // them in front of the next pick.
                    if (isAddAnotherRequest) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            if (isPermissionGranted(Manifest.permission.CAMERA) && isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                openPhotoPicker();
                            } else {
                                requestPermissionsLegacy(1001, presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA));
                            }
                        } else {
                            openPhotoPicker();
                        }
                        ArrayList<Uri> tempUris = new ArrayList<>();
                        for (SelectedFile photoFile : selectedFilesList) {
                            tempUris.add(photoFile.getUri());
                        }
                        pendingEditedFiles = new ArrayList<>(selectedFilesList);

                    } else {
                        // Otherwise each edited file with a path is uploaded with the input text
                        // as caption. As with documents, the reply state is consumed by the first
                        // valid upload.
                        ArrayList<File> selectedFilesList2 = new ArrayList<>();
                        for (SelectedFile photoFile : selectedFilesList) {
                            if (photoFile.getFilePath() != null) {
                                selectedFilesList2.add(new File(photoFile.getFilePath()));
                            }
                        }
                        for (File file : selectedFilesList2) {
                            if (FileUtils.isValidSize(file)) {
                                presenter.uploadAttachment(file, 1234, String.valueOf(binding.layoutInput.etMessage.getText()).trim(), isReplying, parentMessageDetails);
                                clearPendingReply();
                            } else
                                showToast(getString(R.string.file_should_be_1kb_40mb));
                        }
                    }
                }
                break;
            case 1234:
                // Any result carrying the update flag reloads the conversation and marks it
                // updated, whatever the result code.
                if (data != null) {
                    if (data.hasExtra("EXT_TO_UPDATE_CONVERSTAION")) {
                        isConversationUpdated = true;
                        presenter.loadConversation(conversationId);
                    }
                }
                break;
            case 123:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("img_url")) {
                    presenter.getParticipant().setImageUrl(data.getStringExtra("img_url"));
                    updateHeaderAvatar();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Fills the shared preview strip with the replied message. The image icon appears only for
     * type 2, an attachment URL picks an icon by extension, and the title reads "you" for the
     * current user's own messages.
     */
    public final void showReplyPreview(MessageV2 item) {
        binding.layoutInput.llReplyPreview.setVisibility(View.VISIBLE);
        binding.layoutInput.ivCloseReply.setVisibility(View.VISIBLE);
        binding.layoutInput.ivReplyImage.setVisibility(ViewUtils.visibleIf(item.getMessageType() == 2));
        if (ViewUtils.isNotBlank(item.getMessageAttachmentUrl())) {
            String attachmentName = presenter.getFileExtension(item.getMessageAttachmentUrl());
            binding.layoutInput.ivReplyImage.setImageResource(FileUtils.getFileIconRes(attachmentName));
        }

        String tempUserName = item.getUserId() == presenter.getUserId() ? getString(R.string.reply_you) : item.getUserName();
        binding.layoutInput.tvReplyTitle.setText(tempUserName);
        binding.layoutInput.tvReplyDescription.setText(item.getMessageText());
    }

    /**
     * Disposes the socket subscriptions, drops all delayed handler posts (typing clear, banners,
     * refresh), releases any active recorder, detaches the presenter, unregisters the network
     * receiver and clears the application's active conversation marker.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null && !compositeDisposable.isDisposed())
            compositeDisposable.dispose();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (presenter != null) {
            presenter.onDetach();
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        ValmeraApplication.activeConversationId = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 0 is the newest message in the reversed list. The jump-down button is hidden
     * because the user is now at the bottom.
     */
    public void scrollToLatest() {
        if (binding.rvMessages != null && binding.rvMessages.getLayoutManager() != null)
            binding.rvMessages.getLayoutManager().scrollToPosition(0);
        binding.fabScrollDown.setVisibility(View.GONE);
    }

    /**
     * Clears the application-wide marker of the conversation on screen while the activity is in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        ValmeraApplication.activeConversationId = null;
    }

    /**
     * Publishes the open conversation id, then gets the shared repository and connects it with the
     * auth token on every resume. Anything that emits on the socket relies on this having run.
     */
    @Override
    public void onResume() {
        super.onResume();
        ValmeraApplication.activeConversationId = conversationId;
        presenter.getConversation();
        messageRepository = ((ValmeraApplication) getApplication()).getMessageRepository();
        messageRepository.connect(presenter.getAuthToken(), presenter.isTrialClass());
    }

    /**
     * The whole input text must match Patterns.WEB_URL, because matches() is used instead of
     * find(). For example, "see example.com" has no preview, while "example.com" alone does.
     * Previews already in the shared cache are shown without fetching.
     */
    public final void resolveLink(String url) {
        URLSpan span = new URLSpan(url);
        String detectedUrl = Patterns.WEB_URL.matcher(span.getURL()).matches() ? span.getURL() : null;
        if (detectedUrl != null) {
            if (Presenter.getInstance().get(detectedUrl) == null) {
                fetchLinkPreview(detectedUrl);
            } else {
                showLinkPreviewFromWorker(Presenter.getInstance().get(detectedUrl));
            }
        }
    }

    /**
     * Caches the loaded preview by URL before showing it, so later keystrokes with the same text
     * reuse it. Failures are ignored and leave the strip unchanged.
     */
    public final void fetchLinkPreview(String detectedUrl) {
        linkPreviewLoader.fetchPreview(new LinkPreviewCallback() {
            @Override
            public void onPreviewLoaded(LinkPreview linkData, boolean isLinkPreviewAvailable) {
                Presenter.getInstance().put(detectedUrl, linkData);
                showLinkPreviewFromWorker(Presenter.getInstance().get(detectedUrl));
            }

            @Override
            public void onPreviewFailed() {

            }
        }, detectedUrl);
    }

    /**
     * Skipped once a reply has started, and for previews without a title. The first image becomes
     * linkPreviewImageUrl; without images a default icon is set.
     */
    private void showLinkPreview(LinkPreview linkData) {
        if (!isReplying) {
            if (ViewUtils.isNotBlank(linkData.getTitle())) {
                isLinkPreviewShown = true;
                binding.layoutInput.llReplyPreview.setVisibility(View.VISIBLE);
                binding.layoutInput.ivCloseReply.setVisibility(View.VISIBLE);
                if (linkData.getImageUrls().size() > 0) {
                    linkPreviewImageUrl = (String) linkData.getImageUrls().get(0);
                    binding.layoutInput.ivReplyImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(binding.layoutInput.ivReplyImage, (String) linkData.getImageUrls().get(0), null);
                } else
                    binding.layoutInput.ivReplyImage.setImageResource(R.drawable.ic_default_meta_image);

                binding.layoutInput.tvReplyTitle.setText(linkData.getTitle());
                binding.layoutInput.tvReplyDescription.setText(linkData.getDescription());
            }
        }
    }

    /**
     * Preview callbacks can arrive off the main thread, so the views are updated through
     * runOnUiThread.
     */
    public final void showLinkPreviewFromWorker(LinkPreview linkData) {
        runOnUiThread(() -> {
            showLinkPreview(linkData);
        });
    }

    /**
     * Only hides the strip's views. The reply and link-preview flags are left for
     * clearPendingReply to reset.
     */
    public final void hideReplyPreview() {
        binding.layoutInput.llReplyPreview.setVisibility(View.GONE);
        binding.layoutInput.ivCloseReply.setVisibility(View.GONE);
        binding.layoutInput.ivReplyImage.setVisibility(View.GONE);
    }

    /**
     * Drops both the link preview and any reply target, then hides the strip, so the next send or
     * upload goes out with neither.
     */
    public void clearPendingReply() {
        if (isLinkPreviewShown) {
            isLinkPreviewShown = false;
        }
        if (isReplying) {
            parentMessageDetails = null;
            isReplying = false;
        }
        hideReplyPreview();
    }

    /**
     * On failure a snackbar shows the error and the download button comes back. On success the
     * button is hidden and the saved file is opened.
     */
    public final void downloadAttachment(String url) {
        System.out.println("ChatWindowActivity.downloadAttachmentFromUrl");
        presenter.downloadAttachment(url, new FileDownloadCallback() {
            @Override
            public void onError(String errorMessage) {
                showSnackbar("Error downloading file !!\n" + errorMessage);
                binding.ivDownload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String path) {
                binding.ivDownload.setVisibility(View.GONE);
                File f = new File(path);
                FileUtils.openFile(ChatWindowActivity.this, f);
            }
        });
    }

    /**
     * Adds or removes the message in both selection lists together and leaves selection mode when
     * the last one is removed. The adapter gets the updated id list so highlights follow.
     */
    public final void toggleMessageSelectionAt(int position) {
        MessageV2 message = adapter.getMessageAt(position);
        Log.d(TAG, String.valueOf(message.getMessageId()));
        if (selectedMessageIds.contains(message.getMessageId())) {
            selectedMessageIds.remove(message.getMessageId());
            selectedMessages.remove(message);
            if (selectedMessageIds.isEmpty())
                isSelectionMode = false;
        } else {
            selectedMessageIds.add(message.getMessageId());
            selectedMessages.add(message);
        }
        adapter.setSelectedIds(selectedMessageIds);
    }
}
