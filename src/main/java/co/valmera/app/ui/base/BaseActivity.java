/*
 * Base screen that concrete activities extend: onCreate builds a per-activity dependency
 * component, injects DataManager, SchedulerProvider and ViewModelFactory, then wires app-wide
 * RxJava buses to UI reactions. The logout bus subscription lives from onCreate to onDestroy,
 * while the deeplink and action bus subscriptions are made in onResume and disposed in onPause, so
 * those events reach a screen only while it is in the foreground. Device checks (emulator and root
 * markers, attestation results) can raise a non-cancelable dialog that finishes the screen or ends
 * the process. Permission requests pass through a PermissionDialog and then PermissionManager, and
 * a saved per-permission denial map decides when the app settings page opens. Results, downloads
 * and view events end in overridable hooks that are empty or minimal here.
 */
package co.valmera.app.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.Permissions;
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.safetynet.DeviceAttestationData;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.settings.SettingsActivity;

import com.google.android.material.snackbar.Snackbar;

import component.AppComponent;
import component.DaggerAppComponent;

import config.AppConfig;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import data.DataManager;

import dialogs.PermissionDialog;

import io.reactivex.disposables.Disposable;

import events.DeeplinkEvent;
import events.LogoutEvent;

import io.reactivex.functions.Consumer;

import jc.ViewUtils;

import module.ActivityModule;

import mvp.ScreenView;
import mvp.ViewModelFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import permissions.PermissionManager;
import permissions.PermissionRequest2;

import schedulers.SchedulerProvider;

import utils.AppConstants;
import utils.AttestationHelper;
import mj.CollectionUtils;
import utils.ImageLoader;
import utils.LocaleHelper;
import utils.LocaleStore;
import mj.Logger;
import utils.NetworkUtils;
import utils.PermissionUseCase;
import remoteconfig.RemoteConfigSetup;

import versions.AndroidVersionChecks;

/**
 * Abstract so that each screen supplies its own layout and overrides the hooks it needs;
 * onDownloadComplete, onDialogAction, onEmptyState, onFeeSettingsLoaded, onNavigateRequired and
 * the permission callbacks are empty in this class.
 */
public abstract class BaseActivity extends AppCompatActivity implements ScreenView {
    static {
        // Runs once when the class is loaded, before any subclass instance exists, so vector
        // drawables referenced from resources can be inflated by AppCompat on every screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Shared by showProgressDialog, dismissProgressDialog, isPermissionDialogShowing and the
     * ShowProgress action event; each show cancels the previous instance first, so this field
     * holds at most one live dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Kept apart from progressDialog: only showLoadingDialog and dismissLoadingDialog touch it,
     * while showLoading and hideLoading go through progressDialog instead.
     */
    public ProgressDialog loadingDialog;
    public AlertDialog castDialog;
    public AlertDialog devSettingsDialog;
    /**
     * Holds only snackbars made by showSnackbarWithAction and showErrorSnackbar; showSnackbar goes
     * through CollectionUtils and never sets it, so dismissSnackbar cannot hide that one.
     */
    public Snackbar snackbar;

    /**
     * The injected fields are null until appComponent.inject(this) runs in onCreate, so nothing
     * that reads them may be called earlier, for example from attachBaseContext.
     */
    @Inject
    public DataManager dataManager;

    @Inject
    public SchedulerProvider schedulerProvider;

    @Inject
    public ViewModelFactory vmFactory;

    /**
     * Built once per activity in onCreate; getAppComponent and getActivityComponent both return
     * this same instance.
     */
    public AppComponent appComponent;

    /**
     * Set on the first LogoutEvent and never reset in this class, so each activity instance
     * launches SettingsActivity for logout at most once even if the bus emits again.
     */
    public boolean logoutHandled = false;
    /**
     * Lives from onCreate until onDestroy, unlike the three disposables below, which onPause
     * disposes and onResume or sendDeeplink recreate.
     */
    public Disposable busDisposable;
    public Disposable deeplinkDisposable;
    /**
     * Holds the trackDeeplink call from sendDeeplink, so a deeplink report still in flight is
     * cancelled when the screen pauses.
     */
    public Disposable apiDisposable;
    public Disposable actionDisposable;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy; both steps swallow
     * exceptions so a failed registration does not break teardown.
     */
    public BroadcastReceiver downloadReceiver;
    /**
     * Set in onCreate to the content frame; enableTouch and disableTouch2 do nothing but log while
     * it is null.
     */
    public ViewGroup parentView;


    /**
     * The android.R.id.content frame that holds the screen's layout; onCreate casts it to
     * ViewGroup for parentView.
     */
    private View getContentView2() { return findViewById(android.R.id.content);}

    /**
     * Turns touch back on for the whole content tree through ImageLoader.setTouchEnabled;
     * disableTouch2 is the inverse with the same null guard.
     */
    public void enableTouch() {
        if (parentView != null) {
            ImageLoader.setTouchEnabled(parentView, true);
        }
        else Logger.log(BaseActivity.class.getSimpleName(),
                "call setParentView() before using enable/disableTouch() methods");
    }

    public void disableTouch2() {
        if (parentView != null) {
            ImageLoader.setTouchEnabled(parentView, false);
        }
        else Logger.log(BaseActivity.class.getSimpleName(),
                "call setParentView() before using enable/disableTouch() methods");
    }

    public void setParentView2(ViewGroup parentView) {
        this.parentView = parentView;
    }

    /**
     * Returns true as soon as any one marker matches, checked left to right with short-circuiting;
     * for example a Build.PRODUCT of "sdk" ends the check at the first test, and a null ANDROID_ID
     * alone is also enough.
     */
    @SuppressLint("HardwareIds")
    public static boolean isEmulator(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String product = Build.PRODUCT;

        return "sdk".equals(product)
                || "google_sdk".equals(product)
                || (androidId == null)
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static boolean isDeviceRooted(Context context) {
        // res records the emulator result: test-keys and the su binary count only on a
        // non-emulator, while the Superuser.apk file counts on any device. An emulator built with
        // test-keys and without Superuser.apk therefore returns false here.
        boolean res = isEmulator(context);

        String buildTags = android.os.Build.TAGS;
        if (!res && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        File file = new File("/system/xbin/su");
        return !res && file.exists();
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    // ---- offline downloads ----
    /** The component the screens inject themselves from. */
    public AppComponent getActivityComponent() {
        return appComponent;
    }

    public Application getApplicationInstance() {
        return getApplication();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getBoolean yields false when the key is absent, so a restored bundle without it
        // sets the flag to false rather than keeping the TRUE default.
        if (savedInstanceState != null) {
            isPermissionDialogCancelable = savedInstanceState.getBoolean("IS_PERMISSION_DIALOG_CANCELABLE");
        }

        // Injection must run before anything reads dataManager, schedulerProvider or helper; the
        // application must be a ValmeraApplication or this cast throws.
        appComponent = DaggerAppComponent.builder().activityModule(new ActivityModule(this))
                .applicationComponent(((ValmeraApplication) getApplication()).getApplicationComponent()).build();
        appComponent.inject(this);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and translucent status cleared for
        // setStatusBarColor to take effect, which is why these three calls run together in this
        // order.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Done after injection and window setup so enableTouch and disableTouch2 work from the
        // first subclass call after super.onCreate.
        setParentView2((ViewGroup) getContentView2());

        // Non-logout events on this bus are ignored by handleLogoutEvent; stream errors go to
        // logBusError, after which RxJava ends this subscription.
        this.busDisposable = ((ValmeraApplication) getApplicationContext()).getLogoutBus()
                .toObservable()
                .subscribe(this::handleLogoutEvent, BaseActivity::logBusError);

        // The warning dialog does not stop onCreate: the rest of setup still runs, and the screen
        // finishes only when its single button is pressed, since the dialog cannot be cancelled.
        if (isDeviceUnsafe()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.this_app_dont_work_on_emulator_rootes_device)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }

        // Observation is bound to this activity's lifecycle, so attestation results arrive only
        // while the screen is active.
        observeDeviceAttestation();

        // Captured by the receiver below so onReceive can query status without fetching the
        // service again.
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // For each completion broadcast it reads the download's row and turns it into a single
        // onDownloadComplete call, passing the id through so an override can match it against the
        // downloads it enqueued.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 is the default used when the broadcast carries no id; such broadcasts are
                // dropped with no callback.
                if (downloadId == -1) return;

                // Query the download manager for the status of the download
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                // An empty cursor means the download manager has no row for the id, which is
                // reported the same way as a failed download.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String uri = cursor.getString(columnIndex);
                        try {
                            File fileToOpen = new File(Uri.parse(uri).getPath());
                            Uri uriToOpem = Uri.parse(uri);
                            onDownloadComplete(downloadId, status, fileToOpen.getAbsolutePath(),uriToOpem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any status other than successful, such as pending, paused or failed, is
                        // passed on as STATUS_FAILED with null path and URI, so the override never
                        // sees the original status.
                        onDownloadComplete(downloadId, DownloadManager.STATUS_FAILED, null,null);
                    }
                } else {
                    onDownloadComplete(downloadId, DownloadManager.STATUS_FAILED, null,null);
                }
            }
        };
        try {
            // Registration failures are printed and swallowed; downloadReceiver stays assigned,
            // and onDestroy's unregister is guarded for that case.
            registerReceiver(downloadReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the download receiver with either STATUS_SUCCESSFUL plus a file path and URI, or
     * STATUS_FAILED with both null.
     */
    public void onDownloadComplete(Long id, int status, String filePath,Uri uriToOpen) {

    }

    /**
     * Opens SettingsActivity with a PARAM_LOG_OUT extra whose value is an empty string; this
     * screen is not finished here.
     */
    private void handleLogoutEvent(Object event) throws Exception {
        if (event instanceof LogoutEvent) {
            if (!logoutHandled) {
                logoutHandled = true;
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("PARAM_LOG_OUT", "");
                startActivity(intent);
            }
        }
    }

    /**
     * Wraps only the throwable's message in a new Exception before logging it, so the original
     * exception is not attached as the cause.
     */
    public static void logBusError(Throwable throwable) throws Exception {
        CollectionUtils.logException(new Exception(throwable.getMessage()));
    }

    @Override
    public void onDestroy() {
        // Disposed before super.onDestroy so no logout event can start SettingsActivity from a
        // screen being torn down.
        if (busDisposable != null && !busDisposable.isDisposed()) {
            busDisposable.dispose();
        }

        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on the destruction of every activity that extends this class, clearing the shared
        // RemoteConfigSetup singleton each time.
        RemoteConfigSetup.INSTANCE.clear();
        super.onDestroy();
    }

    public void showLoadingDialog() {
        // Cancelling first keeps at most one loading dialog referenced by loadingDialog; the
        // previous one would otherwise stay on screen with no handle left to close it.
        dismissLoadingDialog();
        loadingDialog = CollectionUtils.showLoadingDialog(this);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    public void hideKeyboard() {
        // The keyboard is tied to a focused view's window token, so when nothing has focus the
        // call is skipped and any visible keyboard stays.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Asks Android for the permissions; the answer comes back in onRequestPermissionsResult. */
    public void requestPermissionsWithCode(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    public void showKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Empty here, so callers such as the FeeSettingsLoaded branch leave progressDialog as it is
     * unless a subclass overrides this.
     */
    @Override
    public void hideProgress() {
    }

    @Override
    public void onError(String message) {
        // A null message falls back to the api_default_error string; both paths show an indefinite
        // snackbar with a dismiss action.
        if (message != null) {
            showErrorSnackbar(message, true);
        } else {
            showErrorSnackbar(getString(R.string.api_default_error), true);
        }
    }

    @Override
    public void showSnackbar(String message) {
        // Delegates to CollectionUtils, so the snackbar it shows is not stored in the snackbar
        // field.
        CollectionUtils.showSnackbar(this, findViewById(android.R.id.content), message);
    }

    public void showSnackbarWithAction(String message, final String actionMsg) {
        // Any snackbar held in the field is dismissed first so only one indefinite snackbar from
        // this class is visible; the action button only dismisses it.
        dismissSnackbar();
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionMsg, this::onSnackbarActionClicked);
        snackbar.show();
    }


    /**
     * Snackbars made here never time out: with showDismiss false, the snackbar stays until another
     * one replaces it or dismissSnackbar is called.
     */
    public void showErrorSnackbar(String message, boolean showDismiss) {
        dismissSnackbar();
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        if (showDismiss) snackbar.setAction(R.string.dismiss, this::onSnackbarDismissClicked);
        snackbar.show();
    }

    @Override
    public void showSnackbarRes(int messageRes) {
        showSnackbar(getString(messageRes));
    }

    public void showErrorResDismissible(int messageRes, boolean showDismiss) {
        showErrorSnackbar(getString(messageRes), showDismiss);
    }

    @Override
    public void showErrorRes(int messageRes) {
        // Routes through onError rather than straight to the snackbar, so a subclass overriding
        // onError also handles resource-based errors.
        onError(getString(messageRes));
    }


    /**
     * Only calls super and does not call setIntent, so getIntent() keeps returning the intent that
     * first started the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three subscriptions end on pause, so deeplink and action events posted while the
        // screen is in the background are not handled by it.
        if (deeplinkDisposable != null && !deeplinkDisposable.isDisposed()) {
            deeplinkDisposable.dispose();
        }
        if (apiDisposable != null && !apiDisposable.isDisposed()) {
            apiDisposable.dispose();
        }
        if (actionDisposable != null && !actionDisposable.isDisposed()) {
            actionDisposable.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // super runs first; PermissionManager then gets the raw result so the onResult callback
        // built in requestPermissions or requestPermissionsLegacy can fire.
        PermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubscribing on every resume pairs with the disposal in onPause, so each bus has one
        // live subscription while the screen is in front.
        subscribeDeeplinkEvents();
        subscribeActionEvents();
    }

    public final void subscribeDeeplinkEvents() {
        deeplinkDisposable = ((ValmeraApplication) getApplicationContext())
                .getDeeplinkBus().toObservable().subscribe(this::handleDeeplinkEvent, BaseActivity::logDeeplinkError);
    }

    /**
     * Other event types on the deeplink bus are ignored; a DeeplinkEvent's model is reported to
     * the server through sendDeeplink.
     */
    private void handleDeeplinkEvent(Object event) throws Exception {
        if (event instanceof DeeplinkEvent) {
            sendDeeplink(((DeeplinkEvent) event).getDeeplink());
        }
    }

    public static void logDeeplinkError(Throwable throwable) throws Exception {
        CollectionUtils.logException(new Exception(throwable.getMessage()));
    }

    public final void sendDeeplink(DeeplinkModel deeplinkModel) {
        // The call runs on the IO scheduler and returns to the UI scheduler; both the response and
        // any error are ignored, so a failed report has no visible effect.
        apiDisposable = dataManager.trackDeeplink(dataManager.getRequestToken(), buildDeeplinkParams(deeplinkModel))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(new Consumer<BaseResponseModel>() {
                    @Override
                    public void accept(BaseResponseModel baseResponseModel) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
    }

    /**
     * Wraps six deeplink fields in a "deeplink" object, giving a body like
     * {"deeplink":{"screen":…,"paramOne":…,"paramTracking":…}}; Gson stores a null getter value as
     * JSON null, and a null model throws on the first getter.
     */
    public final JsonObject buildDeeplinkParams(DeeplinkModel deeplinkModel) {
        JsonObject jsonBuilder = new JsonObject();

        jsonBuilder.addProperty("screen", deeplinkModel.getScreen());
        jsonBuilder.addProperty("paramOne", deeplinkModel.getParamOne());
        jsonBuilder.addProperty("paramTwo", deeplinkModel.getParamTwo());
        jsonBuilder.addProperty("paramThree", deeplinkModel.getParamThree());
        jsonBuilder.addProperty("paramFour", deeplinkModel.getParamFour());
        jsonBuilder.addProperty("paramTracking", deeplinkModel.getParamTracking());

        JsonObject bodyBuilder = new JsonObject();
        bodyBuilder.add("deeplink", jsonBuilder);
        return bodyBuilder;
    }

    public final void subscribeActionEvents() {
        actionDisposable = ((ValmeraApplication) getApplicationContext()).getActionBus().toObservable()
                .subscribe(this::handleActionEvent, BaseActivity::logActionError);
    }

    /**
     * Checks the event against each ViewEvent type in turn and acts on the first match; types
     * matching none are only logged at verbose level.
     */
    private void handleActionEvent(Object event) throws Exception {
        if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowErrorMessage) {
            onError(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowErrorMessage) event).getMessage());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowRetryDialog) {
            onDialogAction(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowRetryDialog) event).getBundle(),
                    ((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowRetryDialog) event).getAction(),
                    ((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowRetryDialog) event).getType());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowMessageDialog) {
            // Text and resource message are concatenated with no separator; a message "Done." with
            // resource text "Retry later" shows "Done.Retry later", and when both are missing an
            // empty toast is shown.
            StringBuilder message = new StringBuilder();
            if (ViewUtils.isNotEmpty(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowMessageDialog) event).getMessage())) {
                message.append(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowMessageDialog) event).getMessage());
            }
            if (((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowMessageDialog) event).getMessageRes() != null) {
                message.append(getString(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowMessageDialog) event).getMessageRes()));
            }
            showToast(message.toString());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ReloadApp) {
            // ReloadApp sends the user to the login landing screen and finishes this one.
            navigateToLogin();
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.OpenDashboard) {
            // OpenDashboard only clears the app's notifications here; no screen is opened by this
            // class.
            cancelAllNotifications();
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ClearAppData) {
            restartApplication();
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowProgress) {
            // A false flag cancels progressDialog through dismissProgressDialog.
            if (((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowProgress) event).isShowing()) {
                showProgressDialog();
            } else {
                dismissProgressDialog();
            }
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.FeeSettingsLoaded) {
            // hideProgress is empty here, so only a subclass override hides anything before
            // onFeeSettingsLoaded receives the settings.
            hideProgress();
            onFeeSettingsLoaded(((BaseViewModel.BaseViewModelCompanion.ViewEvent.FeeSettingsLoaded) event).getFeeSettings());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.CloseFeeDialog) {
            // CloseFeeDialog is mapped to the onEmptyState hook, which is empty in this class.
            onEmptyState();
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.LeadCreated) {
            CreateLeadResponse leadResponse = ((BaseViewModel.BaseViewModelCompanion.ViewEvent.LeadCreated) event).getResponse();

            // A null response is skipped; openLeadLink further checks for missing data or an empty
            // link.
            if (leadResponse != null) {
                openLeadLink(leadResponse);
            }
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.SyncComplete) {
            onNavigateRequired();
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.BlockedPackagesLoaded) {
            saveBlockedPackages(((BaseViewModel.BaseViewModelCompanion.ViewEvent.BlockedPackagesLoaded) event).getPackages());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.NavigateToRoute) {
            // NavigateToRoute only shows its message as a snackbar; no navigation happens in this
            // class.
            showSnackbar(((BaseViewModel.BaseViewModelCompanion.ViewEvent.NavigateToRoute) event).getMessage());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.SocketEventReceived) {
            onSocketEvent(((BaseViewModel.BaseViewModelCompanion.ViewEvent.SocketEventReceived) event).getEvent());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.CmsBlockedPackagesLoaded) {
            // The CMS list is saved under its own key, apart from the list saved for
            // BlockedPackagesLoaded.
            saveCmsBlockedPackages(((BaseViewModel.BaseViewModelCompanion.ViewEvent.CmsBlockedPackagesLoaded) event).getPackages());
        }

        else if (event instanceof BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowConflictError) {
            navigateToLoginWithMessage(((BaseViewModel.BaseViewModelCompanion.ViewEvent.ShowConflictError) event).getMessage());
        }

        else {
            Log.v("WARNING:","Unrecognised Action Received in BaseActivity");
        }
    }

    public static void logActionError(Throwable throwable) throws Exception {
        CollectionUtils.logException(new Exception(throwable.getMessage()));
    }

    @Override
    public void showToast(String message) {
        CollectionUtils.showToast(this, message);
    }

    @Override
    public void showToastRes(int messageRes) {
        showToast(getString(messageRes));
    }

    /**
     * Passed to both PermissionDialog constructors to control whether the dialog can be cancelled;
     * boxed, so a null assigned by a subclass would reach the dialog unchanged.
     */
    public Boolean isPermissionDialogCancelable = Boolean.TRUE;

    @Override
    public void showProgressDialog() {
        dismissProgressDialog();
        // Cancelling first means repeated ShowProgress(true) events keep a single dialog on
        // screen.
        progressDialog = CollectionUtils.showProgressDialog(this);
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Reports on progressDialog, the same dialog showProgressDialog manages; no PermissionDialog
     * state is consulted.
     */
    public boolean isPermissionDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public boolean isInternetConnected() {
        return NetworkUtils.isConnected(getApplicationContext());
    }

    @TargetApi(23)
    public boolean isPermissionGranted(String permission) {
        boolean result;

        // On versions with media permissions, a storage permission counts as granted only when all
        // three READ_MEDIA permissions are granted, and this branch returns at once without
        // touching the saved denial map.
        if (AndroidVersionChecks.INSTANCE.usesMediaPermissions() && (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
            int imagePermission = ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_IMAGES);
            int videoPermission = ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_VIDEO);
            int audioPermission = ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_AUDIO);

            return imagePermission == PackageManager.PERMISSION_GRANTED && videoPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            // Where write storage is deprecated, WRITE_EXTERNAL_STORAGE is checked as
            // READ_EXTERNAL_STORAGE, and the later map cleanup uses the remapped name.
            if (AndroidVersionChecks.INSTANCE.isWriteStorageDeprecated() && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            result = ContextCompat.checkSelfPermission(ValmeraApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED;
        }

        // A granted permission loses its saved denial entry, so a later denial is again counted as
        // a first one; for example a granted camera check removes the camera key and writes the
        // map back.
        if (result) {
            Map<String, Boolean> savedPermissions = dataManager.getPermissionStatusMap();
            if (savedPermissions != null) {
                savedPermissions.remove(permission);
                dataManager.setPermissionStatusMap(savedPermissions);
            }
        }

        return result;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The stored language and country become an override configuration;
        // applyOverrideConfiguration works only before resources are first read, so it runs ahead
        // of super.attachBaseContext.
        LocaleStore localeWrapper = new LocaleStore(newBase);
        String language = localeWrapper.getLanguage();
        String country = localeWrapper.getCountry();
        Configuration configuration = LocaleHelper.INSTANCE.createConfiguration(language, country);
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    public void showCastDialog() {
        // Built once and reused; the isShowing check below means repeated calls do not stack
        // dialogs, and its only button finishes the screen.
        if (castDialog == null) {
            castDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.label_cast_dialog)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .create();
        }

        if (!castDialog.isShowing()) {
            castDialog.show();
        }
    }

    public void dismissCastDialog() {
        if (castDialog != null && castDialog.isShowing()) {
            castDialog.dismiss();
        }
    }

    public void showDevSettingsDialog() {
        // Same lazy, single-instance pattern as castDialog; the button opens developer settings
        // and finishes the screen.
        if (devSettingsDialog == null) {
            devSettingsDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.label_content_dialog)
                    .setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                                finish();
                            } catch (ActivityNotFoundException e) {
                                showToastRes(R.string.goto_dev_settings_turn_debugging_off);
                                e.printStackTrace();
                            }
                        }
                    })
                    .create();
        }

        if (!devSettingsDialog.isShowing()) {
            devSettingsDialog.show();
        }
    }

    public void dismissDevSettingsDialog() {
        if (devSettingsDialog != null && devSettingsDialog.isShowing()) {
            devSettingsDialog.dismiss();
        }
    }

    /**
     * Default only logs; screens that react to socket events override it, and the action bus
     * delivers them through SocketEventReceived.
     */
    public void onSocketEvent(GlobalSocketEvent event) {
        Log.v("GSE","received");
    }

    @Override
    public void onEmptyState() {

    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {

    }

    @Override
    public void onNavigateRequired() {

    }

    @Override
    public void openLeadLink(CreateLeadResponse response) {
        // A null data object or an empty lead link shows the invalid link toast; otherwise the
        // link is opened with ACTION_VIEW.
        if (response.getData() == null || TextUtils.isEmpty(response.getData().getLead_link())) {
            showToastRes(R.string.invalid_lead_link);
        } else {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(response.getData().getLead_link()));
            startActivity(openLinkIntent);
        }
    }

    public String getAuthToken() {
        return dataManager.getAuthToken();
    }

    @Override
    public Integer getVerificationStatus() {
        // Returns the configured org id boxed through Integer.valueOf.
        return Integer.valueOf(AppConfig.INSTANCE.getOrgId());
    }

    @Override
    public void onDialogAction(Bundle bundle, String action, String type) {
    }

    public boolean isDeviceUnsafe() {
        // When the configured org code equals this fixed value, the device checks are skipped
        // entirely and false is returned.
        if(AppConfig.INSTANCE.getOrgCode().equals("gszus")) return false;
        // Short-circuits left to right: an emulator stops the check before the root and shared
        // folder tests run.
        return isEmulator(this) || isDeviceRooted(this) || isBstSharedFolderPresent();
    }

    public static boolean isBstSharedFolderPresent() {
        // On Android 11 (API 30) and newer this returns false without touching storage; below that
        // it checks whether a fixed folder path under the external storage root exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return false;
        return (new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder")).exists();
    }

    public void observeDeviceAttestation() {
        AttestationHelper.INSTANCE.getAttestationLiveData().observe(this, new Observer<DeviceAttestationData>() {
            @Override
            public void onChanged(DeviceAttestationData data) {
                // EMULATOR and VERIFIED both clear the application's attestationRetry; other
                // statuses cause no change here.
                if (data == null) return;
                if (data.getVerificationStatus() == AppConstants.VerificationStatus.EMULATOR.getValue() || data.getVerificationStatus() == AppConstants.VerificationStatus.VERIFIED.getValue()) {
                    ValmeraApplication.getInstance().attestationRetry = null;
                }
                if (data.getVerificationStatus() == AppConstants.VerificationStatus.EMULATOR.getValue()) {
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(data.getTitle())
                            .setMessage(data.getMessage())
                            .setCancelable(false)
                            .setPositiveButton(R.string.exit, (di, i) -> {
                                // The home screen is launched before the process is killed so the
                                // user lands on the launcher, and System.exit follows killProcess.
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startActivity(startMain);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }).create().show();
                }
            }
        });
    }

    @Override
    public void navigateToLogin() {
        // The login screen starts before this one finishes, so the task is not left empty in
        // between.
        startActivity(LoginLandingActivity.Companion.createIntent(this));
        finish();
    }

    @Override
    public void restartApplication() {
        ((ValmeraApplication) getApplication()).restart();
    }

    @Override
    public void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getSystemService may return null, so notifications are cancelled only when the manager
        // is present.
        if (null != notificationManager) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Stored as a Gson JSON array under "packages" in the "blocked_packages" file, for example
     * ["a.b","c.d"]; a null list is stored as the text null. apply() writes asynchronously.
     */
    public void saveBlockedPackages(ArrayList<String> blockedPackages) {
        SharedPreferences sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE);
        String json = new Gson().toJson(blockedPackages);
        sharedPreferences.edit().putString("packages", json).apply();
    }

    public void saveCmsBlockedPackages(ArrayList<String> blockedPackages) {
        // Same file as saveBlockedPackages but the "cmsPackages" key, so the two lists are kept
        // side by side and neither overwrites the other.
        SharedPreferences sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE);
        String json = new Gson().toJson(blockedPackages);
        sharedPreferences.edit().putString("cmsPackages", json).apply();
    }

    /** The blocked apps a screen read back from the saved list; screens that protect content check them. */
    public void onBlockedPackagesFetched(ArrayList<String> blockedPackages) {
    }

    public void navigateToLoginWithMessage(String message) {
        Intent intent = LoginLandingActivity.Companion.createFreshIntent(this);
        // The PARAM_SNACK_BAR extra is added only for a non-null, non-empty message; otherwise the
        // fresh login screen opens with no message.
        if (message != null && !message.isEmpty()) {
            intent.putExtra("PARAM_SNACK_BAR", message);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Builds one explanation card per missing permission, merging contacts, SMS and storage pairs
     * into a single card each; permissions without a case, such as location or notifications, get
     * no card but are still asked for.
     */
    @TargetApi(23)
    public void requestPermissions(PermissionUseCase permissionUseCase) {
        String enablePermissions = getString(R.string.enable_permissions);
        ArrayList<Permissions> permissionsArrayList = new ArrayList<>();
        for (PermissionRequest2 permissionRequest : permissionUseCase.getPermissions()) {
            // Already granted permissions get no card; because isPermissionGranted is called here,
            // their saved denial entries are also cleared.
            if (isPermissionGranted(permissionRequest.toString())) continue;
            switch (permissionRequest) {
                case WRITE_CONTACTS:
                case READ_CONTACTS:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.WRITE_CONTACTS, getString(R.string.contact_permission), getString(R.string.contact_permission_main_text), R.drawable.ic_contact_perm));
                    break;
                case SEND_SMS:
                case RECEIVE_SMS:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.SEND_SMS, getString(R.string.sms_permission), getString(R.string.sms_permission_text), R.drawable.ic_message_perm));
                    break;
                case RECORD_AUDIO:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.RECORD_AUDIO, getString(R.string.microphone_permission), getString(R.string.microphone_permission_text), R.drawable.ic_mic_perm));
                    break;
                case CAMERA:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.CAMERA, getString(R.string.camera_permission), getString(R.string.camera_permission_text), R.drawable.ic_camera_perm));
                    break;
                case WRITE_EXTERNAL_STORAGE:
                case READ_EXTERNAL_STORAGE:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.READ_EXTERNAL_STORAGE, getString(R.string.storage_permission), getString(R.string.storage_permission_text), R.drawable.ic_storage_perm));
                    break;
            }
        }

        // Edits the use case's own permission list in place, so the caller's object sees the
        // rewritten list after this call.
        if (AndroidVersionChecks.INSTANCE.isWriteStorageDeprecated() && permissionUseCase.getPermissions().contains(PermissionRequest2.WRITE_EXTERNAL_STORAGE)) {
            permissionUseCase.getPermissions().remove(PermissionRequest2.WRITE_EXTERNAL_STORAGE);

            // request read storage instead of write storage
            if (!permissionUseCase.getPermissions().contains(PermissionRequest2.READ_EXTERNAL_STORAGE)) {
                permissionUseCase.getPermissions().add(PermissionRequest2.READ_EXTERNAL_STORAGE);
            }
        }

        // When both version checks are true, a list [CAMERA, WRITE_EXTERNAL_STORAGE] becomes
        // [CAMERA, READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO] before the system
        // prompt.
        if (AndroidVersionChecks.INSTANCE.usesMediaPermissions()) {
            List<PermissionRequest2> permissions = permissionUseCase.getPermissions();
            if(permissions.contains(PermissionRequest2.READ_EXTERNAL_STORAGE)) {
                permissionUseCase.getPermissions().remove(PermissionRequest2.READ_EXTERNAL_STORAGE);
                permissionUseCase.getPermissions().add(PermissionRequest2.READ_MEDIA_AUDIO);
                permissionUseCase.getPermissions().add(PermissionRequest2.READ_MEDIA_IMAGES);
                permissionUseCase.getPermissions().add(PermissionRequest2.READ_MEDIA_VIDEO);
            }
        }

        // The dialog is built and shown even when every permission was already granted and the
        // card list is empty.
        PermissionDialog permissionDialogFragment = new PermissionDialog(BaseActivity.this, enablePermissions, permissionsArrayList,
                new PermissionDialog.Callback() {
                    @Override
                    public void onProceed() {
                            // Asks for the whole rewritten list, including permissions already
                            // granted, and routes PermissionManager's four result lists to
                            // checkPermissionResults.
                            PermissionManager.builder()
                                    .permissions(permissionUseCase.getPermissions().toArray(new PermissionRequest2[0]))
                                    .onResult((grantedPermissions, grantedPermanentlyPermissions, deniedPermissions, deniedPermanentlyPermissions) -> checkPermissionResults(permissionUseCase, grantedPermissions,
                                            grantedPermanentlyPermissions, deniedPermissions, deniedPermanentlyPermissions)).ask(BaseActivity.this);
                    }

                    @Override
                    public void onDismiss() {
                        // Dismissing builds a Generic use case marked not all granted and only
                        // checks whether app settings should open; onPermissionResult is not
                        // called on this path.
                        PermissionUseCase permissionUseCase1 = new PermissionUseCase.Generic(permissionUseCase.getRequestCode(), permissionUseCase.getPermissions());
                        permissionUseCase1.setAllGranted(false);
                        openAppSettingsIfDenied(permissionUseCase1);
                    }

                    private void checkPermissionResults(PermissionUseCase permissionUseCase, ArrayList<PermissionRequest2> grantedPermissions,
                            ArrayList<PermissionRequest2> grantedPermanentlyPermissions, ArrayList<PermissionRequest2> deniedPermissions,
                            ArrayList<PermissionRequest2> deniedPermanentlyPermissions) {
                        // createPermissionRequest updates the saved denial map before
                        // openAppSettingsIfDenied reads it, so a permission denied for the second
                        // time already counts as true there.
                        PermissionUseCase pr = createPermissionRequest(permissionUseCase.getRequestCode(), grantedPermissions, grantedPermanentlyPermissions, deniedPermissions,
                                deniedPermanentlyPermissions);
                        pr.setGrantedPermissions(grantedPermissions);
                        pr.setGrantedPermanentlyPermissions(grantedPermanentlyPermissions);
                        pr.setDeniedPermissions(deniedPermissions);
                        // Set from the denied list only; a denied permission for which Android
                        // shows no rationale makes this true.
                        pr.setHasUngrantedPermissions(hasUngrantedPermissions(deniedPermissions));
                        // allGranted holds when the granted list is as long as the requested one.
                        pr.setAllGranted(permissionUseCase.getPermissions().size() == grantedPermissions.size());
                        // The settings redirect is attempted before the screen's
                        // onPermissionResult runs, so the override may execute while the settings
                        // page is opening.
                        openAppSettingsIfDenied(pr);
                        onPermissionResult(pr);
                    }
                }, isPermissionDialogCancelable);

        permissionDialogFragment.show();
    }

    /**
     * Acts only when the use case reports isDenied(); the map read here is the one
     * createPermissionRequest writes, with a value of true marking a permission denied more than
     * once.
     */
    public void openAppSettingsIfDenied(PermissionUseCase permissionUseCase) {
        if (permissionUseCase.isDenied()) {
            Map<String, Boolean> savedPermissions = dataManager.getPermissionStatusMap();
            if (savedPermissions != null) {
                // open the app settings once any saved permission is marked true
                for (String key : savedPermissions.keySet()) {
                    if (savedPermissions.get(key)) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Updates the saved denial map from this result and then picks the PermissionUseCase subtype
     * for the request code. Granting removes keys; a camera denial stores false and a second
     * camera denial stores true.
     */
    public final PermissionUseCase createPermissionRequest(int permissionRequestCode,
                                                      ArrayList<PermissionRequest2> grantedPermissionsArr,
                                                      ArrayList<PermissionRequest2> grantedPermanentlyPermissionsArr,
                                                      ArrayList<PermissionRequest2> deniedPermissionsArr,
                                                      ArrayList<PermissionRequest2> deniedPermanentlyPermissionsArr) {
        Map<String, Boolean> savedPermissions = dataManager.getPermissionStatusMap();

        if (savedPermissions == null) {
            savedPermissions = new HashMap<>();
        }

        for (PermissionRequest2 grantedPermission : grantedPermissionsArr) {
            savedPermissions.remove(grantedPermission.toString());
        }

        // first denial is saved as false, a repeated denial as true
        for (PermissionRequest2 deniedPermission : deniedPermissionsArr) {
            if (savedPermissions.containsKey(deniedPermission.toString())) {
                savedPermissions.put(deniedPermission.toString(), true);
            } else {
                savedPermissions.put(deniedPermission.toString(), false);
            }
        }

        // Saved before the switch so the map is updated for every request code, including codes
        // that fall through to Generic.
        dataManager.setPermissionStatusMap(savedPermissions);

        // Each subtype receives only the permanently denied list; codes with no case here, such as
        // 1004 or 1028, become Generic.
        switch (permissionRequestCode) {
            case 1001:
                return new PermissionUseCase.Contact(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1002:
                return new PermissionUseCase.Storage(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1003:
                return new PermissionUseCase.Camera(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1005:
                return new PermissionUseCase.RecordMic(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1006:
                return new PermissionUseCase.CameraMic(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1007:
                return new PermissionUseCase.CameraMicStorage(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1014:
                return new PermissionUseCase.ContactCameraStorage(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1015:
                return new PermissionUseCase.ContactStorage(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1016:
                return new PermissionUseCase.ContactCamera(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1017:
                return new PermissionUseCase.CameraLocation(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1018:
                return new PermissionUseCase.Location(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1019:
                return new PermissionUseCase.ContactCameraLocation(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1020:
                return new PermissionUseCase.CameraStorage(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1021:
            case 1022:
            case 1023:
            case 1024:
                return new PermissionUseCase.StorageMicCamNotification(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1025:
                return new PermissionUseCase.LocationCameraContactStorageMicrophone(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1026:
                return new PermissionUseCase.Microphone(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1027:
                return new PermissionUseCase.Notifications(permissionRequestCode, deniedPermanentlyPermissionsArr);
            case 1029:
                return new PermissionUseCase.ContactMicrophone(permissionRequestCode, deniedPermanentlyPermissionsArr);
            default:
                return new PermissionUseCase.Generic(permissionRequestCode, deniedPermanentlyPermissionsArr);
        }
    }

    /**
     * Same card building as requestPermissions, but it reports through onPermissionsGranted and
     * the five-argument onPermissionResult and does not update the saved denial map.
     */
    @Deprecated
    @TargetApi(23)
    public void requestPermissionsLegacy(int permissionRequestCode, PermissionRequest2... permissionRequests) {
        String enablePermissions = getString(R.string.enable_permissions);
        ArrayList<Permissions> permissionsArrayList = new ArrayList<>();
        for (PermissionRequest2 permissionRequest : permissionRequests) {
            if (isPermissionGranted(permissionRequest.toString())) continue;
            switch (permissionRequest) {
                case WRITE_CONTACTS:
                case READ_CONTACTS:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.WRITE_CONTACTS, getString(R.string.contact_permission), getString(R.string.contact_permission_main_text), R.drawable.ic_contact_perm));
                    break;
                case SEND_SMS:
                case RECEIVE_SMS:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.SEND_SMS, getString(R.string.sms_permission), getString(R.string.sms_permission_text), R.drawable.ic_message_perm));
                    break;
                case RECORD_AUDIO:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.RECORD_AUDIO, getString(R.string.microphone_permission), getString(R.string.microphone_permission_text), R.drawable.ic_mic_perm));
                    break;
                case CAMERA:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.CAMERA, getString(R.string.camera_permission), getString(R.string.camera_permission_text), R.drawable.ic_camera_perm));
                    break;
                case WRITE_EXTERNAL_STORAGE:
                case READ_EXTERNAL_STORAGE:
                    permissionsArrayList.add(new Permissions(PermissionRequest2.READ_EXTERNAL_STORAGE, getString(R.string.storage_permission), getString(R.string.storage_permission_text), R.drawable.ic_storage_perm));
                    break;
            }
        }

        // Copied into a new ArrayList because the list from Arrays.asList is fixed-size, and the
        // remove and add calls below would throw on it; the caller's array is left unchanged.
        List<PermissionRequest2> reqPermissions = new ArrayList<>(Arrays.asList(permissionRequests));

        if (AndroidVersionChecks.INSTANCE.isWriteStorageDeprecated()) {
            if (reqPermissions.contains(PermissionRequest2.WRITE_EXTERNAL_STORAGE)) {
                reqPermissions.remove(PermissionRequest2.WRITE_EXTERNAL_STORAGE);
                reqPermissions.add(PermissionRequest2.READ_EXTERNAL_STORAGE);
            }
        }

        if (AndroidVersionChecks.INSTANCE.usesMediaPermissions()) {
            if (reqPermissions.contains(PermissionRequest2.READ_EXTERNAL_STORAGE)) {
                reqPermissions.remove(PermissionRequest2.READ_EXTERNAL_STORAGE);
                reqPermissions.add(PermissionRequest2.READ_MEDIA_AUDIO);
                reqPermissions.add(PermissionRequest2.READ_MEDIA_IMAGES);
                reqPermissions.add(PermissionRequest2.READ_MEDIA_VIDEO);
            }
        }

        PermissionDialog permissionDialogFragment = new PermissionDialog(BaseActivity.this, enablePermissions, permissionsArrayList,
                new PermissionDialog.Callback() {
                    @Override
                    public void onProceed() {
                        PermissionManager.builder()
                                .permissions(reqPermissions.toArray(new PermissionRequest2[0]))
                                .onResult((grantedPermissions, grantedPermanentlyPermissions, deniedPermissions, deniedPermanentlyPermissions) -> checkPermissionResults(permissionRequestCode, grantedPermissions,
                                        grantedPermanentlyPermissions, deniedPermissions, deniedPermanentlyPermissions)).ask(BaseActivity.this);
                    }

                    private void checkPermissionResults(int permissionRequestCode, ArrayList<PermissionRequest2> grantedPermissions, ArrayList<PermissionRequest2> grantedPermanentlyPermissions, ArrayList<PermissionRequest2> deniedPermissions, ArrayList<PermissionRequest2> deniedPermanentlyPermissions) {
                        // The boolean passed is whether the granted and requested lists are the
                        // same size.
                        onPermissionsGranted(permissionRequestCode, grantedPermissions.size() == reqPermissions.size());
                        // Runs after onPermissionsGranted; unlike requestPermissions, no settings
                        // redirect and no PermissionUseCase is built on this path.
                        onPermissionResult(permissionRequestCode, grantedPermissions, grantedPermanentlyPermissions, deniedPermissions, deniedPermanentlyPermissions);
                    }

                    @Override
                    public void onDismiss() {
                        // Dismissing reports false for the request code, and onPermissionResult is
                        // not called.
                        onPermissionsGranted(permissionRequestCode, false);
                    }
                }, isPermissionDialogCancelable);

        permissionDialogFragment.show();
    }

    // ---- course store ----
    public boolean hasPermission(String permission) {
        return isPermissionGranted(permission);
    }

    /**
     * Goes through requestPermissionsLegacy, so results arrive through onPermissionsGranted and
     * the five-argument onPermissionResult.
     */
    public void askPermissions(int permissionRequestCode, PermissionRequest2... permissionRequests) {
        requestPermissionsLegacy(permissionRequestCode, permissionRequests);
    }

    public void onPermissionsHandled() {
        // override this method to execute code after requesting permissions
    }

    /**
     * Called from both the result and the dismiss paths of requestPermissionsLegacy; the flag is
     * false on dismissal.
     */
    public void onPermissionsGranted(int permissionRequestCode, boolean useRequested) {
        // override this method to execute code after requesting permissions
    }

    public void onPermissionResult(int permissionRequestCode, ArrayList<PermissionRequest2> grantedPermissionsArr,
                                   ArrayList<PermissionRequest2> grantedPermanentlyPermissionsArr,
                                   ArrayList<PermissionRequest2> deniedPermissionsArr,
                                   ArrayList<PermissionRequest2> deniedPermanentlyPermissionsArr) {
        // method to be overridden to return permission requested events
    }

    /**
     * Returns true at the first denied permission for which Android shows no rationale, which
     * includes the case where the user chose not to be asked again; an empty list gives false.
     */
    public final boolean hasUngrantedPermissions(ArrayList<PermissionRequest2> permissions) {
        if (permissions.size() > 0) {
            for (PermissionRequest2 permissionRequest : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequest.toString())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void onSnackbarDismissClicked(View view) {
        dismissSnackbar();
    }

    public void dismissSnackbar() {
        // isShownOrQueued also covers a snackbar that has been queued but is not yet visible, so
        // it is dismissed too.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }

    private void onSnackbarActionClicked(View view) {
        dismissSnackbar();
    }

    public boolean isAdbEnabled() {
        // Reads the ADB_ENABLED setting, using 0 when it is unset, and compares it with
        // AppConstants.FlagValue.YES.
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == AppConstants.FlagValue.YES.getValue();
    }

    // ---- chat window ----
    public void showLoading() {
        // Uses progressDialog, not loadingDialog, so hideLoading and dismissProgressDialog close
        // what this opens.
        showProgressDialog();
    }

    public void hideLoading() {
        dismissProgressDialog();
    }

    public void showErrorResource(int messageRes) {
        // Shows a toast for the resource, not a snackbar as showErrorRes does.
        showToastRes(messageRes);
    }

    /** What came of a permission request made with requestPermissions(PermissionUseCase); screens that asked override it. */
    public void onPermissionResult(PermissionUseCase result) {
    }
}
