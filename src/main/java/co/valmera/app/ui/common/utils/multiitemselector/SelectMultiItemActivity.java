/*
 * Lets the user pick several Selectable items passed in the "param_selectable_list" extra, then
 * returns the chosen ones. onCreate first fills selectedItems with the items already marked
 * selected, then setupFragment shows a MultiItemSelectFragment. Once that fragment signals it is
 * ready, its selection callbacks keep selectedItems up to date. The single menu option switches
 * between select all and deselect all, tracked by allSelected. Done returns both the selected
 * items and the full list with RESULT_OK.
 */
package co.valmera.app.ui.common.utils.multiitemselector;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;

import java.util.ArrayList;

import co.valmera.app.databinding.SelectBinding;

public class SelectMultiItemActivity extends BaseActivity {

    public ArrayList<Selectable> items;
    public ArrayList<Selectable> selectedItems;
    public SelectBinding binding;
    public MultiItemSelectFragment itemFragment;
    public boolean allSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SelectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // If the intent or the extra is missing, the activity shows an error toast and finishes
        // without setting a result.
        if (getIntent() != null && getIntent().getParcelableArrayListExtra("param_selectable_list") != null) {
            items = getIntent().getParcelableArrayListExtra("param_selectable_list");
            selectedItems = new ArrayList<>();
            // selectedItems must exist before collectSelectedItems adds the pre-selected items to
            // it.
            collectSelectedItems();
            setupFragment();
        } else {
            showToast(getString(R.string.error_in_selection));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller the default RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem menuItem = menu.findItem(R.id.option_1);
        // The title shows whichever action comes next; invalidateOptionsMenu in onItemDeselected
        // and setupToolbar cause this method to run again.
        if (allSelected) {
            menuItem.setTitle(R.string.deselect_all);
        } else {
            menuItem.setTitle(R.string.select_all);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.option_1) {

            // Only flips the flag and asks the fragment to change selection; selectedItems itself
            // changes only through the listener callbacks.
            if (allSelected) {
                this.itemFragment.deselectAll();
                allSelected = false;
            } else {
                this.itemFragment.selectAll();
                allSelected = true;
            }
            // Setting the support action bar again makes the menu rebuild with the new title.
            setupToolbar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupFragment() {
        setupToolbar();
        FragmentTransaction trasnsaction = getSupportFragmentManager().beginTransaction();
        this.itemFragment = MultiItemSelectFragment.newInstance(items, getString(R.string.done), true);
        // The selection listener is attached only once the fragment reports it is ready.
        this.itemFragment.setOnReadyListener(this::attachSelectionListener);
        this.itemFragment.setOnDoneClickListener(this::submitSelection);
        trasnsaction.replace(R.id.frame_layout, itemFragment, MultiItemSelectFragment.TAG);
        trasnsaction.commit();
    }

    private void attachSelectionListener() {
        itemFragment.setSelectionListener(new MultiItemSelector.MultiItemSelectorListener() {
            @Override
            public void onSelectionChanged(Selectable selectable, boolean isSelected) {

            }

            @Override
            public void onItemSelected(Selectable selectable) {
                // The contains check, which relies on Selectable.equals, keeps duplicates out when
                // an already-collected item is selected again.
                if (!selectedItems.contains(selectable)) {
                    selectedItems.add(selectable);
                }
            }

            @Override
            public void onItemDeselected(Selectable selectable) {
                if (selectedItems.contains(selectable)){
                    selectedItems.remove(selectable);
                }
                // Any single deselection means not everything is selected, so the menu goes back
                // to offering "select all".
                allSelected = false;
                invalidateOptionsMenu();
            }
        });
    }

    private void submitSelection() {
        // With nothing selected the activity stays open and shows a toast instead of returning an
        // empty result.
        if (selectedItems != null && selectedItems.size() > 0) {
            returnResult(selectedItems);
        } else {
            showToast(getString(R.string.atleast_one_should_be_selected));
        }
    }

    public final void collectSelectedItems() {
        for (Selectable item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
    }

    public final void returnResult(ArrayList<Selectable> itemsSelected) {
        Intent intent = new Intent();
        // The chosen items go under "param_selected_items" and the full original list under
        // "PARAM_ITEMS", both in the same result intent.
        intent.putParcelableArrayListExtra("param_selected_items", itemsSelected).putParcelableArrayListExtra("PARAM_ITEMS", items);
        setResult(RESULT_OK, intent);
        finish();
    }
}
