/*
 * Lets the user pick students from a paged, searchable list that can be narrowed by batch, and
 * returns the choice to the calling screen. The selection is held as an all-selected flag plus two
 * lists of exceptions: students explicitly selected and students explicitly unselected. Both lists
 * are seeded from intent extras and written back under the same keys on Done. The presenter loads
 * pages into displayStudents, which marks each row from the exception lists or the flag. Search
 * changes (debounced by a Timer and handed to the main-thread Handler) and batch-filter changes
 * both reset paging and refetch from the first page.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.batch.list.TotalBatchesModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.multiitemselector.MultiItemSelector;

import com.cloudinary.utils.StringUtils;

import batchfilter.BatchFilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import co.valmera.app.databinding.ActivityStudentListBinding;

import mj.CollectionUtils;

import studentselection.MvpPresenter;
import studentselection.StudentListView;

public class StudentListActivity extends BaseActivity implements StudentListView, MultiItemSelector.MultiItemSelectorListener {

    public ActivityStudentListBinding binding;

    @Inject
    public MvpPresenter<StudentListView> presenter;

    /**
     * Replaced on every non-empty query change, because a cancelled java.util.Timer cannot
     * schedule again and would throw IllegalStateException.
     */
    public Timer searchTimer;
    public MultiItemSelector adapter;
    /**
     * Holds every page loaded for the current search and filter; stays null until the first page
     * arrives and is emptied by resetList.
     */
    public ArrayList<StudentBaseModel> students;
    public HashMap<String, Selectable> selectableMap;
    /**
     * These two tag values are stored on the select-all container to record its state, and
     * toggleSelectAll compares against them with equals.
     */
    public String selectedTag = "CASE_SELECTED";
    public String unselectedTag = "CASE_UNSELECTED";
    public String lastQuery = null;
    /**
     * 1 means every student counts as selected except those in unselectedStudents; 0 means only
     * those in selectedStudents are selected.
     */
    public int isAllSelected = 0;
    /**
     * Records the select-all state while a search is active; it drives only the exception lists
     * for the listed rows and leaves isAllSelected unchanged.
     */
    public int selectAllFlag = 0;
    /**
     * Exception lists matched by student id through containsStudent; the check-change handler
     * moves a student out of one list when adding it to the other.
     */
    public ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
    public ArrayList<StudentBaseModel> unselectedStudents = new ArrayList<>();
    public ArrayList<BatchList> batches = new ArrayList<>();
    /**
     * Built on the thread that creates the activity, so runnables posted from the Timer thread run
     * on the UI thread.
     */
    public final Handler handler = new Handler();
    /**
     * Null means no batch filter; otherwise a bracketed id list such as "[4,9]" handed to
     * fetchStudents.
     */
    public String selectedFilters = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStudentListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must follow setContentView, since initViews reads views through binding.
        injectDependencies();
    }

    @Override
    public void onBatchesLoaded(TotalBatchesModel totalBatches) {
        // New batches are appended, and the filter becomes clickable only once at least one batch
        // exists.
        if (totalBatches != null && totalBatches.getTotalBatches() != null) {

            if (totalBatches.getTotalBatches().getBatchesList() != null && totalBatches.getTotalBatches().getBatchesList().size() > 0) {
                batches.addAll(totalBatches.getTotalBatches().getBatchesList());
            }

            if (batches.size() > 0) {
                binding.selectionHeader.filterContainer.setVisibility(View.VISIBLE);
                setBatchFilterVisible(true);
            }
        }
    }

    public final void injectDependencies() {
        // Injection must come first so presenter is set, and onAttach must run before initViews,
        // which already asks the presenter for data.
        getAppComponent().inject(this);

        presenter.onAttach(this);

        initViews();
    }

    @SuppressLint("UseSparseArrays")
    public final void initViews() {
        setupToolbar();

        // Passing false attaches no click listener, so the filter cannot be opened until
        // onBatchesLoaded finds batches.
        setBatchFilterVisible(false);

        binding.selectionHeader.selectAllContainer.setTag(unselectedTag);

        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MultiItemSelector(this, false, new ArrayList<Selectable>());
        adapter.initialize();
        adapter.setListener(this);
        binding.recyclerView.setAdapter(adapter);

        selectableMap = new HashMap<>();

        // A previous selection from the caller is restored here; finishWithResult writes the same
        // keys back, so reopening the screen keeps the earlier picks.
        if (getIntent().getParcelableArrayListExtra("param_selected_items") != null) {
            ArrayList<StudentBaseModel> selectedItems = getIntent().getParcelableArrayListExtra("param_selected_items");
            if (selectedItems != null && selectedItems.size() > 0) selectedStudents.addAll(selectedItems);
        }

        if (getIntent().getParcelableArrayListExtra("param_unselected_items") != null) {
            ArrayList<StudentBaseModel> unselectedItems = getIntent().getParcelableArrayListExtra("param_unselected_items");
            if (unselectedItems != null && unselectedItems.size() > 0) unselectedStudents.addAll(unselectedItems);
        }

        // Defaults to 0 (nothing selected by default) when the caller sent no flag.
        isAllSelected = getIntent().getIntExtra("param_is_al_selected", 0);

        if (getIntent().hasExtra("param_selected_filters")) selectedFilters = getIntent().getStringExtra("param_selected_filters");

        setupSearch();

        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Load the next page once the last item becomes visible
                if (linearLayoutManager.findLastVisibleItemPosition() + 1 == linearLayoutManager.getItemCount()) {
                    // The loading flag is set before the request so repeated scroll events during
                    // one fetch do not issue duplicate page requests.
                    if (!presenter.isLoading() && presenter.hasMore()) {
                        presenter.setLoading(true);
                        presenter.fetchStudents(selectedFilters);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Created before any query change can reach the search listener, which cancels and
        // replaces it.
        searchTimer = new Timer();
        // Requests the first page of students for the restored filter, then the batch list used by
        // the filter dialog.
        presenter.fetchStudents(selectedFilters);
        fetchInitialData();

        binding.selectionHeader.secondaryView.setVisibility(View.GONE);
        binding.selectionHeader.titleText.setText(R.string.student_s);

        bindClickListeners();
    }

    public final void bindClickListeners() {
        binding.searchLayout.searchButton.setOnClickListener(view -> expandSearch());

        binding.selectionHeader.selectAllContainer.setOnClickListener(view -> toggleSelectAll());
    }

    /**
     * Without a search query, this flips the global flag and clears both exception lists, so every
     * individual pick is discarded. With a query, it moves only the listed students into one
     * exception list.
     */
    public void toggleSelectAll() {
        int isAll = 0;
        if (TextUtils.isEmpty(binding.searchLayout.searchView.getQuery())) {
            if (binding.selectionHeader.selectAllContainer.getTag().equals(unselectedTag)) {
                isAllSelected = 1;
                binding.selectionHeader.selectAllContainer.setTag(selectedTag);
            } else {
                isAllSelected = 0;
                binding.selectionHeader.selectAllContainer.setTag(unselectedTag);
            }

            selectedStudents.clear();
            unselectedStudents.clear();

            isAll = isAllSelected;
        } else {
            // With an active search, only the currently listed students are toggled
            if (binding.selectionHeader.selectAllContainer.getTag().equals(unselectedTag)) {
                selectAllFlag = 1;
                binding.selectionHeader.selectAllContainer.setTag(selectedTag);
                // Removing the listed students from both lists before adding them again keeps each
                // listed student in a single list.
                selectedStudents.removeAll(students);
                unselectedStudents.removeAll(students);
                selectedStudents.addAll(students);
            } else {
                selectAllFlag = 0;
                binding.selectionHeader.selectAllContainer.setTag(unselectedTag);
                selectedStudents.removeAll(students);
                unselectedStudents.removeAll(students);
                unselectedStudents.addAll(students);
            }
            isAll = selectAllFlag;
        }

        // Both branches pass the resulting 0 or 1 on to the adapter and to the select-all button.
        setSelectionMode(isAll);
    }

    public void showBatchFilterDialog() {
        try {
            if (isFinishing()) return;

            // Opens a full-screen dialog for choosing batches.
            final Dialog dialog = new Dialog(this, R.style.movefilter);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_bottom_sheet_batch_filter);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            dialog.show();

            RecyclerView recyclerView = dialog.findViewById(R.id.rv_batches);
            TextView applyTextView = dialog.findViewById(R.id.tv_apply);
            ImageView crossImageView = dialog.findViewById(R.id.iv_sheet_cross);
            final TextView selectAllTextView = dialog.findViewById(R.id.tv_select_all);

            // The label starts as unselect-all only when every batch is already flagged as
            // selected.
            boolean allSelected = true;
            for (BatchList batch : batches) {
                if (!batch.isSelected()) {
                    allSelected = false;
                    break;
                }
            }

            if (allSelected) {
                selectAllTextView.setText(R.string.unselect_all_caps);
            }

            // The adapter works on the result of CollectionUtils.copy, and batches is replaced
            // only on Apply, so closing with the cross does not assign the edited list.
            final ArrayList<BatchList> filterItems = CollectionUtils.copy(batches);
            final BatchFilterAdapter batchFilterAdapter = new BatchFilterAdapter(this, filterItems);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(batchFilterAdapter);

            selectAllTextView.setOnClickListener(view -> {
                // The toggle is chosen by comparing the current label with the select-all string.
                if (selectAllTextView.getText().equals(getString(R.string.select_all_caps))) {
                    selectAllTextView.setText(R.string.unselect_all_caps);
                    batchFilterAdapter.setAllSelected(true);
                } else {
                    selectAllTextView.setText(R.string.select_all_caps);
                    batchFilterAdapter.setAllSelected(false);
                }
            });

            crossImageView.setOnClickListener(view -> {
                if (dialog != null) dialog.dismiss();
            });

            // Collects the ids of the checked batches. For example, ids 4 and 9 give the filter
            // string "[4,9]", and no checked batch gives null.
            applyTextView.setOnClickListener(view -> {
                batches = batchFilterAdapter.getBatches();

                ArrayList<String> selectedBatchIds = new ArrayList<>();
                for (BatchBaseModel item : batches) {
                    if (item.isSelected()) {
                        selectedBatchIds.add(String.valueOf(item.getBatchId()));
                    }
                }

                String oldFilters = selectedFilters;

                if (selectedBatchIds.size() > 0) {
                    selectedFilters = StringUtils.join(selectedBatchIds, ",");
                    selectedFilters = "[" + selectedFilters + "]";
                    updateFilterTint(true);
                } else {
                    selectedFilters = null;
                    updateFilterTint(false);
                }

                // A changed filter discards the previous selection
                if ((selectedFilters != null && !selectedFilters.equals(oldFilters)) || (selectedFilters == null && oldFilters != null)) {
                    isAllSelected = 0;
                    selectedStudents = new ArrayList<>();
                    unselectedStudents = new ArrayList<>();
                }

                // Runs even when the filter is unchanged, so the list is always refetched from
                // page one.
                resetList();

                if (dialog != null) dialog.dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the filter in the primary color while a batch filter is active, and in the secondary
     * text color otherwise.
     */
    public final void updateFilterTint(boolean enabled) {
        if (enabled) {
            binding.selectionHeader.filterText.setTextColor(ContextCompat.getColor(StudentListActivity.this, R.color.colorPrimary));
            binding.selectionHeader.filterIcon.setColorFilter(ContextCompat.getColor(StudentListActivity.this, R.color.colorPrimary));
        } else {
            binding.selectionHeader.filterText.setTextColor(ContextCompat.getColor(StudentListActivity.this, R.color.colorSecondaryText));
            binding.selectionHeader.filterIcon.setColorFilter(ContextCompat.getColor(StudentListActivity.this, R.color.colorSecondaryText));
        }
    }

    /**
     * The tag and the visuals are updated together, so toggleSelectAll reads the same state the
     * user sees.
     */
    public final void updateSelectAllButton(boolean enable) {
        if (enable) {
            binding.selectionHeader.selectAllContainer.setTag(selectedTag);
        } else {
            binding.selectionHeader.selectAllContainer.setTag(unselectedTag);
        }

        if (enable) {
            binding.selectionHeader.selectAllText.setTextColor(ContextCompat.getColor(StudentListActivity.this, R.color.colorPrimary));
            binding.selectionHeader.selectAllCircle.setBackgroundDrawable(ContextCompat.getDrawable(StudentListActivity.this, R.drawable.shape_circle_filled_green));
        } else {
            binding.selectionHeader.selectAllText.setTextColor(ContextCompat.getColor(StudentListActivity.this, R.color.colorSecondaryText));
            binding.selectionHeader.selectAllCircle.setBackgroundDrawable(ContextCompat.getDrawable(StudentListActivity.this, R.drawable.shape_circle_filled_white_gray_outline));
        }
    }

    /**
     * The parameter shadows the field; during a search it carries selectAllFlag rather than the
     * global flag.
     */
    public final void setSelectionMode(int isAllSelected) {
        if (adapter != null ) adapter.setAllSelected(isAllSelected);
        updateSelectAllButton(isAllSelected == 1);
    }

    /**
     * Only attaches the listener; passing false neither removes an existing listener nor hides the
     * container.
     */
    public final void setBatchFilterVisible(boolean visible) {
        if (visible) {
            binding.selectionHeader.filterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBatchFilterDialog();
                }
            });
        }
    }

    public final void setupSearch() {
        binding.searchLayout.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));

        binding.searchLayout.searchView.setOnSearchClickListener(this::hideSearchClear);

        binding.searchLayout.searchView.setOnCloseListener(this::showSearchClear);

        binding.searchLayout.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Cancelling the timer and dropping posted runnables stops a pending search for
                // old text from running after the field is cleared.
                if (TextUtils.isEmpty(query)) {
                    searchTimer.cancel();
                    handler.removeCallbacksAndMessages(null);
                    presenter.setSearch(null);
                    resetList();
                } else {
                    // Debounce typing before searching
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's background thread, so the search and
                            // the list reset are posted to the main thread.
                            handler.post(() -> {
                               presenter.setSearch(query);
                               resetList();
                            });
                        }
                    }, 500L);
                }

                // Returning true marks the change as handled by this listener.
                return true;
            }
        });
    }

    /**
     * Empties the query, removes focus and collapses the search field back to its icon.
     */
    public final void clearSearch() {
        binding.searchLayout.searchView.setQuery("", false);
        binding.searchLayout.searchView.clearFocus();
        binding.searchLayout.searchView.setIconified(true);
    }

    /**
     * The search text is not passed here; the presenter already holds it from setSearch, and only
     * the filter is sent with the request.
     */
    public final void resetList() {
        if (students != null) students.clear();

        presenter.resetPaging();
        presenter.fetchStudents(selectedFilters);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void fetchInitialData() {
        presenter.fetchBatches();
    }

    /**
     * The search is cleared whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        clearSearch();
    }

    @Override
    public void onDestroy() {
        // Detaches the presenter and drops pending posted searches before the activity is torn
        // down, so no queued runnable calls resetList afterwards.
        if (presenter != null) presenter.onDetach();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back navigation finishes without setting a result, discarding changes; the Done item
        // returns them.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.option_1) {
            finishWithResult();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem doneItem = menu.findItem(R.id.option_1);
        doneItem.setTitle(R.string.done);
        return true;
    }

    /**
     * Returns the raw selection (both lists, the flag and the filter) plus a short summary text
     * for the caller to display.
     */
    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("param_unselected_items", unselectedStudents);
        intent.putParcelableArrayListExtra("param_selected_items", selectedStudents);
        intent.putExtra("param_is_al_selected", isAllSelected);
        intent.putExtra("param_selected_filters", selectedFilters);

        String selectionText = getString(R.string.text_select_student);
        if (isAllSelected == 1) {
            // When the flag is set and the adapter reports selected rows, the first one's name is
            // used, formatted as "and others" if there are more than one.
            if (adapter.getSelectedItems().size() > 0) {
                selectionText = adapter.getSelectedItems().size() > 1 ? String.format(getString(R.string.name_and_others), ((StudentBaseModel) adapter.getSelectedItems().get(0)).getName()) : ((StudentBaseModel) adapter.getSelectedItems().get(0)).getName();
            } else {
                // The counter advances for every row, including excluded ones. For rows A, B, C
                // with B unselected, the text becomes "A", then at index 2 becomes the "and
                // others" form built with C. With fewer than three rows, it is the last included
                // name.
                int counter = 0;
                for (StudentBaseModel item : students != null ? students : new ArrayList<StudentBaseModel>()) {
                    if (!containsStudent(item, unselectedStudents)) {
                        selectionText = item.getName();
                        if (counter == 2) {
                            selectionText = String.format(getString(R.string.name_and_others), item.getName());
                            break;
                        }
                    }
                    ++counter;
                }
            }
        } else if (selectedStudents.size() > 0) {
            // Without the flag, the first explicitly selected name is used, with the "and others"
            // form when more than one student is selected.
            selectionText = selectedStudents.size() > 1 ? String.format(getString(R.string.name_and_others), selectedStudents.get(0).getName()) : selectedStudents.get(0).getName();
        }
        intent.putExtra("param_selection_text", selectionText);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public void displayStudents(ArrayList<StudentBaseModel> students) {
        if (this.students == null)  this.students = new ArrayList<>();

        this.students.addAll(students);

        ArrayList<Selectable> selectables = new ArrayList<>();

        for (StudentBaseModel student : this.students) {
            if (containsStudent(student, selectedStudents)) {
                student.setSelected(true);
                selectables.add(student);
            } else if (containsStudent(student, unselectedStudents)) {
                student.setSelected(false);
            } else {
                student.setSelected(isAllSelected == 1);
                if (isAllSelected == 1) selectables.add(student);
            }
        }

        // The selected set is handed over before the items, so the rows are bound with their
        // selection already in place.
        adapter.setSelectedItems(selectables);
        adapter.setItems(this.students);

        // Shows the empty view when the adapter has no rows, for example after a search or filter
        // that matches nobody.
        if (adapter.getItemCount() < 1) {
            binding.emptyView.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.GONE);
        }

        // Without a query, the button is on only when the flag is set and no one is excluded.
        // During a search, it follows whether every listed row is selected.
        if (TextUtils.isEmpty(binding.searchLayout.searchView.getQuery())) {
            if (isAllSelected == 1 && unselectedStudents.size() == 0) {
                updateSelectAllButton(true);
            } else {
                updateSelectAllButton(false);
            }

        } else {
            updateSelectAllButton(adapter.areAllSelected());
        }
    }

    /**
     * Matches by student id rather than object identity, so copies received through the intent
     * match freshly loaded rows; it is a linear scan of the list.
     */
    public final boolean containsStudent(StudentBaseModel student, ArrayList<StudentBaseModel> list) {
        for (StudentBaseModel item : list) {
            if (item.getStudentId() == student.getStudentId()) return true;
        }

        return false;
    }

    /**
     * Removes only the first entry with a matching id, from the selected list when the flag is
     * true and from the unselected list otherwise.
     */
    public final void removeStudentFromList(StudentBaseModel student, boolean isRemovedFromSelected) {

        if (isRemovedFromSelected) {
            for (int i = 0; i < selectedStudents.size(); i++) {
                if (selectedStudents.get(i).getStudentId() == student.getStudentId()) {
                    selectedStudents.remove(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < unselectedStudents.size(); i++) {
                if (unselectedStudents.get(i).getStudentId() == student.getStudentId()) {
                    unselectedStudents.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClicked(Selectable model) {
        selectableMap.containsKey(model.getItemId());
    }

    @Override
    public void onItemTapped(Selectable model) {
        selectableMap.containsKey(model.getItemId());
    }

    /**
     * Checking moves the student from unselected to selected and turns the button on once the
     * adapter reports every row selected. Unchecking moves the student from selected to unselected
     * and turns the button off.
     */
    @Override
    public void onItemCheckChanged(Selectable model, boolean isChecked) {
        if (isChecked) {
            StudentBaseModel student = (StudentBaseModel) model;

            if (!containsStudent(student, selectedStudents)) {
                selectedStudents.add(student);
                removeStudentFromList(student, false);
            }
            if (adapter.areAllSelected()) {
                updateSelectAllButton(true);
            }

            TextUtils.isEmpty(binding.searchLayout.searchView.getQuery());
        } else {
            StudentBaseModel student = (StudentBaseModel) model;

            if (!containsStudent(student, unselectedStudents)) {
                removeStudentFromList(student, true);
                unselectedStudents.add(student);
                updateSelectAllButton(false);
            }
        }
    }

    private void hideSearchClear(View view) {
        binding.searchLayout.searchTitle.setVisibility(View.GONE);
    }

    /**
     * Returning false lets SearchView carry out its default close after the title is shown again.
     */
    private boolean showSearchClear() {
        binding.searchLayout.searchTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Expands only a collapsed search field, hiding the title so the input takes its place.
     */
    public void expandSearch() {
        if (binding.searchLayout.searchView.isIconified()) {
            binding.searchLayout.searchTitle.setVisibility(View.GONE);
            binding.searchLayout.searchView.setIconified(false);
        }
    }
}
