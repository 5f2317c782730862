/*
 * Runs one ChatMessageUploadTask per start request on the AsyncTask thread pool, so uploads can
 * run in parallel. Each start injects dependencies and attaches the service to the presenter. It
 * then wraps the intent's "param_bundle" in a Message whose arg1 is the start id, and registers
 * the service as the task's listener so onTaskFinished stops that start id. The service cannot be
 * bound because onBind returns null.
 */
package co.valmera.app.ui.common.chat;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;

import co.valmera.app.ValmeraApplication;

import javax.inject.Inject;

import m8.ErrorLogger;

import m9.ChatMessageUploadPresenter;

import module.EditPosterBinding;

public class SendChatMessageService extends Service implements ChatMessageUploadTask.UploadCompletionListener {

    public static final String TAG = SendChatMessageService.class.getSimpleName();

    @Inject
    public ChatMessageUploadPresenter presenter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskFinished(int id) {
        // stopSelf(int) stops the service only when this id is the latest start, so an earlier
        // task finishing does not end later ones still running.
        stopSelf(id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Injection runs on every start and must come before the presenter is used.
        injectDependencies();
        presenter.attachChatService(SendChatMessageService.this);

        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }

        Message msg = new Message();
        msg.arg1 = startId;
        msg.setData(intent.getBundleExtra("param_bundle"));

        ChatMessageUploadTask fileUploadTask = new ChatMessageUploadTask(presenter.getDataManager());
        fileUploadTask.setListener(this);
        fileUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);

        // A sticky restart delivers a null intent, which is stopped above before any task starts.
        return START_STICKY;
    }

    public final void injectDependencies() {
        ErrorLogger.builder().editPosterBinding(new EditPosterBinding(SendChatMessageService.this))
                .applicationComponent(((ValmeraApplication) getApplication()).getApplicationComponent()).build().inject(this);
    }
}
