/*
 * Shows a chat home screen with three conversation lists: a vertical, paged main list and two
 * horizontal strips. Each list has its own ConversationAdapter and is filled by callbacks from the
 * injected presenter. onCreateView attaches the presenter, setupViews builds the lists, search box
 * and socket subscription, and onResume reloads the strips and connects the socket. Socket events
 * come through the application's event stream and update the adapters on the main thread: added,
 * changed and deleted conversations, typing, online status and new messages. Debounced search
 * text, pull-to-refresh, tutor switching and chat-window results all reuse the same presenter
 * reload calls.
 */
package co.valmera.app.ui.tutor.home.chatslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.BottomSheetOption;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListItemModel;
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import analytics.Analytics;
import io.reactivex.schedulers.Schedulers;
import d9.BaseFragment;
import base.ChatTabsHost;
import jc.ViewUtils;
import co.valmera.app.databinding.FragmentChatsListBinding;
import socket.SocketHelper;
import utils.AppConstants;
import mj.CollectionUtils;
import mj.DeeplinkHandler;
import utils.ImageLoader;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import conversations.ChatItemLayouts;
import conversations.ConversationAdapter;
import io.reactivex.functions.Consumer;
import events.GroupCreatedEvent;
import mvp.BasePresenter;
import mvp.ChatsListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Passed as the listener to all three adapters and attached to the presenter as its view. onAttach
 * requires the host activity to implement ChatTabListener.
 */
public class ChatsListFragment extends BaseFragment implements ChatsListView, ConversationAdapter.ConversationListener {
    private static final String TAG = ChatsListFragment.class.getSimpleName();
    private Handler handler;
    /**
     * Defaults to true, but onAttach overwrites it whenever arguments exist, using false when the
     * key is absent. A fragment from newInstance(message) has arguments without that key, so it
     * ends up false.
     */
    private boolean shouldPerformApiWork = true;
    private FragmentChatsListBinding binding;
    private BottomSheetDialog bottomSheet;
    private HelpVideoData chatHelpVideo = null;
    private ArrayList<BottomSheetOption> bottomSheetOptions;
    private CompositeDisposable disposables = null;
    private PublishSubject<String> searchSubject = null;
    private SocketHelper socketHelper;
    /**
     * Stays 1 unless the arguments carry a type. With 2, tutors see different empty-state texts
     * and setupHelpVideo returns at once. initDependencies hands the value to the presenter.
     */
    private int conversationType = 1;

    @Inject
    BasePresenter<ChatsListView> presenter;

    private ChatTabListener chatTabListener;
    private ConversationAdapter tutorsAdapter;
    private ConversationAdapter groupsAdapter;
    private ConversationAdapter conversationAdapter;
    private String selectedConversationId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Clears a typing indicator once no newer typing event has come in. Although it extends
     * TimerTask, it is only posted to mainHandler as a Runnable, so run executes on the main
     * thread and may touch the adapter.
     */
    private class TypingTimerTask extends TimerTask {
        private TypingSocketEvent pendingEvent;

        public void setPendingEvent(TypingSocketEvent pendingEvent) {
            this.pendingEvent = pendingEvent;
        }

        @Override
        public void run() {
            conversationAdapter.setTyping(pendingEvent, false);
        }
    }

    /**
     * A single shared instance, so handleTypingEvent can cancel the pending timeout with
     * removeCallbacks before posting it again.
     */
    private TypingTimerTask typingTask = new TypingTimerTask();

    /**
     * The message is stored under param_message. onAttach finds no TO_PERFORM_API_WORK key in
     * these arguments, so this fragment starts with shouldPerformApiWork false.
     */
    public static ChatsListFragment newInstance(DbMessage message) {
        Bundle args = new Bundle();
        args.putParcelable("param_message", message);
        ChatsListFragment fragment = new ChatsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the API flag, so onAttach leaves conversationType at 1 for fragments built here.
     */
    public static ChatsListFragment newInstanceWithApi(boolean shouldCallApi) {
        Bundle args = new Bundle();
        ChatsListFragment fragment = new ChatsListFragment();
        args.putBoolean("TO_PERFORM_API_WORK", shouldCallApi);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the bundle created by newInstanceWithApi, so the null check always passes. The type
     * is added under the same key string that onAttach reads.
     */
    public static ChatsListFragment newInstanceWithType(boolean shouldCallApi, int conversationType) {
        ChatsListFragment fragment = newInstanceWithApi(shouldCallApi);
        if (fragment.getArguments() != null) {
            fragment.getArguments().putInt("EXTRA_COVERSATION_TYPE", conversationType);
        }
        return fragment;
    }

    public void reset() {
    }

    /**
     * Reloads all three lists with an empty query, but only when the search box holds text. The
     * box's own text is left as it is.
     */
    public void resetSearch() {
        if (presenter != null && binding.searchView != null && ViewUtils.isNotEmpty(binding.searchView.getQuery().toString())) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroupConversations(true);
            presenter.fetchTutorConversations(true);
        }
    }

    /**
     * Both branches show the stored tutor name, but the image is loaded only when a name is
     * stored. The selector's click opens the popup with the tutor list just received.
     */
    @Override
    public void onTutorsLoaded(List<TutorListItemModel> tutors) {
        if (presenter.getDataManager().getSelectedTutorName() != null) {
            binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());
            ImageLoader.loadImage(binding.ivTutor, presenter.getDataManager().getSelectedTutorImageUrl());
        } else {
            binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());
        }
        binding.llTutorSelector.setVisibility(View.VISIBLE);
        binding.llSelectTutor.setOnClickListener(view -> showTutorPopup(tutors, view));
    }

    /**
     * Fills the strip shown in rvTutors and clears the tutor-loading flag that the rvTutors scroll
     * listener checks before asking for the next page. A pull-to-refresh result replaces the
     * strip, other pages are appended, and llTutors hides when the adapter ends up empty.
     */
    @Override
    public void onGroupsLoaded(boolean pullToRefresh, ArrayList<Conversation> conversations, String title) {
        presenter.setTutorConversationsLoading(false);
        if (pullToRefresh) {
            tutorsAdapter.clear();
        }
        if (!TextUtils.isEmpty(title)) {
            binding.tvTutorsTitle.setText(title);
        }
        tutorsAdapter.addConversations(conversations);
        if (tutorsAdapter.getItemCount() == 0) {
            binding.llTutors.setVisibility(View.GONE);
        } else {
            binding.llTutors.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the rvGroups strip and clears the group-loading flag that its scroll listener checks.
     * It then replaces or appends the page, and llGroups hides when no item is left.
     */
    @Override
    public void onConversationsLoaded(boolean pullToRefresh, ArrayList<Conversation> conversations, String title) {
        presenter.setGroupConversationsLoading(false);
        if (pullToRefresh) {
            groupsAdapter.clear();
        }
        groupsAdapter.addConversations(conversations);

        if (!TextUtils.isEmpty(title)) {
            binding.tvGroupsTitle.setText(title);
        }
        if (groupsAdapter.getItemCount() == 0) {
            binding.llGroups.setVisibility(View.GONE);
        } else {
            binding.llGroups.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles one page of the main list. response must be non-null because it is read before any
     * check. A first page (pullToRefresh true) replaces the rows, later pages append, and a
     * non-empty errorString is shown as the conversations title.
     */
    @Override
    public void onConversationsPageLoaded(boolean pullToRefresh, ConversationModelV2.ConversationResponse response, String errorString) {
        presenter.setConversationsLoading(false);
        if (pullToRefresh) {
            conversationAdapter.clear();
        }
        if (response.getConversationList() != null) {
            conversationAdapter.addConversations(response.getConversationList());
        }
        if (!TextUtils.isEmpty(errorString)) {
            binding.tvConversationsTitle.setText(errorString);
        }

        // The student-groups link appears only when the response carries a titled entry, and a tap
        // opens its deeplink only if one is set. A later response without the entry leaves the
        // view as it was.
        if (response.getStudentGroups() != null && !TextUtils.isEmpty(response.getStudentGroups().getTitle())) {
            final ConversationModelV2.ConversationResponse finalResponse = response;
            binding.tvStudentGroups.setVisibility(View.VISIBLE);
            binding.tvStudentGroups.setText(response.getStudentGroups().getTitle());
            binding.tvStudentGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finalResponse.getStudentGroups().getDeeplink() != null) {
                        DeeplinkHandler.openDeeplink(requireContext(), finalResponse.getStudentGroups().getDeeplink(), null);
                    }
                }
            });
        }

        // Runs after the append, so the empty view follows the combined list rather than this page
        // alone.
        if (conversationAdapter.getItemCount() <= 0) {
            setEmptyViewVisible(true);
        } else {
            setEmptyViewVisible(false);
        }
    }

    public void setEmptyViewVisible(boolean visible) {
        if (visible)
            binding.llEmptyView.setVisibility(View.VISIBLE);
        else
            binding.llEmptyView.setVisibility(View.GONE);
    }

    /**
     * Stores the opened id in selectedConversationId. handleConversationEvent passes that id to
     * the adapter with every added conversation until onResume clears it.
     */
    @Override
    public void openConversation(Conversation conversation) {
        selectedConversationId = conversation.getConversationId();
        Intent intent = new Intent(getBaseActivity(), ChatWindowActivity.class);
        intent.putExtra("Conversation_Parcel", conversation);
        // isOnline is an int flag, and only the value 1 counts as online.
        intent.putExtra("PARAM_IS_ONLINE", conversation.isOnline() == 1);
        DbParticipant participant = new DbParticipant();
        participant.setImageUrl(conversation.getConversationImage());
        participant.setName(conversation.getConversationName());
        intent.putExtra("Participant_Parcel", participant);
        intent.putExtra("PARAM_CONVERSATION_ID", conversation.getConversationId());
        // onActivityResult matches 6022 to refresh this one conversation or the whole list when
        // the chat window returns.
        startActivityForResult(intent, 6022);
    }

    /**
     * Shows the fab whenever a non-empty option list arrives. The options are copied and the sheet
     * built only for the first such list, so later lists do not change the sheet's contents.
     */
    @Override
    public void onBottomSheetOptionsLoaded(ArrayList<BottomSheetOption> options) {
        if (options != null && options.size() > 0) {
            binding.fabCreateChat.show();
            if (bottomSheetOptions == null) {
                bottomSheetOptions = new ArrayList<>(options);
                setupBottomSheet();
            }
        } else {
            binding.fabCreateChat.hide();
        }
    }

    /**
     * Only request 1 is handled; if it is denied, a toast is shown and nothing else changes.
     */
    @Override
    public void onPermissionResult(int request, boolean granted) {
        if (request == 1) {
            if (!granted) showToast(getString(R.string.camera_storage_permission_required_for_chat));
        }
    }

    /**
     * Builds the lists and their wiring once the view exists. disposables must already exist
     * because the socket subscription is added to it here; initDependencies creates it in
     * onCreateView.
     */
    @Override
    public void setupViews(View mView) {
        // Guests get a sign-up prompt and no lists. This returns before any adapter, search box or
        // socket subscription is set up, and onResume also returns early for guests, so it never
        // reaches the null adapters.
        if (presenter.isGuestUser()) {
            mView.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
            mView.findViewById(R.id.llMessagesHeader).setVisibility(View.GONE);
            mView.findViewById(R.id.tvEmptyTitle).setVisibility(View.GONE);
            mView.findViewById(R.id.bt_signup).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.iv_nochat_common).setVisibility(View.GONE);
            mView.findViewById(R.id.iv_nochat_guest).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.bt_signup).setOnClickListener(view -> onSignupClick(view));
            binding.llChatHeader.setVisibility(View.GONE);
            binding.swipeRefreshLayout.setEnabled(false);

            return;
        }
        if (!presenter.isTutor()) {
            mView.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
        } else {
            // Tutors fetch the tutor picker only when selection is allowed and neither a tutor id
            // nor a tutor list id is stored yet.
            if (presenter.canSelectTutor() && ViewUtils.isNullOrEmpty(presenter.getDataManager().getSelectedTutorId()) && ViewUtils.isNullOrEmpty(presenter.getDataManager().getSelectedTutorListId())) {
                presenter.fetchTutors();
            }
            // For tutors with type 2, the empty-state title and subtitle are replaced with the
            // study-group texts.
            if (conversationType == 2) {
                ((TextView) mView.findViewById(R.id.tvEmptyTitle)).setText(R.string.no_student_group_yet);
                ((TextView) mView.findViewById(R.id.tv_sub_title)).setText(R.string.students_will_be_able_to_create_study_group);
            }
        }

        setupGroupList();
        setupTutorList();
        // Setup RV.
        binding.rvConversations.setHasFixedSize(true);
        binding.rvConversations.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Creates the main vertical list. Both horizontal strips already exist at this point, so
        // the online-status and delete handlers find groupsAdapter set.
        conversationAdapter = new ConversationAdapter(requireActivity(), new ArrayList<>(), this, new ChatItemLayouts.Vertical());
        binding.rvConversations.setAdapter(conversationAdapter);

        binding.rvConversations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks for the next page when the last row becomes visible: with 20 rows, last
                // visible position 19 gives 19 + 1 == 20, which fires. The loading flag, cleared
                // in onConversationsPageLoaded, blocks repeat calls while a page is in flight.
                // Passing the current search text keeps paging inside the same query.
                if (recyclerView.getLayoutManager() != null && ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition() + 1 == binding.rvConversations.getAdapter().getItemCount()
                        && !presenter.isConversationsLoading()
                        && presenter.hasMoreConversations()) {
                    presenter.fetchConversations(false, binding.searchView.getQuery().toString());
                }
            }
        });

        // A pull puts the layout into its refreshing state. That makes isRefreshAllowed false,
        // which is the state refreshList needs before it reloads.
        binding.swipeRefreshLayout.setOnRefreshListener(this::refreshList);

        setupSearch();

        setupHelpVideo();

        // Socket events are delivered on the main thread and routed by type. The checks are
        // separate ifs, not else-ifs, so an event matching several types is handled by each
        // branch. The subscription lives in disposables until onDestroy or a new initDependencies
        // disposes it.
        disposables.add(((ValmeraApplication) requireActivity().getApplicationContext()).getSocketEvents()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseSocketEvent>() {
                    @Override
                    public void accept(BaseSocketEvent socketEvent) throws Exception {
                        if (socketEvent instanceof ConversationSocketEvent) {
                            ConversationSocketEvent conversationEvent = (ConversationSocketEvent) socketEvent;
                            handleConversationEvent(conversationEvent);
                        }
                        if(socketEvent instanceof TypingSocketEvent) {
                            TypingSocketEvent typingEvent = (TypingSocketEvent) socketEvent;
                            handleTypingEvent(typingEvent);
                        }
                        if(socketEvent instanceof OnlineOfflineSocketEvent){
                            OnlineOfflineSocketEvent onlineOfflineSocketEvent = (OnlineOfflineSocketEvent) socketEvent;
                            handleOnlineEvent(onlineOfflineSocketEvent);
                        }
                        if (socketEvent instanceof GroupCreatedEvent) {
                            final GroupCreatedEvent groupCreatedEvent = (GroupCreatedEvent) socketEvent;
                            // A new group shows a toast and opens the chat window on its id. After
                            // one second refreshList is tried, and it reloads only if the refresh
                            // spinner is showing at that moment.
                            mainHandler.postDelayed(()-> refreshList(), 1000);
                            showToast(getString(R.string.group_created_successfully));
                            startActivity(new Intent(requireActivity(), ChatWindowActivity.class)
                                    .putExtra("PARAM_CONVERSATION_ID", groupCreatedEvent.getConversationId())
                            );
                        }
                        if(socketEvent instanceof MessageSocketEvent) {
                            MessageSocketEvent messageSocketEvent = (MessageSocketEvent) socketEvent;
                            handleMessageEvent(messageSocketEvent);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only logged. An RxJava error ends the subscription, so after
                        // one this fragment receives no further socket events.
                        Log.d(TAG, String.valueOf(throwable.getMessage()));
                    }
                }));

        handler = new Handler();
        // && binds tighter than ||, so this reads shouldPerformApiWork || (isVisible() &&
        // !isDataLoaded()). refreshConversations itself fetches only when nothing has been loaded
        // yet.
        if (shouldPerformApiWork || isVisible() && !isDataLoaded()) {
            refreshConversations();
        }
        setupCloseButton();
    }

    /**
     * Events already arrive on the main thread; posting moves the adapter update to a later
     * message of the main looper.
     */
    private void handleMessageEvent(final MessageSocketEvent messageSocketEvent){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                conversationAdapter.onMessageReceived(messageSocketEvent);
            }
        });
    }

    /**
     * Online status is applied to the rvGroups strip and the main list; the rvTutors strip is not
     * updated.
     */
    private void handleOnlineEvent(final OnlineOfflineSocketEvent socketEvent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run(){
                groupsAdapter.updateOnlineStatus(socketEvent);
                conversationAdapter.updateOnlineStatus(socketEvent);
            }
        });

    }

    /**
     * Reacts to three types, compared case-insensitively: add, permissions and delete; other types
     * are ignored. add and permissions need a conversation in the event, while delete needs only
     * the id.
     */
    private void handleConversationEvent(final ConversationSocketEvent conversationEvent) {
        if(!TextUtils.isEmpty(conversationEvent.getType()) && conversationEvent.getType().equalsIgnoreCase("add")) {
            if (conversationEvent.getConversation() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() { //handling new conversation
                        // If the last message was sent by the current user, the unread count is
                        // set to 0 before the add. The event is then acknowledged with a receive
                        // status for its last message id, and the empty view is recomputed.
                        if (conversationEvent.getConversation().getLastMessageDetails().getLastMessageCreatedBy() == presenter.getDataManager().getUserId())
                            conversationEvent.getConversation().setUnreadMessageCount(0);
                        conversationAdapter.addConversation(conversationEvent.getConversation(), selectedConversationId);
                        socketHelper.sendMessageStatus(conversationEvent.getConversation().getConversationId(), conversationEvent.getConversation().getLastMessageDetails().getLastMessageId(), "receive");
                        if (conversationAdapter != null) {
                            setEmptyViewVisible(conversationAdapter.getItemCount() <= 0);
                        }
                    }
                });
            }
        }

        // Replaces the matching conversation in the main list only, then recomputes the empty view
        // from the main adapter's count.
        if(!TextUtils.isEmpty(conversationEvent.getType()) && conversationEvent.getType().equalsIgnoreCase("permissions")) {
            //handling update in permissions
            if (conversationEvent.getConversation() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationAdapter.updateConversation(conversationEvent.getConversation());
                        if(conversationAdapter.getItemCount() <= 0){
                            setEmptyViewVisible(true);
                        } else {
                            setEmptyViewVisible(false);
                        }
                    }
                });

            }
        }

        // Removes the id from the rvGroups strip and from the main list.
        if(!TextUtils.isEmpty(conversationEvent.getType()) && conversationEvent.getType().equalsIgnoreCase("delete")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() { //handling removal of conversation
                    groupsAdapter.removeConversation(conversationEvent.getConversationId());
                    conversationAdapter.removeConversation(conversationEvent.getConversationId());
                }
            });
        }
    }

    /**
     * Shows the indicator at once and restarts a 3000 ms timeout. typingTask is shared, so a
     * second event within 3 seconds, from any conversation, cancels the first timeout and replaces
     * its pending event. Only the latest event is cleared when the timeout runs.
     */
    private void handleTypingEvent(TypingSocketEvent socketEvent) {
        mainHandler.post(() -> showTyping(socketEvent));
        //cancel old timeout
        mainHandler.removeCallbacks(typingTask);
        typingTask.setPendingEvent(socketEvent);
        mainHandler.postDelayed(typingTask, 3000);
    }

    private void showTyping(TypingSocketEvent sEvent) {
        conversationAdapter.setTyping(sEvent, true);
    }

    /**
     * The raw List is passed on as is to showTutorMenu, which reads its entries as
     * TutorListItemModel.
     */
    private void showTutorPopup(List tutors, View v) {
        showTutorMenu(tutors, v);
    }

    /**
     * Runs before any view exists, so initDependencies and setupViews see the final
     * shouldPerformApiWork and conversationType. A host that does not implement ChatTabListener
     * fails here with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        socketHelper = ((ValmeraApplication) context.getApplicationContext()).getSocketHelper();
        if (context instanceof ChatTabListener) {
            chatTabListener = (ChatTabListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        // conversationType falls back to 1 when only the API flag was set, as with
        // newInstanceWithApi.
        if (getArguments() != null) {
            shouldPerformApiWork = getArguments().getBoolean("TO_PERFORM_API_WORK", false);
            conversationType = getArguments().getInt("EXTRA_COVERSATION_TYPE", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentChatsListBinding.inflate(inflater, container, false);
        initDependencies(binding.getRoot());
        return binding.getRoot();
    }

    /**
     * Injects the presenter and attaches this fragment as its view before anything asks for data,
     * then passes on the conversationType read in onAttach.
     */
    private void initDependencies(View mView) {
        getAppComponent().inject(this);
        presenter.attachView(this);
        presenter.setConversationType(conversationType);
        // When onCreateView runs again on the same fragment, the old composite is disposed first.
        // That ends the previous search pipeline and socket subscription before new ones are
        // created.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        searchSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        // Text changes are debounced by 750 ms. Typing a, b and c within that window gives one
        // fetch for abc, made 750 ms after the last change.
        disposables.add(searchSubject
                .debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchSearchResults, Throwable::printStackTrace));
    }

    private void setupCloseButton() {
        binding.ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseSearch();
            }
        });
    }

    /**
     * Acts only when the search view is iconified: it hides the title row and expands the search
     * field. When the field is already expanded, nothing happens.
     */
    public void collapseSearch() {
        if (binding.searchView.isIconified()) {
            binding.llTitle.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    /**
     * Disposes both the search pipeline and the socket subscription, then detaches the presenter.
     */
    @Override
    public void onDestroy() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    /**
     * Guests skip all of this. On every resume, selectedConversationId is cleared, both strips
     * reload their first page (the main list does not), and the socket connects when chat is
     * enabled or the user is a tutor.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (presenter.isGuestUser()) return;

        // Search from the host is bound again only after the first load, and only while the chats
        // tab is the selected one.
        if (isDataLoaded() && chatTabListener.isChatTabSelected()) {
            attachTabListener();
        }
        selectedConversationId = null;
        presenter.fetchGroupConversations(true);
        presenter.fetchTutorConversations(true);

        if (presenter.getDataManager().getChatEnabledFlag() == AppConstants.FlagValue.YES.getValue() || presenter.isTutor()) {
            socketHelper = ((ValmeraApplication) requireActivity().getApplication()).getSocketHelper();
            socketHelper.connect(presenter.getToken(), presenter.getSocketParams());
        }
    }

    /**
     * Returns false while the swipe layout shows its spinner, which is the state refreshList
     * requires to reload.
     */
    @Override
    public boolean isRefreshAllowed() {
        return binding.swipeRefreshLayout != null && !binding.swipeRefreshLayout.isRefreshing();
    }

    /**
     * Loads all three lists only the first time and then marks the data as loaded. Later calls do
     * nothing except set the flag again.
     */
    @Override
    public void refreshConversations() {
        if (presenter == null) return;
        if (!isDataLoaded()) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroupConversations(true);
            presenter.fetchTutorConversations(true);
        }
        setDataLoaded(true);
    }

    @Override
    public void onRefreshComplete() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * An empty subtitle is ignored, keeping the previous text and visibility.
     */
    @Override
    public void onSubtitleUpdated(String subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            if (binding.tvSubtitle.getVisibility() == View.GONE) {
                binding.tvSubtitle.setVisibility(View.VISIBLE);
            }
            binding.tvSubtitle.setText(subtitle);
        }
    }

    /**
     * Ignored before setupViews creates the main adapter and for a null conversation. Only the
     * main list is updated.
     */
    @Override
    public void onConversationUpdated(Conversation conversation) {
        if (conversationAdapter != null && conversation != null)
            conversationAdapter.updateConversation(conversation);
    }

    /**
     * The strip shown in rvTutors, paged at its end like the main list. The guard is the
     * tutor-loading flag, which onGroupsLoaded clears.
     */
    private void setupTutorList() {
        tutorsAdapter = new ConversationAdapter(requireContext(), new ArrayList<>(0), this, new ChatItemLayouts.Horizontal());
        binding.rvTutors.setAdapter(tutorsAdapter);

        binding.rvTutors.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.rvTutors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null && ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition() + 1 == binding.rvTutors.getAdapter().getItemCount()
                        && !presenter.isTutorConversationsLoading()
                        && presenter.hasMoreTutorConversations()) {
                    presenter.fetchTutorConversations(false);
                }
            }
        });
    }

    /**
     * The strip shown in rvGroups. The loading flag its scroll listener checks is cleared in
     * onConversationsLoaded.
     */
    private void setupGroupList() {
        groupsAdapter = new ConversationAdapter(requireContext(), new ArrayList<>(0), this, new ChatItemLayouts.Horizontal());
        binding.rvGroups.setAdapter(groupsAdapter);

        binding.rvGroups.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.rvGroups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null && ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition() + 1 == binding.rvGroups.getAdapter().getItemCount()
                        && !presenter.isGroupConversationsLoading()
                        && presenter.hasMoreGroupConversations()) {
                    presenter.fetchGroupConversations(false);
                }
            }
        });
    }

    /**
     * Paints the search plate white. Tapping the icon widens the field to full width and hides the
     * title, and onSearchClosed shows the title again.
     */
    private void setupSearch() {
        binding.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        binding.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.searchView.setMaxWidth(Integer.MAX_VALUE);
                binding.llTitle.setVisibility(View.GONE);
            }
        });
        binding.searchView.setOnCloseListener(this::onSearchClosed);
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change, including clearing the box, goes through the debounced
                // subject. An empty string reloads the first page without a filter.
                searchSubject.onNext(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; results come
                // only from the text-change path.
                return false;
            }
        });
    }

    /**
     * Built once: later calls see a non-null sheet and do nothing, so the options adapter keeps
     * the first list. The fab's click listener is set here, so the fab has no action until options
     * have arrived.
     */
    private void setupBottomSheet() {
        if (bottomSheet == null) {
            bottomSheet = new BottomSheetDialog(requireActivity());
            View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.layout_bottom_sheet_options, null, false);
            RecyclerView rvOptions = dialogView.findViewById(R.id.rvBottomSheetOptions);
            rvOptions.setLayoutManager(new LinearLayoutManager(requireContext()));
            rvOptions.setAdapter(new BottomSheetOptionsAdapter(bottomSheetOptions, new BottomSheetOptionsAdapter.OnOptionSelectedListener() {
                @Override
                public void onDeeplinkSelected(DeeplinkModel deepLink) {
                    if (deepLink != null) {
                        DeeplinkHandler.openDeeplink(requireContext(), deepLink, null);
                        bottomSheet.dismiss();
                    }
                }
            }));
            ((TextView) dialogView.findViewById(R.id.tvCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismiss();
                }
            });

            bottomSheet.setContentView(dialogView);

            binding.fabCreateChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An analytics failure is logged and swallowed, so the sheet still opens.
                    try {
                        trackEvent("chat_plus_icon_click");
                    } catch (Exception e) {
                        CollectionUtils.logException(e);
                    }
                    bottomSheet.show();
                }
            });
        }
    }

    /**
     * Returns at once for type 2. Otherwise it takes the first non-null video whose type equals
     * the chat help-video type, and shows its button only to tutors.
     */
    private void setupHelpVideo() {
        if (conversationType == 2) return;
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData video : presenter.getHelpVideos()) {
                if (video != null && video.getType().equals(AppConstants.HelpVideoType.CHAT.getValue())) {
                    chatHelpVideo = video;
                    break;
                }
            }
            if (chatHelpVideo != null && presenter.isTutor()) {
                binding.layoutHelpVideos.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelpVideos.tvButtonText.setText(chatHelpVideo.getButtonText());
            } else {
                binding.layoutHelpVideos.getRoot().setVisibility(View.GONE);
            }
            binding.layoutHelpVideos.getRoot().setOnClickListener(view -> openHelpVideo(view));
        }
    }

    /**
     * Always reloads the first page (pullToRefresh true), so search results replace the list
     * instead of being appended.
     */
    private void fetchSearchResults(String query) throws Exception {
        presenter.fetchConversations(true, query);
    }

    /**
     * Returning false lets the SearchView run its default close behaviour after the title row is
     * restored.
     */
    private boolean onSearchClosed() {
        binding.llTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Adds one menu item per tutor, labelled with the name. Each listener captures its own tutor,
     * so two tutors with the same name still select different entries.
     */
    public void showTutorMenu(List<TutorListItemModel> tutors, View anchorView) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        for (TutorListItemModel tutor : tutors) {
            popup.getMenu().add(tutor.getName()).setOnMenuItemClickListener(menuItem -> onTutorSelected(tutor, menuItem));
        }
        popup.show();//showing popup menu
    }

    /**
     * Stores the choice in the data manager before anything reloads, so the fetches and socket
     * reconnect that follow run with the new selection stored. showRefreshing comes first because
     * refreshList reloads only while the spinner is showing.
     */
    private boolean onTutorSelected(TutorListItemModel tutor, MenuItem menuItem) {
        showRefreshing();
        presenter.getDataManager().setSelectedTutorId(tutor.getTutorId());
        presenter.getDataManager().setSelectedTutorListId(tutor.getId());
        presenter.getDataManager().setSelectedTutorImageUrl(tutor.getImageUrl());
        presenter.getDataManager().setSelectedTutorName(tutor.getName());
        refreshList();
        binding.tvTutorName.setText(tutor.getName());
        ImageLoader.loadImage(binding.ivTutor, tutor.getImageUrl());
        // Reconnects the socket with a token and parameters read from the presenter after the
        // switch.
        socketHelper.disconnect();
        socketHelper.connect(presenter.getToken(), presenter.getSocketParams());
        return true;
    }

    /**
     * Reloads only when data has been loaded once and isRefreshAllowed is false, meaning the swipe
     * spinner is showing or the layout is missing. A pull or onTutorSelected meets this condition;
     * otherwise the call does nothing. On a reload the search view is also iconified.
     */
    private void refreshList() {
        if (isDataLoaded() && !isRefreshAllowed()) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroupConversations(true);
            presenter.fetchTutorConversations(true);
            if (binding.searchView != null) {
                binding.searchView.setIconified(true);
            }
        }
    }

    /**
     * Every event carries screen_name chat, and tutors add their tutor id.
     */
    private void trackEvent(String name) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("screen_name", "chat");
        if (presenter.isTutor()) {
            data.put("tutor_id", presenter.getDataManager().getTutorId());
        }
        Analytics.INSTANCE.logEvent(name, data, requireContext());
    }

    /**
     * The host's search box feeds the same debounced subject, but only while the host's current
     * title equals the chats tab string.
     */
    private void onTabTitleChanged(String currentTitle, String query) {
        if (currentTitle.equals(getString(R.string.view_pager_home_chats))) {
            searchSubject.onNext(query);
        }
    }

    private void openHelpVideo(View view) {
        DeeplinkHandler.DeeplinkLauncher.launch(getActivity(), chatHelpVideo);
    }

    private void onSignupClick(View view) {
        openLoginRegistration();
    }

    /**
     * Opens the login and registration screen through a deeplink, passing the guest user type.
     */
    private void openLoginRegistration() {
        DeeplinkModel deeplinkModel = new DeeplinkModel();
        deeplinkModel.setScreen("UTIL_LOGIN_REGISTRATION");
        deeplinkModel.setParamOne("level_0");
        DeeplinkHandler.openDeeplink(requireContext(), deeplinkModel, AppConstants.UserType2.GUEST.getValue());
    }

    /** The home's chats tab became the current page: its search box now feeds this list. */
    public void onChatsTabSelected() {
        attachTabListener();
    }

    /** The home refreshes its pages: the list loads once, the first time. */
    public void refreshChats() {
        refreshConversations();
    }

    /** The home's add button on the chats tab does what the create-chat button does. */
    public void onAddChatClicked() {
        binding.fabCreateChat.performClick();
    }

    /**
     * The cast sits inside the try, so a host that is not a ChatTabsHost causes a logged exception
     * instead of a crash.
     */
    public void attachTabListener() {
        try {
            ((ChatTabsHost) getActivity()).setOnSearchListener((s, s2) -> onTabTitleChanged(s, s2));
        } catch (Exception e) {
            CollectionUtils.logException(e);
        }
    }

    /**
     * onTutorSelected also calls this to put the layout into the refreshing state that refreshList
     * requires.
     */
    @Override
    public void showRefreshing() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * onAttach requires the host to implement this, and onResume asks it whether the chats tab is
     * selected.
     */
    public interface ChatTabListener {
        boolean isChatTabSelected();
    }

    /**
     * Both request codes act only on RESULT_OK, reloading the first page with the current search
     * text. For 6022, a result carrying the update extra instead fetches just the conversation
     * named by PARAM_CONVERSATION_ID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 169:
                if (resultCode == Activity.RESULT_OK) {
                    presenter.fetchConversations(true, binding.searchView.getQuery().toString());
                }
                break;
            case 6022:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXT_TO_UPDATE_CONVERSTAION")) {
                    presenter.fetchConversation(data.getStringExtra("PARAM_CONVERSATION_ID"));
                } else if (resultCode == Activity.RESULT_OK) {
                    // without a single conversation to update, reload the whole list
                    presenter.fetchConversations(true, binding.searchView.getQuery().toString());
                }
                break;
        }
    }
}
