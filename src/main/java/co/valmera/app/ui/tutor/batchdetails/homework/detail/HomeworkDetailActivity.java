/*
 * Shows one homework assignment and a paged, searchable, status-filterable list of its students.
 * onCreate reads the homework id and batch code from the intent, injects the presenter and
 * attaches this screen as its view; setupViews then requests the details and the first student
 * page, and the presenter's answers arrive through onHomeworkDetailsLoaded and onStudentsLoaded.
 * searchQuery and statusKey are shared state: every student fetch, whether from scrolling, the
 * debounced search, the filter sheet or a returning child screen, passes the current pair, so each
 * page matches the search and filter on screen. The edit, status and per-student screens are
 * started for a result, and an OK result reloads the details and the first page.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.R;
import co.valmera.app.data.model.homework.AssignmentDetail;
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel;
import co.valmera.app.data.model.homework.StatusFilterModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update.EditHomeworkActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity;

import analytics.Analytics;

import co.valmera.app.databinding.HomeworkDetailBinding;

import dialogs.AlertDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import homeworkdetail.HomeworkDetailView;
import homeworkdetail.MvpPresenter;

import mj.CollectionUtils;
import utils.DateUtils2;
import utils.ImageLoader;

/**
 * Acts as the presenter's view, as the listener for both adapters, and as the single click handler
 * for the views registered in setupClickListeners.
 */
public class HomeworkDetailActivity extends BaseActivity implements HomeworkDetailView,
        HomeworkAttachmentAdapter.AttachmentClickListener, AppDownloadsAdapter.AppDownloadsListener,
        View.OnClickListener {

    /**
     * onActivityResult matches these codes by equality to tell which child screen returned, so the
     * three values must stay distinct.
     */
    private static final int RC_EDIT_HOMEWORK = 920;
    private static final int RC_EDIT_STATUS = 130;
    private static final int RC_EDIT_STUDENT_STATUS = 2555;
    /**
     * Set only by injectDependencies; it stays null when onCreate finishes early for missing
     * extras, which is why onDestroy checks it.
     */
    @Inject
    public MvpPresenter<HomeworkDetailView> presenter;

    private HomeworkDetailBinding binding;
    /**
     * lineCount caches the notes line count measured in setupReadMore, with 0 meaning not yet
     * measured. totalStudents comes from the details and is sent to the status screen.
     * selectedStatus is the filter position last applied and is restored whenever the sheet
     * reopens.
     */
    private int homeworkId, lineCount = 0, batchId, totalStudents = 0, selectedStatus = 0;
    /**
     * A null searchQuery means no search and a null statusKey means no status filter; both go with
     * every student fetch.
     */
    private String batchCode, searchQuery = null, statusKey = null;
    private HomeworkAttachmentAdapter homeworkAttachmentAdapter;
    private AppDownloadsAdapter studentsAdapter;
    private AssignmentDetail assignmentDetail;
    /**
     * Created in setupSearch and disposed in onDestroy, which ends the debounced search
     * subscription with the screen.
     */
    private CompositeDisposable disposables = null;
    private PublishSubject<String> searchSubject = null;
    /**
     * Built by setupStatusFilter only when loaded details carry a filter list; until then
     * showFilterSheet has nothing to show.
     */
    private BottomSheetDialog filterBottomSheet;
    private StatusFilterAdapter statusFilterAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = HomeworkDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Both the homework id and batch code extras are required; the batch id is optional and
        // defaults to 0. Without them the screen closes before injection or view setup, so
        // presenter stays null.
        if (getIntent().hasExtra("PARAM_HOMEWORK_ID") && getIntent().hasExtra("PARAM_BATCH_CODE")) {
            homeworkId = getIntent().getIntExtra("PARAM_HOMEWORK_ID", 0);
            batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
            batchId = getIntent().getIntExtra("PARAM_BATCH_ID", 0);
            injectDependencies();
            setupViews();
        } else {
            finish();
            showToast(getString(R.string.error_loading_homework_try_again));
        }
    }

    public final void injectDependencies() {
        getAppComponent().inject(this);
        // onAttach must run before setupViews, because setupViews calls presenter fetches straight
        // away.
        presenter.onAttach(this);
    }

    public final void setupViews() {
        setupToolbar();
        setupSearch();
        // The attachments list does not scroll on its own; scrolling goes to the enclosing layout.
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false);
        // Starts empty and is filled from onHomeworkDetailsLoaded; the batch and homework ids are
        // passed as strings.
        homeworkAttachmentAdapter = new HomeworkAttachmentAdapter(this, new ArrayList<>(), String.valueOf(batchId), this);
        homeworkAttachmentAdapter.setSourceIds(String.valueOf(homeworkId), null);
        binding.rvAttachments.setLayoutManager(new LinearLayoutManager(this));
        binding.rvAttachments.setAdapter(homeworkAttachmentAdapter);
        // Starts empty; onStudentsLoaded replaces its rows on a first page and appends on later
        // pages.
        studentsAdapter = new AppDownloadsAdapter(this, homeworkId, new ArrayList<>(), this);
        binding.rvStudents.setLayoutManager(new LinearLayoutManager(this));
        binding.rvStudents.setAdapter(studentsAdapter);
        binding.rvStudents.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any exception here, such as from the layout manager cast, is printed and that
                // scroll event is otherwise ignored.
                try {
                    int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    int totalItemCount = recyclerView.getAdapter().getItemCount();
                    // Fires when the last row is on screen: with 20 rows and last visible index
                    // 19, 19 + 1 == 20 requests the next page. The isLoading check stops repeat
                    // requests while scrolling continues, and hasMoreItems stops them after the
                    // last page; false means the page is appended.
                    if (pastVisibleItems + 1 == totalItemCount) {
                        if (!presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchStudents(false, homeworkId, searchQuery, statusKey);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // First load: the details plus the first student page with no search and no filter, the
        // true flag making the list be replaced.
        presenter.fetchHomeworkDetails(homeworkId, batchCode);
        presenter.fetchStudents(true, homeworkId, searchQuery, statusKey);
        setupClickListeners();
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(getString(R.string.assignment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupSearch() {
        binding.searchView.findViewById(R.id.search_plate)
                .setBackgroundColor(getResources().getColor(R.color.white));
        // Every text change goes into the subject; only text left unchanged for 750 ms reaches
        // performSearch.
        searchSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        // Typed queries are debounced before the student list is searched
        disposables.add(searchSubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> performSearch(s), Throwable::printStackTrace));
        binding.searchView.setOnCloseListener(() -> onSearchClosed());
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; searching is
                // driven only by text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing "ab" quickly and pausing gives one performSearch("ab"); clearing the box
                // sends "", which brings back the unfiltered list.
                searchSubject.onNext(newText);
                return true;
            }
        });
        binding.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.tvStudentsTitle.setVisibility(View.GONE);
            }
        });
        binding.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Collapses only when focus leaves an empty box, so a search with text stays open
                // and its results stay listed.
                if (!hasFocus && binding.searchView.getQuery().toString().isEmpty()) {
                    binding.searchView.onActionViewCollapsed();
                    binding.tvStudentsTitle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Non-empty text stores the query, hides the info card and the details areas, and fetches the
     * first page with the query and current status filter. Empty text sets the query back to null,
     * shows the card and the view-details row again, and refetches without a search. Both branches
     * leave the expanded details hidden, so they reopen only through the view-details row.
     */
    private void performSearch(String s) throws Exception {
        if (!TextUtils.isEmpty(s)) {
            searchQuery = s;
            binding.layoutHomeworkInfo.cardInfo.setVisibility(View.GONE);
            binding.rlViewDetails.setVisibility(View.GONE);
            binding.llDetails.setVisibility(View.GONE);
            presenter.fetchStudents(true, homeworkId, s, statusKey);
        } else {
            searchQuery = null;
            binding.layoutHomeworkInfo.cardInfo.setVisibility(View.VISIBLE);
            binding.rlViewDetails.setVisibility(View.VISIBLE);
            binding.llDetails.setVisibility(View.GONE);
            presenter.fetchStudents(true, homeworkId, null, statusKey);
        }
    }

    /**
     * Only restores the title; returning false lets SearchView carry out its default close.
     */
    private boolean onSearchClosed() {
        binding.tvStudentsTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Each view here routes to onClick, which dispatches by id, so a new clickable view needs both
     * a registration here and a case there.
     */
    public final void setupClickListeners() {
        binding.btnEditStatus.setOnClickListener(this);
        binding.tvReadMore.setOnClickListener(this);
        binding.rlViewDetails.setOnClickListener(this);
        binding.rlHideDetails.setOnClickListener(this);
        binding.tvReadLess.setOnClickListener(this);
        binding.tvAttachmentViewLess.setOnClickListener(this);
        binding.tvFilter.setOnClickListener(this);
        binding.layoutSearch.setOnClickListener(this);
        binding.tvAttachmentViewMore.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // presenter is null when onCreate finished early because extras were missing.
        if (presenter != null) presenter.onDetach();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // Only tutors produce the analytics event; the edit screen opens for any user, and its
            // result returns under RC_EDIT_HOMEWORK.
            if (presenter.isTutor()) {
                // Until onHomeworkDetailsLoaded has run, assignmentDetail is null and no topic is sent.
                trackEvent("Assignment_edit status click", batchCode, batchId, assignmentDetail == null ? null : assignmentDetail.getTopic());
            }
            Intent intent = new Intent(this, EditHomeworkActivity.class);
            intent.putExtra("PARAM_BATCH_CODE", batchCode);
            intent.putExtra("PARAM_HOMEWORK_ID", homeworkId);
            intent.putExtra("PARAM_BATCH_ID", batchId);
            startActivityForResult(intent, RC_EDIT_HOMEWORK);
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            // The delete event is tracked whatever the role; nothing is deleted until the dialog
            // is confirmed.
            trackEvent("Assignment_delete click", batchCode, batchId, assignmentDetail == null ? null : assignmentDetail.getTopic());
            showDeleteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showDeleteDialog() {
        // Only onConfirm acts, asking the presenter to delete this homework; cancelling leaves the
        // screen unchanged.
        AlertDialog2 alertDialog = new AlertDialog2(this, 4, R.drawable.ic_delete_dialog,
                getString(R.string.delete_assignment),
                getString(R.string.assignment_will_be_deleted),
                getString(R.string.delete),
                new AlertDialog2.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(int from) {
                        presenter.deleteHomework(homeworkId);
                    }

                    @Override
                    public void onCancel(int from) {
                    }
                }, true, getString(R.string.cancel), true);

        alertDialog.show();
    }

    /**
     * Sends batch id, batch code and assignment name, which may be null, plus the tutor id for
     * tutors. Any exception from building or sending is passed to CollectionUtils.logException, so
     * analytics cannot interrupt the screen.
     */
    public final void trackEvent(String eventName, String batchCode, int batchId, String assignmentName) {
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("batchId", batchId);
            properties.put("batchCode", batchCode);
            properties.put("assignmentName", assignmentName);

            if (presenter.isTutor())
                properties.put("tutorId", presenter.getDataManager().getUserId());

            Analytics.sendEvent(eventName, properties, this);
        } catch (Exception e) {
            CollectionUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHomeworkDetailsLoaded(AssignmentDetail assignmentDetail) {
        this.assignmentDetail = assignmentDetail;
        binding.ivFilter.setColorFilter(ContextCompat.getColor(getAppContext(), R.color.colorSecondaryText));
        binding.ivFilterIndicator.setVisibility(View.INVISIBLE);
        statusKey = null;
        // With no filter list the sheet is not rebuilt, so any sheet from an earlier load is kept.
        if (assignmentDetail.getFilters() != null) {
            setupStatusFilter(assignmentDetail.getFilters());
        }
        // The edit-status button is enabled only when isApproveAssignment is exactly 1.
        if (assignmentDetail.isApproveAssignment() == 1) {
            binding.btnEditStatus.setEnabled(true);
        } else {
            binding.btnEditStatus.setEnabled(false);
        }
        binding.layoutHomeworkInfo.tvStatus.setText(assignmentDetail.getStatus());
        binding.layoutHomeworkInfo.tvTopic.setText(assignmentDetail.getTopic());
        binding.layoutHomeworkInfo.tvTutorName.setText(getString(R.string.by_person, assignmentDetail.getTutorName()));
        // A date of -1 means none, and the date text and closed label keep what they had. The date
        // is compared with System.currentTimeMillis, so it is treated as epoch milliseconds; an
        // hour-old date with lateSubmission 0 shows the closed label, while lateSubmission 1 hides
        // it.
        if (assignmentDetail.getSubmissionDate() != -1) {
            binding.layoutHomeworkInfo.tvSubmissionDate.setText(DateUtils2.INSTANCE.formatDate(assignmentDetail.getSubmissionDate()));
            if (assignmentDetail.getSubmissionDate() < System.currentTimeMillis()
                    && assignmentDetail.getLateSubmission() != 1) {
                binding.tvSubmissionClosed.setVisibility(View.VISIBLE);
            } else {
                binding.tvSubmissionClosed.setVisibility(View.GONE);
            }
        }
        // The details area needs both notes and attachments to be non-null; if either is null, or
        // both are empty, the view-details row is hidden. Otherwise the row shows with details
        // collapsed, and the notes block appears only for non-empty notes.
        if (assignmentDetail.getNotes() != null && assignmentDetail.getAttachments() != null) {
            if (TextUtils.isEmpty(assignmentDetail.getNotes()) && assignmentDetail.getAttachments().isEmpty()) {
                binding.rlViewDetails.setVisibility(View.GONE);
                binding.llDetails.setVisibility(View.GONE);
            } else {
                binding.rlViewDetails.setVisibility(View.VISIBLE);
                binding.llDetails.setVisibility(View.GONE);
                if (TextUtils.isEmpty(assignmentDetail.getNotes())){
                    binding.llNotes.setVisibility(View.GONE);
                } else{
                    binding.llNotes.setVisibility(View.VISIBLE);
                    // Notes are trimmed before display, so setupReadMore measures the trimmed
                    // text.
                    binding.tvNotes.setText(assignmentDetail.getNotes().trim());
                }
            }
            if (assignmentDetail.getAttachments() != null) {
                // The count label always shows; the view more and less toggles and divider are
                // hidden below three attachments, so 2 attachments show no toggle and 5 show "view
                // more". The adapter is cleared, set to collapsed, then refilled, so reloads do
                // not duplicate rows.
                if (assignmentDetail.getAttachments().size() < 1) {
                    binding.llAttachments.setVisibility(View.GONE);
                } else {
                    binding.llAttachments.setVisibility(View.VISIBLE);
                    binding.tvAttachmentsCount.setText(getString(R.string.attachments_counts, assignmentDetail.getAttachments().size()));
                    binding.tvAttachmentViewMore.setVisibility(View.VISIBLE);
                    binding.tvAttachmentViewLess.setVisibility(View.GONE);
                    if (assignmentDetail.getAttachments().size() < 3) {
                        binding.tvAttachmentViewMore.setVisibility(View.GONE);
                        binding.tvAttachmentViewLess.setVisibility(View.GONE);
                        binding.viewAttachmentDivider.setVisibility(View.GONE);
                    }
                    homeworkAttachmentAdapter.clearAttachments();
                    homeworkAttachmentAdapter.setShowAll(false);
                    homeworkAttachmentAdapter.addAttachments(assignmentDetail.getAttachments());
                }
            }
        } else {
            binding.rlViewDetails.setVisibility(View.GONE);
            binding.llDetails.setVisibility(View.GONE);
        }
        if (assignmentDetail.getLateSubmission() == 1) {
            binding.layoutHomeworkInfo.tvLateSubmission.setVisibility(View.VISIBLE);
        } else {
            binding.layoutHomeworkInfo.tvLateSubmission.setVisibility(View.GONE);
        }
        // -1 means unknown and keeps the previous count, which is 0 until a real value arrives.
        if (assignmentDetail.getTotalStudents() != -1) {
            totalStudents = assignmentDetail.getTotalStudents();
        }
    }

    @Override
    public void onStudentsLoaded(boolean clearIfRequired, AssignmentStudentDetailsModel studentsList) {
        if (studentsList.getStudents() != null && studentsList.getStudents().size() > 0) {
            if (clearIfRequired) {
                binding.llNoResults.setVisibility(View.GONE);
                binding.llStudents.setVisibility(View.VISIBLE);
                binding.tvStudentsCount.setText(getString(R.string.students_count, studentsList.getTotalStudents()));
                studentsAdapter.setStudents(studentsList.getStudents());
            } else {
                studentsAdapter.addStudents(studentsList.getStudents());
            }
        } else {
            // An empty first page clears the rows and the count. The "no results" view appears only
            // for an empty first page while a search is active. An empty page that is not from a
            // search, or an empty later page, keeps the student list visible.
            if (clearIfRequired) {
                binding.tvStudentsCount.setText(getString(R.string.students_count, studentsList.getTotalStudents()));
                studentsAdapter.setStudents(new ArrayList<>());
            }
            if (clearIfRequired && searchQuery != null) {
                binding.llNoResults.setVisibility(View.VISIBLE);
                binding.llStudents.setVisibility(View.GONE);
            } else {
                binding.llNoResults.setVisibility(View.GONE);
                binding.llStudents.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void openStudentHomework(int studentHwId) {
        Intent intent = new Intent(this, StudentHwActivity.class)
                .putExtra("PARAM_HW_ID", homeworkId)
                .putExtra("PARAM_BATCH_ID", batchId)
                .putExtra("PARAM_STUDENT_HW_ID", studentHwId);
        startActivityForResult(intent, RC_EDIT_STUDENT_STATUS);
    }

    @Override
    public void onHomeworkUpdated(boolean addAnother) {
        showToast(getString(R.string.assignment_updated_successfully));
        presenter.fetchHomeworkDetails(homeworkId, batchCode);
    }

    @Override
    public void closeWithResult() {
        finishWithResult();
    }

    @Override
    public void onHomeworkDeleted() {
        // Uses the topic of the details already loaded, then shows a toast and closes with
        // RESULT_OK.
        trackEvent("Assignment_deleted", batchCode, batchId, assignmentDetail.getTopic());
        showToast(getString(R.string.assignment_deleted));
        finishWithResult();
    }

    @Override
    public void onAttachmentClicked(Attachment model) {
        /* Do nothing here */
    }

    public final void finishWithResult() {
        // The result is set before finish so it reaches the starting screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any of the three child screens returns OK, details and the first student page are
        // fetched again, under the search text and status filter still shown.
        if (requestCode == RC_EDIT_HOMEWORK) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.fetchHomeworkDetails(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchQuery, statusKey);
            }
        } else if (requestCode == RC_EDIT_STATUS) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the status screen's return also shows the saved toast.
                showToast(getString(R.string.assignment_status_saved));
                presenter.fetchHomeworkDetails(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchQuery, statusKey);
            }
        } else if (requestCode == RC_EDIT_STUDENT_STATUS) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.fetchHomeworkDetails(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchQuery, statusKey);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids without a case here are ignored.
        switch (view.getId()) {
            case R.id.rlViewDetails:
                setupReadMore();
                break;
            case R.id.tv_read_less:
                collapseDescription();
                break;
            case R.id.tv_read_more:
                expandDescription();
                break;
            case R.id.rlHideDetails:
                hideDetails();
                break;
            case R.id.tv_attachment_view_more:
                expandAttachments();
                break;
            case R.id.tv_attachment_view_less:
                collapseAttachments();
                break;
            case R.id.btn_edit_status:
                openStatusEdit();
                break;
            case R.id.layout_search:
                openSearch();
                break;
            case R.id.tvFilter:
                showFilterSheet();
                break;
        }
    }

    /**
     * Opens the details area and hides its row. post defers the measure until tvNotes is laid out,
     * since getLineCount gives 0 before layout. Five lines clamp to two with an ellipsis and a
     * "read more" link; two lines show no link. Once a non-zero count is cached, later openings
     * skip the block and the last expanded or collapsed state stays.
     */
    public void setupReadMore() {
        binding.rlViewDetails.setVisibility(View.GONE);
        binding.llDetails.setVisibility(View.VISIBLE);
        // Notes longer than two lines start collapsed with a "read more" option
        binding.tvNotes.post(new Runnable() {
            @Override
            public void run() {
                if (lineCount == 0) {
                    lineCount = binding.tvNotes.getLineCount();
                    // post already runs on the main thread, so runOnUiThread runs this block at
                    // once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lineCount > 2) {
                                binding.tvReadMore.setVisibility(View.VISIBLE);
                                binding.tvNotes.setMaxLines(2);
                                binding.tvNotes.setEllipsize(TextUtils.TruncateAt.END);
                            } else {
                                binding.tvReadMore.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the ellipsis and line limit and swaps "read more" for "read less".
     */
    public void expandDescription() {
        binding.tvNotes.setEllipsize(null);
        binding.tvNotes.setMaxLines(Integer.MAX_VALUE);
        binding.tvReadLess.setVisibility(View.VISIBLE);
        binding.tvReadMore.setVisibility(View.GONE);
    }

    /**
     * Returns to the same two-line limit setupReadMore applies and swaps the links back.
     */
    public void collapseDescription() {
        binding.tvNotes.setEllipsize(TextUtils.TruncateAt.END);
        binding.tvNotes.setMaxLines(2);
        binding.tvReadLess.setVisibility(View.GONE);
        binding.tvReadMore.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter's showAll flag decides how many attachments are listed; here it lists all.
     */
    public void expandAttachments() {
        binding.tvAttachmentViewMore.setVisibility(View.GONE);
        binding.tvAttachmentViewLess.setVisibility(View.VISIBLE);
        homeworkAttachmentAdapter.setShowAll(true);
    }

    /**
     * Turns showAll off again; how many rows the collapsed list keeps is decided by the adapter.
     */
    public void collapseAttachments() {
        binding.tvAttachmentViewMore.setVisibility(View.VISIBLE);
        binding.tvAttachmentViewLess.setVisibility(View.GONE);
        homeworkAttachmentAdapter.setShowAll(false);
    }

    public void openStatusEdit() {
        // Sends totalStudents from the details (0 if none loaded) and a true approve flag; the OK
        // result returns under RC_EDIT_STATUS with a toast.
        Intent intent = new Intent(this, SelectHomeworkStudentActivity.class);
        intent.putExtra("EXTRA_HOMEWORK_ID", homeworkId);
        intent.putExtra("EXTRA_TOTAL_STUDENTS_COUNT", totalStudents);
        intent.putExtra("EXTRA_IS_APPROVE", true);
        startActivityForResult(intent, RC_EDIT_STATUS);
    }

    public void hideDetails() {
        // Collapses the details back to their row; the notes keep their read-more state.
        binding.rlViewDetails.setVisibility(View.VISIBLE);
        binding.llDetails.setVisibility(View.GONE);
    }

    public void openSearch() {
        // Acts only while the search is collapsed: it opens it and hides the title, as the
        // search-click listener does.
        if (binding.searchView.isIconified()) {
            binding.tvStudentsTitle.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    public void showFilterSheet() {
        // Reselects the last applied position, discarding a choice made earlier and not applied.
        // Before details with filters load, both fields are null and tapping does nothing.
        if (statusFilterAdapter != null) statusFilterAdapter.setSelectedPosition(selectedStatus);
        if (filterBottomSheet != null) filterBottomSheet.show();
    }

    public final void setupStatusFilter(ArrayList<StatusFilterModel> filters) {
        // Each call builds a fresh sheet and adapter, replacing the earlier ones. Position 0
        // stands for no filter: applying it sets statusKey to null. Clear only moves the selection
        // to 0 and close only dismisses; nothing is fetched until the apply button is pressed.
        filterBottomSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_status_filter_bottom_sheet, null);
        TextView clearView = (TextView) sheetView.findViewById(R.id.tv_clear);
        ImageView closeView = (ImageView) sheetView.findViewById(R.id.iv_close);
        Button applyView = (Button) sheetView.findViewById(R.id.btn_apply);
        RecyclerView filterList = (RecyclerView) sheetView.findViewById(R.id.rv_filters);
        filterList.setLayoutManager(new LinearLayoutManager(this));
        statusFilterAdapter = new StatusFilterAdapter(filters, new StatusFilterAdapter.FilterSelectionListener() {
            @Override
            public void onFilterSelected(int position) {
                // The clear link takes one colour pair while position 0 is selected and another
                // for any other position, matching what the clear click sets.
                if (position == 0) {
                    ImageLoader.setViewColors(clearView, "#E5E5E5", "#E5E5E5");
                } else {
                    ImageLoader.setViewColors(clearView, "#009AE0", "#009AE0");
                }

            }
        });
        filterList.setAdapter(statusFilterAdapter);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusFilterAdapter.setSelectedPosition(0);
                ImageLoader.setViewColors(clearView, "#E5E5E5", "#E5E5E5");
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterBottomSheet.dismiss();
            }
        });
        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing, and leaves the sheet open, when no filter is selected. Otherwise
                // it stores the position, tints the icon and shows or hides the indicator, sets
                // statusKey from the filter's key or to null at 0, refetches the first page under
                // the current search, and dismisses.
                StatusFilterModel filter = statusFilterAdapter.getSelectedFilter();
                if (filter != null) {
                    selectedStatus = statusFilterAdapter.getSelectedPosition();
                    if (statusFilterAdapter.getSelectedPosition() == 0) {
                        binding.ivFilter.setColorFilter(ContextCompat.getColor(getAppContext(), R.color.colorSecondaryText));
                        binding.ivFilterIndicator.setVisibility(View.INVISIBLE);
                        statusKey = null;
                    } else {
                        binding.ivFilter.setColorFilter(ContextCompat.getColor(getAppContext(), R.color.colorPrimary));
                        binding.ivFilterIndicator.setVisibility(View.VISIBLE);
                        statusKey = filter.getKey();
                    }
                    presenter.fetchStudents(true, homeworkId, searchQuery, statusKey);
                    filterBottomSheet.dismiss();
                }
            }
        });
        filterBottomSheet.setContentView(sheetView);
    }
}
