/*
 * Lists fee structures and lets the user add, edit or delete them. onCreate builds the view
 * binding, injects and attaches the presenter and creates the adapter, then asks the presenter for
 * the structures. Results come back through onStructuresLoaded, onStructureDeleted and
 * onLoadError. Adding and editing both open FeeStructureActivity for a result under one request
 * code, and a RESULT_OK return clears the list and fetches it again. A delete must be confirmed in
 * a dialog before the presenter is asked to carry it out.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.FeeStructureModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity;

import ei.MvpPresenter;
import ei.StructuresSettingsView;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.databinding.StructuresSettingsBinding;

import dialogs.ConfirmDialog;

import dialoglisteners.ConfirmDialogListener;

public class StructuresSettingsActivity extends BaseActivity implements StructuresSettingsView, StructuresAdapter.StructureActionListener {

    @Inject
    public MvpPresenter<StructuresSettingsView> presenter;

    public StructuresAdapter adapter;
    public StructuresSettingsBinding binding;

    /**
     * Add and edit launches share this code, so onActivityResult handles both in the same way.
     */
    private static final int STRUCTURE_ADD_UPDATE_REQUEST = 7532;


    public final void setupListeners() {
        binding.addStructureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddStructure();
            }
        });
    }


    /**
     * Injection has to happen before the presenter field is used, since the field stays null until
     * the app component fills it.
     */
    public final void setupPresenter() {
        getAppComponent().injectStructuresSettingsActivity(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.manage_fee_structures);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void initViews() {
        setupToolbar();
        // The adapter starts with an empty list, and onStructuresLoaded fills it once the
        // presenter answers.
        adapter = new StructuresAdapter(this, new ArrayList<>(), this);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setupListeners();
    }

    /**
     * The list is not changed here; rows are removed in the onStructureDeleted callback.
     */
    public final void showDeleteDialog(int templateId, int ezEMIAllowed){
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_fee_template), null);
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick() {
                showToast(getString(R.string.deleting_template));
                presenter.deleteStructure(templateId, presenter.getRequestParam());
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), ConfirmDialog.TAG);
    }

    @Override
    public void onEditStructure(FeeStructure structure) {
        // The structure is passed under the key param_fee_structure, while openAddStructure starts
        // the same activity without this extra.
        startActivityForResult(new Intent(this, FeeStructureActivity.class).putExtra("param_fee_structure", structure), STRUCTURE_ADD_UPDATE_REQUEST);
    }

    @Override
    public void onStructureDeleted(int pos) {
        showToast(getString(R.string.structure_deleted_successfully));
        // removeStructure compares the value it receives with structure ids, not with list
        // indexes.
        adapter.removeStructure(pos);
    }

    @Override
    public void onDeleteStructure(FeeStructure structure) {
        showDeleteDialog(structure.getId(), structure.getEzEMIAllowed());
    }

    @Override
    public void onLoadError() {
        showToastRes(R.string.error_load);
        finish();
    }

    @Override
    public void onStructuresLoaded(FeeStructureModel response) {
        // Clearing first makes a reload replace the rows instead of adding duplicates after them.
        adapter.clearItems();
        adapter.addStructures(response.getStructures());

        // The empty view is switched both ways, so a reload that brings rows back hides it again.
        if(adapter.getItemCount() < 1){
            binding.emptyView.setVisibility(View.VISIBLE);
        }
        else{
            binding.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == STRUCTURE_ADD_UPDATE_REQUEST && resultCode == RESULT_OK){
            //refresh fee structures
            adapter.clearItems();
            // The list is fetched again so that it shows the added or changed structure; the rows
            // come back through onStructuresLoaded.
            presenter.fetchStructures(presenter.getRequestParam());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = StructuresSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // setupPresenter must run before initViews and the fetch, because the fetch uses the
        // injected presenter and its callbacks use the adapter made in initViews.
        setupPresenter();
        initViews();

        presenter.fetchStructures(presenter.getRequestParam());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem addButton = menu.findItem(R.id.option_1);
        addButton.setIcon(R.drawable.ic_add_plus);
        // An empty title leaves only the plus icon, which opens the same add screen as the add
        // view.
        addButton.setTitle("");
        return true;
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before injection ran.
        if(presenter != null){
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if(item.getItemId() == R.id.option_1){
            openAddStructure();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openAddStructure() {
        startActivityForResult(new Intent(this, FeeStructureActivity.class), STRUCTURE_ADD_UPDATE_REQUEST);
    }
}
