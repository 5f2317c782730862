/*
 * Handles subscriber update requests one intent at a time on a worker thread while running as a
 * foreground service. onCreate creates a minimum-importance channel on Android O and later, then
 * enters the foreground with a blank notification, declaring the short-service type on Android 14
 * and later. Each intent re-injects the presenter, attaches the service and dispatches on the
 * "PARAM_TYPE" extra. The possible updates are counts, watch duration and last seek, last seek
 * alone, offline views, offline sync, or full subscriber data.
 */
package co.valmera.app.ui.common.jwplayer.updatesubscriberservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.jwplayer.SubscriberData;

import javax.inject.Inject;

import wa.SubscriberUpdatePresenter;

public class SubscriberUpdateService extends IntentService{

    /**
     * Static and overwritten by each handled intent, so it holds the most recent request type and
     * is shared across instances.
     */
    public static int requestType = -1;
    /**
     * contentSyncChannel is used as the notification channel id, and offlineSyncChannel as the
     * channel's visible name.
     */
    public static String contentSyncChannel = "Content Sync";
    public static String offlineSyncChannel = "Offline Download Sync";

    @Inject
    public SubscriberUpdatePresenter presenter;

    public SubscriberUpdateService(){
        super("SubscriberUpdateService");
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the same intent again.
        setIntentRedelivery(true);
    }

    public final void injectDependencies() {
        ((ValmeraApplication) getApplication()).getApplicationComponent().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(contentSyncChannel,
                    offlineSyncChannel,
                    NotificationManager.IMPORTANCE_MIN);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, contentSyncChannel)
                .build();

        // From API 34 a foreground service type is passed to startForeground. The short-service
        // type limits how long the service may stay in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(101, notification);
        }

    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Runs for every intent, before the presenter is used.
        injectDependencies();
        presenter.attachService(SubscriberUpdateService.this);
        if(intent != null) {
            // A missing extra yields -1, which falls to default and updates from the serialized
            // SubscriberData.
            requestType = intent.getIntExtra("PARAM_TYPE",-1);
            switch (requestType) {
                case 2:
                    presenter.updateWatchDuration(intent.getStringExtra("PARAM_ID"), intent.getStringExtra("PARAM_TIME_STAMP"),intent.getLongExtra("PARAM_DURATION",-1l), intent.getLongExtra("PARAM_LAST_SEEK",-1l),intent.getLongExtra("PARAM_CURRENT_WATCH_DURATION",0l));
                    // falls through to also update the last seek position
                case 3:
                    // Also reached after case 2. The last seek defaults to -1 when the extra is
                    // absent.
                    presenter.updateLastSeek(intent.getStringExtra("PARAM_ID"), intent.getStringExtra("PARAM_TIME_STAMP"),intent.getLongExtra("PARAM_LAST_SEEK",-1l));
                    break;
                case 1:
                    // The count defaults to 1 when the extra is absent.
                    presenter.updateCount(intent.getStringExtra("PARAM_ID"), intent.getStringExtra("PARAM_TIME_STAMP"),intent.getIntExtra("PARAM_COUNT",1));
                    break;
                default:
                    // Handles -1 and every unlisted type. Its position among the cases does not
                    // affect dispatch because it ends with break.
                    presenter.updateSubscriberData((SubscriberData) intent.getSerializableExtra("PARAM_SUBSCRIBER_DATA"));
                    break;
                case 5:
                    presenter.updateOfflineView(intent.getStringExtra("PARAM_ID"),intent.getIntExtra("PARAM_OFFLINE_VIEW",1));
                    break;
                case 4:
                    presenter.syncOfflineData();
                    break;

            }
        }
        else {
            System.out.println("intent null");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The presenter can be null here if no intent was handled, because injection happens only
        // in onHandleIntent.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }
}
