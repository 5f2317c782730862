/*
 * Lists registered users page by page through an injected presenter and lets the tutor search,
 * filter by user type, and delete one or several users after a confirmation dialog.
 * fetchUsers(true) clears the adapter and resets pagination before loading, while
 * fetchUsers(false) appends the next page when the list is scrolled to its end. Selection is kept
 * in selectedUsers, a map from user id to true, which the adapter fills through listener
 * callbacks; onUsersLoaded reads it to restore check marks on reloaded rows. Typing in the search
 * box is debounced with a Timer and posted back through a Handler. The filter bottom sheet builds
 * one radio row per entry of filterOptions, and the chosen label becomes selectedFilter, which is
 * passed to every load.
 */
package co.valmera.app.ui.tutor.deleteuser;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.R;
import co.valmera.app.data.model.user.DeleteUserApiModel;
import co.valmera.app.data.model.user.DeleteUserModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;

import mvp.Presenter;
import mvp.DeleteUsersView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import co.valmera.app.databinding.DeleteUserBinding;

import mj.CollectionUtils;

import dialogs.ConfirmDialog;
import dialoglisteners.ConfirmDialogListener;

import jc.ViewUtils;

public class DeleteUserActivity extends BaseActivity implements DeleteUsersView, DeleteUserAdapter.DeleteUserAdapterListener {

    @Inject
    public Presenter<DeleteUsersView> presenter;

    /**
     * Used as a set of selected user ids; every stored value is true.
     */
    public Map<Integer, Boolean> selectedUsers;
    public DeleteUserAdapter adapter;
    public DeleteUserBinding binding;
    /**
     * Holds the label text of the active filter, not an index. It is compared against row labels
     * and the all-users string, and passed to presenter.loadUsers.
     */
    public String selectedFilter;
    public String[] filterOptions;
    public Timer searchTimer;
    public Handler handler;
    public boolean isSelectionMode = false;
    public boolean parentLoginAvailable = true;
    public BottomSheetDialog filterBottomSheet;
    // The first check event only marks the current filter and is not applied
    public boolean isFilterBusy = false;

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DeleteUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Injection must come before setupViews, which calls the presenter for the parent-login
        // config and the first load.
        injectDependencies();
        setupViews();

        // Created after setupViews has wired up the search listener and the delete and selection
        // callbacks that use them.
        searchTimer = new Timer();
        handler = new Handler();
        selectedUsers = new HashMap<>();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back leaves that mode instead of the screen: it drops every
        // selection, restores the toolbar, and reloads from the first page so rows are rebound
        // unchecked.
        if (isSelectionMode) {
            isSelectionMode = false;
            selectedUsers.clear();
            setupToolbar();
            adapter.setSelectionMode(false);
            fetchUsers(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Detaching stops the presenter from calling back into this destroyed activity. Clearing
        // the handler drops any debounced search that is still waiting to be posted.
        if (presenter != null)
            presenter.detachView();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void setupSearchView() {
        binding.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        binding.searchView.setOnSearchClickListener(this::onSearchOpened);
        binding.searchView.setOnCloseListener(this::onSearchClosed);
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // An empty query acts only once the search view has been laid out (width above
                // zero). It then cancels any pending search, clears the presenter's query by
                // passing null, and reloads from page one.
                if (TextUtils.isEmpty(query)) {
                    if (binding.searchView.getWidth() > 0) {
                        searchTimer.cancel();
                        handler.removeCallbacksAndMessages(null);
                        presenter.searchUsers(null);
                        fetchUsers(true);
                    }
                } else {
                    // Debounce typing before searching
                    searchTimer.cancel();
                    // A cancelled Timer cannot schedule again, so each keystroke replaces it. For
                    // example, typing "a" and then "b" within 500 ms cancels the "a" task, and
                    // only "ab" is searched.
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the search is posted to
                            // the Handler created in onCreate so that it runs on that thread's
                            // looper.
                            handler.post(() -> searchUsers(query));
                        }
                    }, 500);
                }

                return true;
            }
        });
    }

    private void searchUsers(String query) {
        // The query is stored on the presenter first, so the refresh that follows, and any later
        // page loads, use it.
        presenter.searchUsers(query);
        fetchUsers(true);
    }

    private boolean onSearchClosed() {
        ((LinearLayout.LayoutParams) binding.searchView.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
        binding.searchView.requestLayout();
        binding.tvTitle.setVisibility(View.VISIBLE);
        // Returning false lets SearchView carry out its own collapse after the width is restored.
        return false;
    }

    private void onSearchOpened(View view) {
        ((LinearLayout.LayoutParams) binding.searchView.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        binding.searchView.requestLayout();
        binding.tvTitle.setVisibility(View.GONE);
    }

    public final void setupToolbar() {
        if (isSelectionMode) {
            // btnDelete is hidden here. onCreateOptionsMenu, which AppCompat reruns after
            // setSupportActionBar, decides its final visibility.
            binding.btnDelete.setVisibility(View.GONE);
            binding.toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        } else {
            binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        }
        // This is called again on every mode change so the new navigation icon and title take
        // effect and the options menu is rebuilt.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.registered_users);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem menuItem1 = menu.findItem(R.id.option_1);
        if (isSelectionMode) {
            // In selection mode the option's text is blanked and the floating delete button takes
            // its place.
            menuItem1.setTitle("");
            binding.btnDelete.setVisibility(View.VISIBLE);
        } else {
            binding.btnDelete.setVisibility(View.GONE);
            menuItem1.setTitle(getString(R.string.select));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's navigation icon goes through onBackPressed, so the close cross in
            // selection mode only exits that mode.
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.option_1) {
            if (isSelectionMode) {
                selectedUsers.isEmpty();
            } else {
                isSelectionMode = true;
                // Switching the adapter rebinds every row with check boxes; setupToolbar then
                // swaps the icon and triggers the menu rebuild.
                adapter.setSelectionMode(true);
                setupToolbar();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void injectDependencies() {
        getAppComponent().inject(this);
        // The presenter can only report back after attachView, which needs the presenter that
        // inject has just set.
        presenter.attachView(this);
    }

    public final void setupViews() {
        setupToolbar();
        setupSearchView();

        // With no parent-login config, parentLoginAvailable keeps its default of true and the
        // filter row stays visible.
        if (presenter.getParentLoginConfig() != null)
            parentLoginAvailable = ViewUtils.isTrue(presenter.getParentLoginConfig().isParentLoginAvailable());

        binding.llFilter.setVisibility(ViewUtils.getVisibility(parentLoginAvailable));
        // The order here fixes the row indexes used by showFilterSheet and selectFilter; index 0,
        // all users, is the starting filter.
        filterOptions = new String[]{getString(R.string.all_users), getString(R.string.view_pager_batch_details_students), getString(R.string.parents_caps)};
        selectedFilter = filterOptions[0];
        adapter = new DeleteUserAdapter(this, new ArrayList<>(), this, isSelectionMode);
        binding.rvUsers.setLayoutManager(new LinearLayoutManager(this));
        binding.rvUsers.setAdapter(adapter);
        binding.rvUsers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads the next page once the last row is visible. For example, with 20 rows, a
                // last visible position of 19 gives 19 + 1 == 20. The isLoading and hasMorePages
                // checks stop repeated scroll events from requesting the same page twice or asking
                // past the end.
                if ((linearLayoutManager.findLastVisibleItemPosition() + 1) == linearLayoutManager.getItemCount() && !presenter.isLoading() && presenter.hasMorePages()) {
                    fetchUsers(false);
                }
            }
        });
        fetchUsers(true);
        binding.btnDelete.setOnClickListener(this::onDeleteClicked);
        binding.llFilter.setOnClickListener(this::showFilterSheet);
        setupSearchClear();
    }

    public final void fetchUsers(boolean refresh) {
        // A refresh empties the list and restarts paging, so results begin at page one; without
        // it, the new page is appended to the rows already shown.
        if (refresh) {
            adapter.clearUsers();
            presenter.resetPagination();
        }
        presenter.loadUsers(selectedFilter);
    }

    @Override
    public void onUsersLoaded(DeleteUserApiModel.DeleteUsersData users) {
        // A null result changes nothing on screen, including the count and the empty view.
        if (users != null) {

            // Any filter other than all users turns the filter label blue and shows the dotted
            // filter icon, marking that a filter is active.
            if (!selectedFilter.equals(getString(R.string.all_users))) {
                ((TextView) binding.llFilter.findViewById(R.id.tvFilter)).setTextColor(ContextCompat.getColor(this, R.color.royalblue));
                binding.llFilter.findViewById(R.id.ivFilter).setBackground(CollectionUtils.getDrawable(R.drawable.ic_filter_green_dot_color_blue, this));
            } else {
                ((TextView) binding.llFilter.findViewById(R.id.tvFilter)).setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText));
                binding.llFilter.findViewById(R.id.ivFilter).setBackground(CollectionUtils.getDrawable(R.drawable.ic_filter_outline, this));
            }

            // The label is placed in front of the count. For example, a filter label "X" with a
            // count of 12 shows "X (12)".
            binding.tvUsersCount.setText(String.format(Locale.getDefault(), selectedFilter + " (%d)", users.getCount()));

            for (DeleteUserModel deleteUserModel : users.getUsers()) {
                // Check marks are restored from selectedUsers by id, so selections survive
                // reloads, searches and later pages.
                deleteUserModel.setSelected(selectedUsers.containsKey(deleteUserModel.getId()));
            }
            adapter.addUsers(users.getUsers());
            // This is checked after appending, so the empty view appears only when no rows are
            // shown at all, not when a later page comes back empty.
            if (adapter.getItemCount() < 1) {
                binding.tvEmpty.setVisibility(View.VISIBLE);
            } else {
                binding.tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    public final void setupSearchClear() {
        binding.ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
    }

    public void clearSearch() {
        // Tapping the search icon only expands the search field when it is collapsed, hiding the
        // title in its place; it does not clear any query.
        if (binding.searchView.isIconified()) {
            binding.tvTitle.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    private void onDeleteClicked(View view) {
        if (selectedUsers.isEmpty()) {
            showSnackbar(getString(R.string.select_one_user_at_least));
        } else if (selectedUsers.size() == 1) {
            // With a single entry, its id is taken from the key set so the single-user dialog
            // wording is used.
            List<Integer> userIds = new ArrayList<>(selectedUsers.keySet());
            showDeleteConfirmation(true, userIds.get(0));
        } else {
            showDeleteConfirmation(false, null);
        }
    }

    public final void showDeleteConfirmation(boolean isOneUser, Integer userId) {
        // isOneUser picks between the single-user and the bulk texts for the message and the
        // warning.
        final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(isOneUser ? R.string.delete_user_msg : R.string.delete_selected_users), getString(isOneUser ? R.string.user_deletion_alert : R.string.all_users_deletion_warning));
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick() {
                if (isOneUser) {
                    ArrayList<Integer> delete = new ArrayList<>();
                    delete.add(userId);
                    presenter.deleteUsers(delete);
                } else {
                    // In bulk mode the ids are read from selectedUsers when the user confirms, not
                    // when the dialog opens.
                    presenter.deleteUsers(new ArrayList<>(selectedUsers.keySet()));
                }
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), ConfirmDialog.TAG);
    }

    @Override
    public void onUserSelectionChanged(DeleteUserModel user, boolean isSelected) {
        if (isSelected) {
            // Selection is keyed by user id, so the same user reached through different pages or
            // rows counts once.
            selectedUsers.put(user.getId(), true);
        } else {
            if (selectedUsers.containsKey(user.getId())) {
                selectedUsers.remove(user.getId());
            }
        }
    }

    @Override
    public void onRefresh() {
        fetchUsers(true);
    }

    @Override
    public void onDeleteSingleUser(DeleteUserModel user) {
        showDeleteConfirmation(true, user.getId());
    }

    @Override
    public void onUserClicked(DeleteUserModel user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The id is passed as a String extra, not an int.
        intent.putExtra("EXTRA_USER_ID", String.valueOf(user.getId()));
        startActivity(intent);
    }

    private void showFilterSheet(View view) {
        // A new sheet and new rows are built on each opening, so they always reflect the current
        // selectedFilter.
        filterBottomSheet = new BottomSheetDialog(this);
        filterBottomSheet.setContentView(R.layout.layout_bottom_sheet_registered_user_filter);

        LinearLayout filterList = filterBottomSheet.findViewById(R.id.llFilters);
        if (filterList != null) {
            filterList.removeAllViews();

            for (int i = 0; i < filterOptions.length; i++) {
                String filterNameOption = filterOptions[i];
                final int index = i;
                View filterView = LayoutInflater.from(this).inflate(R.layout.layout_item_filter_checkbox, filterList, false);
                TextView filterNameView = filterView.findViewById(R.id.tvFilterName);
                filterNameView.setText(filterNameOption);
                RadioButton filterCheckView = filterView.findViewById(R.id.rbFilter);

                // This listener is attached before setChecked below, so checking the current
                // filter's row fires it once. When the user then taps another row, the listener
                // sees isFilterBusy true, stores that row's label, applies it and closes the
                // sheet.
                filterCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b && isFilterBusy) {
                            selectedFilter = filterNameView.getText().toString();
                            selectFilter(index);
                            filterBottomSheet.dismiss();
                        }
                        if (!isFilterBusy) {
                            isFilterBusy = true;
                        }
                    }
                });

                // Tapping the label checks its radio button, which runs the same listener as
                // tapping the button itself.
                filterNameView.setOnClickListener(view12 -> selectRadioButton(filterCheckView, view12));

                filterList.addView(filterView);

                // Only a row whose label equals selectedFilter starts checked; this is the check
                // event that sets isFilterBusy.
                if (filterNameView.getText().toString().equals(selectedFilter)) {
                    filterCheckView.setChecked(true);
                }
            }
        }

        // Cancel only dismisses the sheet; the dismiss listener still resets isFilterBusy for the
        // next opening.
        filterBottomSheet.findViewById(R.id.tvCancel).setOnClickListener(this::dismissFilterSheet);

        filterBottomSheet.setOnDismissListener(this::onFilterSheetDismissed);

        filterBottomSheet.show();
    }


    public static void selectRadioButton(RadioButton button, View view) {
        button.setChecked(true);
    }


    private void onFilterSheetDismissed(DialogInterface dialogInterface) {
        // Resetting the flag makes the initial check on the next opening count as marking again,
        // not as a choice.
        isFilterBusy = false;
    }

    private void dismissFilterSheet(View view) {
        filterBottomSheet.dismiss();
    }

    public final void selectFilter(int index) {
        LinearLayout filterList = filterBottomSheet.findViewById(R.id.llFilters);
        if (filterList != null) {
            // Each row is inflated on its own, so checking one radio button does not uncheck the
            // others; every row is unchecked here first.
            for (int i = 0; i < filterList.getChildCount(); i++) {
                View filterItemView = filterList.getChildAt(i);
                RadioButton filterCheckView = filterItemView.findViewById(R.id.rbFilter);
                filterCheckView.setChecked(false);
            }

            LinearLayout selectedFilterView = (LinearLayout) filterList.getChildAt(index);
            // An index past the row count returns null, and then neither the filter nor the list
            // changes.
            if (selectedFilterView != null) {
                TextView filterNameView = selectedFilterView.findViewById(R.id.tvFilterName);
                String filterName = filterNameView.getText().toString();
                selectedFilter = filterName;
                RadioButton filterCheckView = selectedFilterView.findViewById(R.id.rbFilter);
                filterCheckView.setChecked(true);
                // Reloads from page one with the new filter while the sheet is still open; the
                // caller dismisses it afterwards.
                fetchUsers(true);
            }
        }
    }
}
