/*
 * Shows one announcement or notice passed in through the intent, with its text, a time-and-creator
 * line and its attachments, and lets allowed users edit or delete it. onCreate reads the intent in
 * batch mode (a batch code is present) or online-course mode, then injects and attaches the
 * presenter before building views, because the toolbar, dialogs and premium check all query it.
 * Online-course edits use an inline input dialog, while batch edits open CreateMessageActivity.
 * Deletion goes through a confirm dialog. The presenter reports back through onNoticeEdited or
 * onNoticeDeleted, which hand the item back to the caller and close the screen.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;

import announcementpreview.AnnouncementPreviewPresenter;
import announcementpreview.AnnouncementPreviewView;

import jc.ViewUtils;

import javax.inject.Inject;

import co.valmera.app.databinding.ActivityAnnouncementPreviewBinding;

import utils.AppConstants;

import dialogs.ConfirmDialog;
import dialogs.InputDialogFragment;

import dialoglisteners.ConfirmDialogListener;
import dialoglisteners.InputDialogListener;

import premium.PremiumDialog;

public class AnnouncementPreviewActivity extends BaseActivity implements AnnouncementPreviewView {

    public ActivityAnnouncementPreviewBinding binding;

    @Inject
    public AnnouncementPreviewPresenter<AnnouncementPreviewView> presenter;
    public NoticeHistoryItem noticeItem;
    public AttachmentAdapter attachmentAdapter;
    public String batchCode, batchName;
    /**
     * In batch mode the owner id and pro status default to -1 when their extras are absent, and
     * the checks below treat an owner id of -1 as "no owner known". In online-course mode they
     * stay at the int default of 0.
     */
    public int batchId, batchOwnerId, batchOwnerProStatus;
    public BatchCoownerSettings coownerSettings;
    public ConfirmDialog deleteDialog;
    public InputDialogFragment editDialog;
    /**
     * A courseId of -1 marks batch mode, which the menu condition relies on. isEditable stays YES
     * in batch mode and is read from the item only for online courses.
     */
    public int courseId = -1, isEditable = AppConstants.FlagValue.YES.getValue();
    public boolean isOnlineCourse = false;

    /**
     * To close the activity by providing a result
     * @param deleteFlag flag to decide if item was deleted or edited
     */
    public final void finishWithResult(boolean deleteFlag) {
        // The returned extra carries noticeItem, so any description change made in onNoticeEdited
        // reaches the caller.
        Intent intent = new Intent();
        intent.putExtra("param_notice_item", noticeItem);
        // The caller tells deletion (768) apart from edit (767) by result code alone.
        if (deleteFlag)
            setResult(768, intent);
        else
            setResult(767, intent);
        finish();
    }

    /**
     * Sets up the notice details view
     */
    public final void bindNoticeDetails() {
        binding.noticeLayout.descriptionText.setText(noticeItem.getDescription());

        binding.noticeLayout.timeText.setText(presenter.formatTimeWithCreator(noticeItem.getTime(), noticeItem.getTutorName()));

        // An empty attachment list hides the container. The list is dereferenced directly, so it
        // is expected to be non-null.
        if (noticeItem.getAttachments().size() > 0)
            binding.noticeLayout.attachmentsContainer.setVisibility(View.VISIBLE);
        else
            binding.noticeLayout.attachmentsContainer.setVisibility(View.GONE);

        binding.noticeLayout.headerLayout.headerDivider.setVisibility(View.GONE);
    }

    /**
     * Sets up adapter for the announcement attachments RecyclerView
     */
    public final void setupAttachments() {
        binding.attachmentsRecycler.setHasFixedSize(true);
        binding.attachmentsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Only called when the item has at least one attachment, so the adapter is never built for
        // an empty list.
        attachmentAdapter = new AttachmentAdapter(this, noticeItem.getAttachments(), presenter, false, false);
        binding.attachmentsRecycler.setAdapter(attachmentAdapter);
    }

    /**
     * Sets up confirm dialog for the delete notice option
     */
    public final void setupDeleteDialog() {
        String title;
        // Notice wording is used only for an online course whose organization build type is 6.
        // Missing organization details or any other case falls back to announcement wording. The
        // same test picks the titles and toasts elsewhere in this class.
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6)
            title = getString(R.string.delete_notice);
        else
            title = getString(R.string.delete_announcement);
        deleteDialog = ConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.delete),
                title, getString(R.string.are_you_sure_delete_notice));

        deleteDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                hideKeyboard();
                // Deletion is by id only, and success comes back asynchronously through
                // onNoticeDeleted.
                presenter.deleteNotice(noticeItem.getId());
            }

            @Override
            public void onNegativeClick() {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * To initialise the presenter
     */
    public final void initPresenter() {
        // Injection must come before onAttach, since the presenter field is null until injected.
        getAppComponent().inject(this);
        presenter.onAttach(this);
    }

    /**
     * Sets up input dialog for the edit notice option
     */
    public final void setupEditDialog() {
        String title;
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6)
            title = getString(R.string.edit_notice);
        else
            title = getString(R.string.edit_announcement);

        editDialog = InputDialogFragment.newInstance(title,
                getString(R.string.cancel), getString(R.string.done),
                getString(R.string.enter_your_message),
                true, noticeItem.getDescription());

        editDialog.setListener(new InputDialogListener() {
            @Override
            public void onNegativeClick(String editedMessage) {
                // Resetting to the original description means a reopened dialog won't show the
                // discarded edit.
                editDialog.setInputText(noticeItem.getDescription());
                editDialog.dismiss();
            }

            @Override
            public void onPositiveClick(String editedMessage) {
                // Empty text only shows a toast and sends nothing. The dialog is still dismissed
                // below in both branches.
                if (TextUtils.isEmpty(editedMessage)) {
                    showToast(getString(R.string.empty_announcement_desc));
                } else {
                    hideKeyboard();

                    // Only the text changes: the item's existing attachments are sent back
                    // unchanged along with the course id.
                    presenter.editNotice(courseId, noticeItem.getId(),
                            editedMessage, noticeItem.getAttachments());
                }
                editDialog.dismiss();
            }
        });
    }

    /**
     * To set up the toolbar
     */
    public final void setupToolbar() {
        Toolbar toolbarView = findViewById(R.id.toolbar);
        toolbarView.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbarView);

        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6)
            getSupportActionBar().setTitle(R.string.notice_details);
        else
            getSupportActionBar().setTitle(R.string.announcement_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * To initialise the views
     */
    public final void initViews() {
        setupToolbar();

        ViewUtils.setNestedScrollingEnabled(binding.noticeLayout.contentLayout, false);

        ViewUtils.setNestedScrollingEnabled(binding.attachmentsRecycler, false);

        bindNoticeDetails();

        // With no attachments, a placeholder text is shown instead and no adapter is created.
        if (noticeItem.getAttachments().size() > 0) {
            setupAttachments();
            binding.noAttachmentsText.setVisibility(View.GONE);
        } else {
            binding.noAttachmentsText.setVisibility(View.VISIBLE);
        }

        // Both dialogs are built once here and reused for every menu tap, so they need noticeItem
        // and the presenter to already be set.
        setupDeleteDialog();
        setupEditDialog();

        // The return value is ignored here. The call runs for its side effect of warning about
        // expired premium as soon as the screen opens.
        checkPremiumAccess();
    }

    @Override
    public void onNoticeEdited(String newContentText) {
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6)
            showToast(getString(R.string.notice_edited));
        else
            showToast(getString(R.string.announcement_edited));
        // Updating the local item before finishing makes the new text travel back in the result
        // intent.
        noticeItem.setDescription(newContentText);
        finishWithResult(false);
    }

    /**
     * To check premium access of the batch owner
     * @return the access to batch for coaching
     */
    public final boolean checkPremiumAccess() {
        // The check only blocks when the user is logged in, the owner is known, this is not an
        // online course and the owner's pro status equals NO. For example, an online course or an
        // owner id of -1 always returns true.
        if (presenter.isLoggedIn() && batchOwnerId != -1 && !isOnlineCourse && batchOwnerProStatus == AppConstants.FlagValue.NO.getValue()) {
            if (presenter.isBatchOwner(batchOwnerId)) {
                // The owner is offered the premium purchase dialog, while anyone else gets a
                // dismissible error instead.
                new PremiumDialog().show(getSupportFragmentManager(), PremiumDialog.TAG);
            } else {
                showErrorResDismissible(R.string.premium_expired_purchase_again, false);
            }
            return false;
        }
        return true;
    }

    /**
     * To check permission of Faculty
     * @return the access to batch for faculty
     */
    public final boolean hasPermission() {
        if (batchOwnerId == -1)
            return true;
        // Access is allowed when no co-owner settings exist, when the current user owns the batch,
        // or when announcement permission is YES. In online-course mode coownerSettings is null,
        // so this returns true.
        return coownerSettings == null || presenter.isBatchOwner(batchOwnerId) || coownerSettings.getAnnouncementPermission() == AppConstants.FlagValue.YES.getValue();
    }

    /**
     * Returns the batch code, or a label for the online course
     */
    @Override
    public String getBatchIdentifier() {
        // This local shadows the batchName field. For example, courseId 12 yields "Online Course
        // 12".
        String batchName;
        if (isOnlineCourse) {
            batchName = "Online Course " + courseId;
        } else {
            batchName = batchCode;
        }
        return batchName;
    }

    @Override
    public void onNoticeDeleted() {
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6)
            showToast(getString(R.string.notice_deleted));
        else
            showToast(getString(R.string.announcement_deleted));
        finishWithResult(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAnnouncementPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Without a notice item the screen closes before the presenter is injected.
        if (getIntent() != null && getIntent().getParcelableExtra("param_notice_item") != null) {

            noticeItem = getIntent().getParcelableExtra("param_notice_item");

            // The batch code is checked first, so an intent carrying both a batch code and the
            // online-course flag is treated as batch mode.
            if (getIntent().getStringExtra("PARAM_BATCH_CODE") != null) {
                batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
                batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
                batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
                batchOwnerId = getIntent().getIntExtra("PARAM_BATCH_OWNER_ID", -1);
                batchOwnerProStatus = getIntent().getIntExtra("PARAM_BATCH_OWNER_PRO_STATUS", -1);
                coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            } else if (getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)) {
                courseId = getIntent().getIntExtra("PARAM_COURSE_ID", -1);
                isOnlineCourse = getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false);
                // isOnlineCourse becomes true only in this branch. Batch mode leaves it false.
                isEditable = noticeItem.getIsEditable();
            } else {
                // Neither mode matches, so the screen closes and returns early, leaving the
                // presenter uninjected.
                finish();
                return;
            }

            initPresenter();

            initViews();

        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Editable notices can be changed by their creator, or by anyone when no course is set
        if (presenter.isLoggedIn() && isEditable == AppConstants.FlagValue.YES.getValue() && (presenter.getCurrentUser().getId() == noticeItem.getCreatedByUser() || courseId == -1)) {
            // When the condition fails, no edit or delete options are added and only the home
            // button remains.
            inflater.inflate(R.menu.menu_edit_delete, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The null check covers the early finish paths in onCreate that skip injection.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // Online-course edits skip the premium and permission checks and open the inline
            // dialog that was built in setupEditDialog.
            if (isOnlineCourse) {
                editDialog.show(getSupportFragmentManager(), InputDialogFragment.TAG);
            } else {
                if (checkPremiumAccess()) {
                    if (hasPermission()) {
                        if (noticeItem != null) {
                            // Batch edits hand the notice over to the compose screen, marked with
                            // the announcement-edit message type. This screen closes right after
                            // launching it.
                            Intent intent = new Intent(this, CreateMessageActivity.class);
                            intent.putExtra("PARAM_BATCH_CODE", batchCode);
                            intent.putExtra("PARAM_BATCH_ID", batchId);
                            intent.putExtra("param_message_type", "type_announcement_edit");
                            intent.putExtra("PARAM_NOTICE", noticeItem);
                            intent.putExtra("PARAM_BATCH_NAME", batchName);
                            startActivityForResult(intent, 555);
                            finish();
                        }
                    } else {
                        showSnackbarRes(R.string.faculty_access_error);
                    }
                }
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            // Deletion runs both checks in either mode. For online courses both pass, because
            // checkPremiumAccess short-circuits on isOnlineCourse and coownerSettings is null.
            if (checkPremiumAccess()) {
                if (hasPermission()) {
                    deleteDialog.show(getSupportFragmentManager(), ConfirmDialog.TAG);
                } else {
                    showSnackbarRes(R.string.faculty_access_error);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
