/*
 * Shows a batch's or course's students in two tabbed lists, active and inactive, and sends
 * searches, app-bus events and add or join-request actions to them. initViews reads the arguments
 * that newBatchInstance or newCourseInstance stored, builds or restores the two
 * StudentsListFragment pages, wires the ViewPager and tabs, then subscribes to the bus. Query text
 * goes through a debounced subject to filterStudents, which sets the query on both list presenters
 * and reloads both with selectedStatus. The host activity must implement BatchStudentsListener,
 * which answers the premium check and handles add-student requests. All subscriptions share one
 * CompositeDisposable that onDestroyView clears.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.jwplayer.HelpVideoData;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import analytics.Analytics;
import d9.BaseFragment;
import adapters.BatchDetailsPagerAdapter;
import co.valmera.app.databinding.FragmentBatchStudentsBinding;
import utils.AppConstants;
import mj.CollectionUtils;
import mj.DeeplinkHandler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import rj.BatchStatusEvent;
import rj.BatchUpdatedEvent;
import rj.StudentsAddedEvent;
import rj.StudentsRefreshEvent;

import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class BatchStudentsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = BatchStudentsFragment.class.getSimpleName();
    /** The screen a join-request notification names to open a batch's students. */
    public static final String SCREEN_NAME = "SCREEN_STUDENTS";
    /**
     * handleBusEvent, filterStudents and updateBatch call into both pages, so initViews must set
     * both before any of those run.
     */
    public StudentsListFragment activeFragment, inactiveFragment;
    public BatchDetailsPagerAdapter pagerAdapter;
    public FragmentBatchStudentsBinding binding;
    /**
     * selectedStatus starts as the CURRENT tab value and is passed to every reload;
     * onStatusChanged replaces it.
     */
    public String batchCode, batchShareMessage, batchName, selectedStatus;
    public boolean isOnlineBatch = false;
    public BatchCoownerSettings coownerSettings;
    /**
     * Each of these is -1 when its argument is absent. Course instances never store them, so a
     * batchId of -1 makes initViews build course lists and a batchOwnerId of -1 lets
     * canManageStudents pass.
     */
    public int batchId, tutorId, batchOwnerId;
    /**
     * courseId is read without a default, so a batch instance gets 0.
     */
    public int courseId;
    public boolean isOnlineCourse = false;

    public CompositeDisposable disposables;
    public StudentsListFragment.BatchStudentsListener parentListener;
    /**
     * Set when a page is found already in the child fragment manager after recreation; if both
     * pages are found, it ends up holding the inactive one.
     */
    public StudentsListFragment restoredFragment;
    public Timer timer;
    /**
     * updateAddStudentButton fills this with the first ADD_STUDENT help video; a later call that
     * finds no match does not reset it.
     */
    public HelpVideoData addStudentHelpData = null;
    /**
     * Created in setupSearchView; every query text change is pushed into it.
     */
    public PublishSubject<String> searchSubject = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; onDestroy drops its pending
     * callbacks.
     */
    public final Handler handler = new Handler();

    public BatchStudentsFragment() {
        this.isOnlineBatch = false;
        this.isOnlineCourse = false;
        this.selectedStatus = AppConstants.BatchTab.CURRENT.getValue();
        // The disposables are created here and cleared in onDestroyView, so a view recreated on
        // the same instance adds to the same, still usable container.
        this.disposables = new CompositeDisposable();
    }

    // Reloads the affected list on a status change, or forwards a new batch code to both lists.
    private void handleBusEvent(Object event) throws Exception {
        // A status event reloads the list opposite to its flag: an inactive event reloads the
        // active list, and an active event reloads the inactive list.
        if (event instanceof BatchStatusEvent) {
            if (!((BatchStatusEvent) event).isActive()) {
                activeFragment.loadStudents(true, selectedStatus);
            } else {
                inactiveFragment.loadStudents(true, selectedStatus);
            }
        }

        if (event instanceof BatchUpdatedEvent) {
            // The new code is kept so that later intents to RequestedStudentsActivity carry it.
            batchCode = ((BatchUpdatedEvent) event).getBatchCode();
            activeFragment.onStatusChanged(batchCode);
            inactiveFragment.onStatusChanged(batchCode);

        }

        // Students were added, or the lists are to be read again: both lists reload, with their counts.
        if (event instanceof StudentsAddedEvent || event instanceof StudentsRefreshEvent) {
            activeFragment.loadStudents(true, selectedStatus);
            inactiveFragment.loadStudents(true, selectedStatus);
        }
    }

    private void openAddStudentHelp(View view) {
        DeeplinkHandler.DeeplinkLauncher.launch(getActivity(), addStudentHelpData);
    }

    /**
     * Runs on the main thread because of observeOn. A non-empty query is set on both presenters;
     * an empty one is cleared with null, so both lists reload unfiltered. Either way both lists
     * reload with the current selectedStatus.
     */
    private void filterStudents(String query) throws Exception {
        if (!TextUtils.isEmpty(query)) {
            activeFragment.presenter.setSearchQuery(query);
            inactiveFragment.presenter.setSearchQuery(query);
            activeFragment.loadStudents(true, selectedStatus);
            inactiveFragment.loadStudents(true, selectedStatus);
        } else {
            activeFragment.presenter.setSearchQuery(null);
            inactiveFragment.presenter.setSearchQuery(null);
            activeFragment.loadStudents(true, selectedStatus);
            inactiveFragment.loadStudents(true, selectedStatus);
        }
    }

    /**
     * Returning false lets SearchView carry out its own close handling once the title is visible
     * again.
     */
    private boolean onSearchClosed() {
        binding.layoutSearchBar.tvSearchTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Stores every batch value under the keys initViews reads. Course keys are left out, so
     * courseId reads 0 and isOnlineCourse reads false.
     */
    public static BatchStudentsFragment newBatchInstance(String batchShareMessage, String batchCode,
                                                         String batchName, int batchId, int tutorId,
                                                         int batchOwnerId, boolean isOnlineBatch,
                                                         BatchCoownerSettings coownerSettings) {
        Bundle args = new Bundle();
        args.putString("PARAM_BATCH_CODE", batchCode);
        args.putString("PARAM_BATCH_NAME", batchName);
        args.putString("PARAM_BATCH_NAME", batchName);
        args.putString("PARAM_BATCH_SHARE_MESSAGE", batchShareMessage);
        args.putInt("PARAM_BATCH_ID", batchId);
        args.putInt("PARAM_TUTOR_ID", tutorId);
        args.putInt("PARAM_BATCH_OWNER_ID", batchOwnerId);
        args.putBoolean("PARAM_IS_ONLINE_BATCH", isOnlineBatch);
        args.putParcelable("param_coowner_settings", coownerSettings);
        BatchStudentsFragment fragment = new BatchStudentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the course id, the online flag and the co-owner settings. Batch id and owner id
     * then read -1, which makes initViews build course lists.
     */
    public static BatchStudentsFragment newCourseInstance(boolean isOnlineCourse, int courseId,
                                                          BatchCoownerSettings settings) {
        Bundle args = new Bundle();
        args.putInt("PARAM_COURSE_ID", courseId);
        args.putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse);
        args.putParcelable("param_coowner_settings", settings);
        BatchStudentsFragment fragment = new BatchStudentsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Called from onCreateView right after inflation; injection runs before setupBindings.
     */
    public final void setupInjection(View root) {
        getAppComponent().inject(this);
        setupBindings((ViewGroup) root);
    }

    /**
     * Does nothing until the active list's presenter has help videos. The help button shows only
     * if an ADD_STUDENT video was found and the user is authenticated; its click listener is set
     * either way and opens that video's deeplink.
     */
    public final void updateAddStudentButton() {
        if (activeFragment.presenter.getHelpVideos() != null) {
            for (HelpVideoData data : activeFragment.presenter.getHelpVideos()) {
                if (data != null && data.getType().equals(AppConstants.HelpVideoType.ADD_STUDENT.getValue())) {
                    addStudentHelpData = data;
                    break;
                }
            }
            if (addStudentHelpData != null && activeFragment.presenter.isAuthenticated()) {
                binding.layoutHelp.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelp.tvHelpText.setText(addStudentHelpData.getButtonText());
            } else {
                binding.layoutHelp.getRoot().setVisibility(View.GONE);
            }
            binding.layoutHelp.getRoot().setOnClickListener(this::openAddStudentHelp);
        }
    }

    /**
     * With the 750 ms debounce, a burst of typing such as "r", "ra", "ram" within that window
     * yields one filterStudents call with "ram" once typing pauses. The subscription goes into
     * disposables, so it ends with the view.
     */
    public final void setupSearchView() {
        binding.layoutSearchBar.searchView.findViewById(R.id.search_plate)
                .setBackgroundColor(getResources().getColor(R.color.white));
        searchSubject = PublishSubject.create();
        disposables.add(searchSubject
                .debounce(750L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::filterStudents, Throwable::printStackTrace));

        binding.layoutSearchBar.searchView.setOnCloseListener(this::onSearchClosed);

        binding.layoutSearchBar.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Submit is left to SearchView's default handling; filtering already follows each
                // text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Returning true marks the change as handled; filtering happens only through the
                // subject.
                searchSubject.onNext(query);
                return true;
            }
        });

        binding.layoutSearchBar.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.layoutSearchBar.tvSearchTitle.setVisibility(View.GONE);
            }
        });

        binding.layoutSearchBar.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty query collapses the search field and shows the title
                // again; a non-empty query keeps the field open.
                if (!hasFocus && binding.layoutSearchBar.searchView.getQuery().toString().isEmpty()) {
                    binding.layoutSearchBar.searchView.onActionViewCollapsed();
                    binding.layoutSearchBar.tvSearchTitle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Tab 0 is active and tab 1 inactive, matching the order initViews adds the pages. With 12 and
     * 3, the tabs read the active label plus " (12)" and the inactive label plus " (3)".
     */
    public void updateTabTitles(int activeStudentsCount, int inactiveStudentsCount) {
        binding.tabLayout.getTabAt(0).setText(getString(R.string.active_caps) + " (" + activeStudentsCount + ")");
        binding.tabLayout.getTabAt(1).setText(getString(R.string.inactive_caps) + " (" + inactiveStudentsCount + ")");
    }

    public void setCoownerSettings(BatchCoownerSettings coownerSettings) {
        this.coownerSettings = coownerSettings;
    }

    @Override
    public void onBecomeVisible() {
        // Only the page showing now is loaded, and only if it has not loaded yet; other pages load
        // when onPageSelected picks them.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            final BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(binding.viewPager.getCurrentItem());
            if (!fragment.isLoaded()) {
                fragment.onBecomeVisible();
                setPageVisible(true);
            }
        }


        // Online batches and courses hide the add-students and join-request entry points;
        // otherwise the help button is refreshed as well.
        if (isOnlineBatch || isOnlineCourse) {
            binding.layoutAddStudents.setVisibility(View.GONE);
            binding.layoutJoinRequests.setVisibility(View.GONE);
        } else {
            binding.layoutAddStudents.setVisibility(View.VISIBLE);
            binding.layoutJoinRequests.setVisibility(View.VISIBLE);
            updateAddStudentButton();
        }
    }

    @Override
    public void initViews(View view) {
        // The arguments are read first because both page factories below take these values.
        batchCode = getArguments().getString("PARAM_BATCH_CODE");
        batchName = getArguments().getString("PARAM_BATCH_NAME");
        batchShareMessage = getArguments().getString("PARAM_BATCH_SHARE_MESSAGE");
        batchId = getArguments().getInt("PARAM_BATCH_ID", -1);
        tutorId = getArguments().getInt("PARAM_TUTOR_ID", -1);
        batchOwnerId = getArguments().getInt("PARAM_BATCH_OWNER_ID", -1);
        isOnlineBatch = getArguments().getBoolean("PARAM_IS_ONLINE_BATCH", false);
        coownerSettings = getArguments().getParcelable("param_coowner_settings");
        selectedStatus = AppConstants.BatchTab.CURRENT.getValue();
        courseId = getArguments().getInt("PARAM_COURSE_ID");
        isOnlineCourse = getArguments().getBoolean("PARAM_IS_ONLINE_COURSE", false);
        setupSearchView();

        pagerAdapter = new BatchDetailsPagerAdapter(getChildFragmentManager());

        // After recreation, the child fragment manager may already hold this page under the
        // adapter's tag, and reusing it avoids a second copy. Otherwise a new page is made, and a
        // batchId of -1 selects a course page.
        activeFragment = (StudentsListFragment) BatchDetailsPagerAdapter.findExistingFragment(
                getChildFragmentManager(), binding.viewPager.getId(), pagerAdapter.getFragmentTag(getString(R.string.active_caps)));
        if (activeFragment == null) {
            if (batchId != -1) {
                // The only argument that differs from the inactive page's call is the true before
                // the last one.
                activeFragment = StudentsListFragment.newBatchInstance(batchShareMessage, batchCode,
                        batchName, batchId, batchOwnerId, isOnlineBatch, selectedStatus,
                        coownerSettings, false, true,
                        false);
            } else {
                activeFragment = StudentsListFragment.newCourseInstance(isOnlineCourse,
                        courseId, selectedStatus, coownerSettings, false, true);
            }
        } else {
            restoredFragment = activeFragment;
        }

        pagerAdapter.addFragment(activeFragment, getString(R.string.active_caps));

        inactiveFragment = (StudentsListFragment) BatchDetailsPagerAdapter.findExistingFragment(
                getChildFragmentManager(), binding.viewPager.getId(),
                pagerAdapter.getFragmentTag(getString(R.string.inactive_caps)));
        if (inactiveFragment == null) {
            if (batchId != -1) {
                inactiveFragment = StudentsListFragment.newBatchInstance(batchShareMessage, batchCode,
                        batchName, batchId, batchOwnerId, isOnlineBatch, selectedStatus,
                        coownerSettings, false, false,
                        false);
            } else {
                inactiveFragment = StudentsListFragment.newCourseInstance(isOnlineCourse,
                        courseId, selectedStatus, coownerSettings, false, false);
            }
        } else {
            restoredFragment = inactiveFragment;
        }

        pagerAdapter.addFragment(inactiveFragment, getString(R.string.inactive_caps));

        binding.viewPager.setAdapter(pagerAdapter);
        // Keeping every page alive offscreen means both lists stay in place for search and bus
        // reloads, which call into both.
        binding.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page loads only the first time it is selected.
                final BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(position);
                if (!fragment.isLoaded()) {
                    fragment.onBecomeVisible();
                    setPageVisible(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        timer = new Timer();
        // The bus subscription comes after both pages exist because handleBusEvent calls into
        // them.
        subscribeToBus();
        setClickListeners();
    }

    /**
     * True when no owner id was given, as for course instances, when there are no co-owner
     * settings, when the current user owns the batch, or when the settings grant student
     * management. For example, owner 7, settings present, user not the owner and permission not
     * YES gives false. isOwner runs only if the first two tests fail.
     */
    public final boolean canManageStudents() {
        return batchOwnerId == -1 || coownerSettings == null ||
                activeFragment.presenter.isOwner(batchOwnerId) ||
                coownerSettings.getStudentManagementPermission() == AppConstants.FlagValue.YES.getValue();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof StudentsListFragment.BatchStudentsListener) {
            parentListener = (StudentsListFragment.BatchStudentsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_add_students) {
            onAddStudentsClicked();
        } else if (id == R.id.layout_search) {
            openSearch();
        } else if (id == R.id.tv_students_type) {
            openRequestedStudents();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentBatchStudentsBinding.inflate(inflater, container, false);
        setupInjection(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        parentListener = null;
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onAddStudentsClicked() {
        // Nothing happens unless the host's premium check passes.
        if (parentListener.checkBatchPremium()) {
            // Analytics failures are logged and swallowed so they do not stop the add flow.
            try {
                HashMap<String, Object> eventValueMap = new HashMap<>();
                eventValueMap.put("batch_id", batchId);
                eventValueMap.put("batch_name", batchName);

                eventValueMap.put("screen_name", "students_tab");
                // tutor_id is sent only when the argument was given.
                if (tutorId != -1)
                    eventValueMap.put("tutor_id", tutorId);
                Analytics.INSTANCE.sendEvent("batch_add_students_click",
                        eventValueMap, requireContext());
            } catch (Exception e) {
                CollectionUtils.logException(e);
            }

            // Permission is checked after the click is logged, so denied taps are still recorded.
            if (canManageStudents()) {
                parentListener.onAddStudentsRequested();
            } else {
                showMessage(R.string.faculty_access_error);
            }
        }
    }

    public void openSearch() {
        // Only an iconified field is expanded; tapping an already open search does nothing.
        if (binding.layoutSearchBar.searchView.isIconified()) {
            binding.layoutSearchBar.tvSearchTitle.setVisibility(View.GONE);
            binding.layoutSearchBar.searchView.setIconified(false);
        }
    }

    public void openRequestedStudents() {
        // The click is logged only for an authenticated user, with the current user's id as
        // tutor_id; the navigation below does not depend on this.
        if (activeFragment != null && activeFragment.presenter != null && activeFragment.presenter.isAuthenticated()) {
            try {
                HashMap<String, Object> eventValueMap = new HashMap<>();
                eventValueMap.put("batch_id", batchId);
                eventValueMap.put("batch_name", batchName);
                eventValueMap.put("tutor_id", activeFragment.presenter.getCurrentUser().getId());
                Analytics.INSTANCE.sendEvent("batch_add_students_join_requests_click",
                        eventValueMap, requireContext());
            } catch (Exception e) {
                CollectionUtils.logException(e);
            }
        }

        if (parentListener.checkBatchPremium()) {
            if (canManageStudents()) {
                // The extras use the same keys as this fragment's arguments, and both batch and
                // course values are sent.
                final Intent intent = new Intent(getContext(), RequestedStudentsActivity.class);
                intent.putExtra("PARAM_BATCH_CODE", batchCode);
                intent.putExtra("PARAM_BATCH_SHARE_MESSAGE", batchShareMessage);
                intent.putExtra("PARAM_BATCH_ID", batchId);
                intent.putExtra("PARAM_BATCH_NAME", batchName);
                intent.putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId);
                intent.putExtra("PARAM_IS_ONLINE_BATCH", isOnlineBatch);
                intent.putExtra("param_coowner_settings", coownerSettings);
                intent.putExtra("PARAM_COURSE_ID", courseId);
                intent.putExtra("PARAM_IS_ONLINE_COURSE", isOnlineCourse);
                // Passes the result of checkBatchPremium, which is always true inside this branch.
                intent.putExtra("PARAM_IS_BATCH_PREMIUM", parentListener.checkBatchPremium());
                startActivity(intent);
            } else {
                showMessage(R.string.faculty_access_error);
            }
        }
    }

    /**
     * Bus events reach handleBusEvent until the disposables are cleared in onDestroyView.
     */
    public final void subscribeToBus() {
        // Every bus event reaches handleBusEvent, which ignores types it does not check for.
        disposables.add(((ValmeraApplication) requireActivity().getApplicationContext()).getAppEventBus()
                .toObservable()
                .subscribe(this::handleBusEvent));
    }

    /**
     * Stores the new code and owner so later permission checks and intents use them, then forwards
     * both to each list.
     */
    public void updateBatch(String batchCode, int batchOwnerId) {
        this.batchCode = batchCode;
        this.batchOwnerId = batchOwnerId;
        activeFragment.updateBatch(batchCode, batchOwnerId);
        inactiveFragment.updateBatch(batchCode, batchOwnerId);
    }

    /**
     * Later reloads use the new status. Choosing REQUESTED also opens the join-request screen,
     * which goes through the same premium and permission checks.
     */
    public void onStatusChanged(String status) {
        this.selectedStatus = status;
        if (status.equals(AppConstants.BatchTab.REQUESTED.getValue())) {
            openRequestedStudents();
        }
    }

    /**
     * All three views go to onClick, which dispatches by view id.
     */
    public final void setClickListeners() {
        binding.layoutSearchBar.layoutSearch.setOnClickListener(this);
        binding.tvStudentsType.setOnClickListener(this);
        binding.buttonAddStudents.setOnClickListener(this);
    }

}
