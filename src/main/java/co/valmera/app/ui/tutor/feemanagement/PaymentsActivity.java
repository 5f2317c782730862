/*
 * Shows fee transactions in tabs (Unpaid, Upcoming, Paid, plus Students for tutor logins) and lets
 * a tutor login switch which premium tutor's payments are viewed through a bottom sheet. onCreate
 * stores an optional tab name, injects and attaches the presenter, then runs setupViews. For a
 * tutor login the pager is not built there: presenter.fetchTutors runs instead, and the pager is
 * built later when hideProgress is called, while showTutors picks the tutor. Transactions selected
 * on the Unpaid or Upcoming tab go to PayFeeActivity under request code 776. A RESULT_OK for that
 * code refreshes the source tab and moves to Paid.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.payfee.PayFeeActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.PaymentSettingsActivity;

import d9.BaseFragment;

import java.util.ArrayList;

import javax.inject.Inject;

import adapters.BatchDetailsPagerAdapter;

import co.valmera.app.databinding.ActivityPaymentsBinding;

import unpaid.UnpaidFragment;

import upcoming.UpcomingFragment;

import utils.AppConstants;
import mj.DeeplinkHandler;
import utils.ImageLoader;

import payments.PaymentsPresenter;
import payments.PaymentsView;

import paid.PaidFragment;

import students.StudentsFragment;

import premium.PremiumDialog;

public class PaymentsActivity extends BaseActivity implements PaymentsView, UnpaidFragment.UnpaidListener,
        UpcomingFragment.UpcomingListener, StudentsFragment.StudentsListener, TutorAdapter.TutorSelectListener {

    /**
     * Injected in initPresenter, which must run before setupViews because almost every setup step
     * asks the presenter for the login type.
     */
    @Inject
    public PaymentsPresenter<PaymentsView> presenter;

    public ActivityPaymentsBinding binding;
    public BottomSheetDialog tutorBottomSheet;
    public TutorAdapter tutorAdapter;
    public BatchDetailsPagerAdapter pagerAdapter;
    public UnpaidFragment unpaidFragment;
    public UpcomingFragment upcomingFragment;
    /**
     * Set by setupHelpVideo to the first PAYMENTS entry. It stays null when there is none, and
     * then the help layout is hidden.
     */
    public HelpVideoData helpVideo = null;
    /**
     * Read by onCreateOptionsMenu to show a Pay item for non-tutor logins. It is set through
     * setPayOptionEnabled and cleared on every page change.
     */
    public boolean payOptionEnabled;
    /**
     * Matched against tab titles only after the pager exists, upper-cased, in the delayed runnable
     * at the end of setupViewPager.
     */
    public String initialTabName = null;
    /**
     * Null until selectTutor runs, so the menu handlers check for null before using it.
     */
    public TutorBaseModel selectedTutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The extra is optional; without it the pager opens on its first tab.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_TAB_NAME")) {
            initialTabName = getIntent().getStringExtra("EXTRA_TAB_NAME");
        }

        // The presenter has to be attached before setupViews, which calls it directly.
        initPresenter();
        setupViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void dismissBottomSheet(View view) {
        tutorBottomSheet.dismiss();
    }

    private void openHelpVideo(View view) {
        DeeplinkHandler.DeeplinkLauncher.launch(this, helpVideo);
    }

    @Override
    public void showTutors(GetTutorsModel getTutorsResponse) {
        // Decides the tutor by list size. An empty list shows an error and finishes. A single
        // tutor is used only if premium, otherwise the activity finishes. With more tutors, only
        // premium ones enter the sheet, and the one whose id equals the saved id is selected.
        if (getTutorsResponse.getGetTutors().getTutorsList().size() < 1) {
            showToast(getString(R.string.error_fetching_data_please_try_again));
            finish();
        } else if (getTutorsResponse.getGetTutors().getTutorsList().size() < 2) {
            TutorBaseModel baseResponse = getTutorsResponse.getGetTutors().getTutorsList().get(0);
            if (baseResponse.getPremiumStatus() == AppConstants.FlagValue.YES.getValue()) {
                selectTutor(baseResponse);
                // With a single tutor there is nothing to switch to, so the view-as control is
                // hidden.
                binding.llViewAs.setVisibility(View.GONE);
            } else {
                showToast(getString(R.string.premium_only_access));
                finish();
            }
        } else {
            binding.llViewAs.setVisibility(View.VISIBLE);

            // Clearing first keeps a repeated response from adding the same tutors twice.
            tutorAdapter.clear();
            boolean selected = false;

            for (TutorBaseModel tutorBaseModel : getTutorsResponse.getGetTutors().getTutorsList()) {
                if (tutorBaseModel.getPremiumStatus() == AppConstants.FlagValue.YES.getValue()) {
                    tutorAdapter.addTutor(tutorBaseModel);
                    // Example: tutors A (not premium), B (premium, id 7) and C (premium, id 9)
                    // with saved id 9. The adapter holds B and C, and C is selected. With saved id
                    // 5, nothing matches here, so B, the first adapter entry, is selected below.
                    if (tutorBaseModel.getTutorId() == presenter.getSavedTutorId()) {
                        selectTutor(tutorBaseModel);
                        selected = true;
                    }
                }
            }

            if (!selected) {
                // No premium tutor was added, so there is nothing the user may view.
                if (tutorAdapter.getItemCount() < 1) {
                    showToast(getString(R.string.premium_only_access));
                    finish();
                } else {
                    selectTutor(tutorAdapter.getTutorList().get(0));
                }
            }
        }
    }

    public final void openFeeRecord() {
        Intent intent = new Intent(this, FeeRecordActivity.class);
        // Uses request code 991. onActivityResult acts only on 776, so this screen's result does
        // not trigger a refresh here.
        startActivityForResult(intent, 991);
    }

    public final void openPayFee() {
        // The fragment at the current pager index decides which tab's selection is paid for. On
        // the Paid or Students tab, or with an empty selection, nothing is launched.
        BaseFragment currentFrag = (BaseFragment) pagerAdapter.getItem(binding.viewPager.getCurrentItem());
        Intent intent = new Intent(this, PayFeeActivity.class);
        if (currentFrag instanceof UnpaidFragment) {
            ArrayList<FeeTransaction> selectedFees = unpaidFragment.getSelectedTransactions();
            if (selectedFees != null && selectedFees.size() > 0) {
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", selectedFees);
                startActivityForResult(intent, 776);
            }
        } else if (currentFrag instanceof UpcomingFragment) {
            ArrayList<FeeTransaction> selectedFees = upcomingFragment.getSelectedTransactions();
            if (selectedFees != null && selectedFees.size() > 0) {
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", selectedFees);
                startActivityForResult(intent, 776);
            }
        }
    }

    public final void openPaymentSettings() {
        Intent intent = new Intent(this, PaymentSettingsActivity.class)
                .putExtra("PARAM_CURRENT_TUTOR_ID", selectedTutor.getTutorId());
        startActivity(intent);
    }

    public void showBottomSheet() {
        tutorBottomSheet.show();
    }

    public void onPaymentSuccess() {
        // Only the tab the payment came from is marked for refresh and reloaded, because the
        // current page has not changed since openPayFee.
        BaseFragment currentFrag = (BaseFragment) pagerAdapter.getItem(binding.viewPager.getCurrentItem());
        if (currentFrag instanceof UnpaidFragment) {
            unpaidFragment.setRefreshRequired(true);
            unpaidFragment.refreshData();
        } else if (currentFrag instanceof UpcomingFragment) {
            upcomingFragment.setRefreshRequired(true);
            upcomingFragment.refreshData();
        }

        // Looks up the Paid tab by its title and scrolls to it smoothly, so the new payment is in
        // view.
        binding.viewPager.setCurrentItem(pagerAdapter.getTabPosition(getString(R.string.paid_caps)), true);
    }

    public final void selectTutor(TutorBaseModel tutorBaseModel) {
        // Keeps the header, the sheet's check mark and the presenter's active tutor in step for
        // one choice.
        selectedTutor = tutorBaseModel;
        tutorAdapter.setSelectedTutorId(tutorBaseModel.getTutorId());
        binding.tvTutorName.setText(tutorBaseModel.getName());
        ImageLoader.loadImageWithInitials(binding.ivTutorImage, tutorBaseModel.getImageUrl(),
                tutorBaseModel.getName());
        // -1 stands for the logged-in tutor's own account
        presenter.setActiveTutorId(tutorBaseModel.getTutorId() == presenter.getLoggedInTutorId() ? -1 : tutorBaseModel.getTutorId());
    }

    public final void setupBottomSheet() {
        // Built once in setupViews, before any tutor list arrives. The adapter starts empty with
        // selection -1, so no row shows a check mark until selectTutor sets an id.
        tutorBottomSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_user_list, null);
        TextView tvHeading = sheetView.findViewById(R.id.tv_heading);
        RecyclerView rvUsers = sheetView.findViewById(R.id.rv_users);
        TextView tvCancel = sheetView.findViewById(R.id.tv_cancel);

        tvHeading.setText(R.string.view_as);
        // The adapter is created and stored in one step. showTutors and selectTutor both use
        // tutorAdapter, so this method has to run before fetchTutors.
        rvUsers.setAdapter(tutorAdapter = new TutorAdapter(this, new ArrayList<>(), -1, this));
        rvUsers.setLayoutManager(new LinearLayoutManager(this));

        // Cancel only closes the sheet. Choosing a row goes to onTutorSelected instead.
        tvCancel.setOnClickListener(this::dismissBottomSheet);

        tutorBottomSheet.setContentView(sheetView);
    }

    public final void setupViewAsButton() {
        binding.llViewAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheet();
            }
        });
    }

    public final void initPresenter() {
        getAppComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setupHelpVideo() {
        // When the presenter returns no list, the help layout is left as inflated and gets no
        // click listener.
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData data : presenter.getHelpVideos()) {
                if (data != null && data.getType().equals(AppConstants.HelpVideoType.PAYMENTS.getValue())) {
                    helpVideo = data;
                    break;
                }
            }

            // The help button is shown only to tutor logins, even when a payments video exists.
            if (helpVideo != null && presenter.isTutorLogin()) {
                binding.layoutHelpVideo.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelpVideo.tvHelpText.setText(helpVideo.getButtonText());
            } else {
                binding.layoutHelpVideo.getRoot().setVisibility(View.GONE);
            }

            // The listener is set even when the layout is hidden. openHelpVideo launches whatever
            // helpVideo holds at click time.
            binding.layoutHelpVideo.getRoot().setOnClickListener(view -> openHelpVideo(view));
        }
    }

    public final void setupViewPager() {
        // The tabs are added in a fixed order, and getTabPosition later finds them by title.
        pagerAdapter = new BatchDetailsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTab(getString(R.string.unpaid));
        pagerAdapter.addTab(getString(R.string.upcoming_caps));
        pagerAdapter.addTab(getString(R.string.paid_caps));
        // The Students tab and its fragment exist only for tutor logins.
        if (presenter.isTutorLogin()) {
            pagerAdapter.addTab(getString(R.string.view_pager_batch_details_students));
        }

        // Reuse fragments already restored by the fragment manager
        unpaidFragment = (UnpaidFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(),
                binding.viewPager.getId(), pagerAdapter.getTabPosition(getString(R.string.unpaid)));
        // No restored fragment was found, so a new one is made. The flag passed in is true for
        // student or parent logins.
        if (unpaidFragment == null) {
            unpaidFragment = UnpaidFragment.newInstance(presenter.isStudentLogin() || presenter.isParentLogin());
        }
        // Each registered fragment is also kept in a field, because openPayFee, onPaymentSuccess
        // and the page listener use those references directly.
        pagerAdapter.registerFragment(unpaidFragment);

        upcomingFragment = (UpcomingFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(),
                binding.viewPager.getId(), pagerAdapter.getTabPosition(getString(R.string.upcoming_caps)));
        if (upcomingFragment == null) {
            upcomingFragment = UpcomingFragment.newInstance(presenter.isStudentLogin() || presenter.isParentLogin());
        }
        pagerAdapter.registerFragment(upcomingFragment);

        PaidFragment paidFragment = (PaidFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(),
                binding.viewPager.getId(), pagerAdapter.getTabPosition(getString(R.string.paid_caps)));
        if (paidFragment == null) {
            paidFragment = PaidFragment.newInstance(presenter.isStudentLogin() || presenter.isParentLogin());
        }
        pagerAdapter.registerFragment(paidFragment);

        if (presenter.isTutorLogin()) {
            StudentsFragment studentsFragment = (StudentsFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(),
                    binding.viewPager.getId(), pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_students)));
            if (studentsFragment == null) {
                studentsFragment = StudentsFragment.newInstance();
            }
            pagerAdapter.registerFragment(studentsFragment);
        }

        binding.viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, so all pages are kept rather than destroyed when swiped
        // away, and the fragment fields stay attached.
        binding.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int j) {
                // Pages load lazily: a fragment fetches its data the first time its page is
                // selected.
                BaseFragment currentFrag = (BaseFragment) pagerAdapter.getItem(j);
                if (!currentFrag.isLoaded()) {
                    currentFrag.loadData();
                }
                // Clears both payable tabs and hides the Pay option, so a selection made on one
                // tab cannot be paid from another.
                upcomingFragment.resetSelection();
                unpaidFragment.resetSelection();
                setPayOptionEnabled(false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Open the tab requested through the intent once the pages are set up
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The name is upper-cased before lookup, so a lower-case extra can match an
                // upper-case title. getTabPosition returns -1 for an unknown name, and then the
                // current tab stays.
                if (!TextUtils.isEmpty(initialTabName) && pagerAdapter.getTabPosition(initialTabName.toUpperCase()) != -1) {
                    binding.viewPager.setCurrentItem(pagerAdapter.getTabPosition(initialTabName.toUpperCase()));
                }
            }
        }, 250);
    }

    /**
     * setPayOptionEnabled calls this again after changing payOptionEnabled, the flag
     * onCreateOptionsMenu reads.
     */
    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(getString(R.string.drawer_option_payments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupViews() {
        setupToolbar();
        // The bottom sheet, and with it tutorAdapter, must exist before fetchTutors, whose result
        // fills the adapter.
        setupBottomSheet();
        if (presenter.isTutorLogin()) {
            presenter.fetchTutors();
        } else {
            setupViewPager();
        }
        setupHelpVideo();
        setupViewAsButton();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tutor logins get the payments menu with add and settings items. Other logins get a
        // single Pay item, and only while payOptionEnabled is true. Returning true keeps an empty
        // menu valid.
        if (presenter.isTutorLogin()) {
            getMenuInflater().inflate(R.menu.menu_payments, menu);
        } else if (payOptionEnabled) {
            getMenuInflater().inflate(R.menu.menu_single_option, menu);
            menu.findItem(R.id.option_1).setTitle(R.string.pay);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.item_add) {
            // Adding a fee record needs a premium selected tutor. A null tutor, for example before
            // tutors load, opens the premium dialog instead.
            if (selectedTutor != null && selectedTutor.getPremiumStatus() == AppConstants.FlagValue.YES.getValue()) {
                openFeeRecord();
            } else {
                PremiumDialog premiumDialog = new PremiumDialog();
                premiumDialog.show(getSupportFragmentManager(), PremiumDialog.TAG);
            }
            return true;
        } else if (item.getItemId() == R.id.item_settings) {
            // Settings use the same premium check as the add item.
            if (selectedTutor != null && selectedTutor.getPremiumStatus() == AppConstants.FlagValue.YES.getValue()) {
                openPaymentSettings();
            } else {
                PremiumDialog premiumDialog = new PremiumDialog();
                premiumDialog.show(getSupportFragmentManager(), PremiumDialog.TAG);
            }
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            // Pay only appears for non-tutor logins, and openPayFee does nothing without selected
            // transactions.
            openPayFee();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setPayOptionEnabled(boolean enabled) {
        // Called through the implemented listener interfaces when a tab's selection changes.
        payOptionEnabled = enabled;
        setupToolbar();
    }

    @Override
    public void setFeeFilter(int filterId) {
        presenter.updateFeeFilter(filterId);
    }

    @Override
    public void onTutorSelected(TutorBaseModel tutorBaseModel) {
        // Saves the chosen id and starts a fresh instance, whose showTutors reselects it by that
        // saved id. No tab extra is passed, so the new screen opens on its first tab.
        presenter.saveTutorId(tutorBaseModel.getTutorId());
        startActivity(new Intent(this, PaymentsActivity.class));
        finish();
    }

    @Override
    public void hideProgress() {
        // For tutor logins this is where the pager is built, after tutors are fetched. For other
        // logins setupViews has already built it.
        setupViewPager();
    }

    @Override
    public void onEmptyState() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from PayFeeActivity, request 776, is handled. The fee record
        // result (991) and cancelled payments are ignored.
        if (requestCode == 776 && resultCode == Activity.RESULT_OK) {
            onPaymentSuccess();
        }
    }

    @Override
    public void onReloadRequested() {
        // The reload is skipped unless the Unpaid fragment exists, is attached and has not loaded
        // yet, so it is never fetched twice.
        if (unpaidFragment != null && unpaidFragment.isAdded() && !unpaidFragment.isLoaded()) {
            unpaidFragment.loadData();
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before injection assigned the presenter.
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
