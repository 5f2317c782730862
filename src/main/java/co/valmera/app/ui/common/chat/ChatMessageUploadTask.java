/*
 * Uploads a chat message's local attachment on a background thread and reports the outcome through
 * a ResultReceiver carried in the message's data bundle. doInBackground unpacks the bundle and
 * calls uploadMessageAttachment. That method first asks the DataManager for a signed upload URL
 * through uploadFile, then hands the file, URL and key to an S3FileUploader. The uploader's
 * callback either sets the attachment URL or marks the message NOT_SENT. Result code 1 means
 * success and 2 means failure, and both send the message under the "message" key. Once
 * uploadMessageAttachment returns, the listener is given the Message's arg1.
 */
package co.valmera.app.ui.common.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.s3Upload.UploadResponseModel;
import co.valmera.app.data.network.retrofit.RetrofitException;

import java.io.File;
import java.io.IOException;

import com.google.gson.JsonObject;

import mj.CollectionUtils;
import mj.FileUtils;
import mj.S3FileUploader;
import mj.StringUtils2;

import nc.UploadCallback;

import retrofit2.Call;
import retrofit2.Response;

import data.DataManager;

public class ChatMessageUploadTask extends AsyncTask<Message, Void, Void> {

    public static String TAG = ChatMessageUploadTask.class.getSimpleName();

    public DataManager apiService;
    public UploadCompletionListener listener;

    public ChatMessageUploadTask(DataManager apiService) {
        this.apiService = apiService;
    }

    @Override
    public Void doInBackground(Message... params) {
        // Only the first Message is read, and any further params are ignored. The bundle is
        // expected to hold the receiver under "param_result_receiver" and the message under
        // "param_message".
        Message msg = (Message) params[0];
        Bundle bundle = msg.getData();

        ResultReceiver receiver = bundle.getParcelable("param_result_receiver");
        MessageV2 message = bundle.getParcelable("param_message");

        try {
            // A null message or an empty local path skips the upload, and in that case nothing is
            // sent to the receiver.
            if (message != null && !TextUtils.isEmpty(message.getMessageAttachmentLocalPath()))
                uploadMessageAttachment(message, receiver);

        } catch (Exception e) {
            // Exceptions from the upload path are logged and swallowed, so the listener below is
            // still notified.
            CollectionUtils.logException(e);
        }

        // This runs whether the upload succeeded, failed or was skipped, and it passes back the
        // arg1 that the caller stored in the Message.
        if (listener != null)
            listener.onTaskFinished(msg.arg1);
        return null;
    }

    /**
     * Requests signed upload URLs synchronously using the stored access token. It returns the
     * parsed body only on HTTP 200, and returns null for any other code or an IOException.
     */
    public UploadResponseModel uploadFile(final JsonObject jsonObjectBuilder) {
        Call<UploadResponseModel> call = apiService.generateSignedUrls(apiService.getAccessToken(), jsonObjectBuilder);
        try {
            Response<UploadResponseModel> response = call.execute();

            if (response.code() == 200) {
                return (UploadResponseModel) response.body();
            } else if (response.code() == 401) {
                // A 401 is wrapped in a RetrofitException and handled, and null is still returned
                // afterwards.
                RetrofitException.httpError(response.raw().request().url().toString(), response, null).handleError();
            }
        } catch (IOException ignored) {}
        return null;
    }

    public void setListener(UploadCompletionListener listener) {
        this.listener = listener;
    }

    public final void uploadMessageAttachment(final MessageV2 message, final ResultReceiver receiver) {
        final File file = new File(message.getMessageAttachmentLocalPath());
        UploadResponseModel responseModel = uploadFile(StringUtils2.createUploadRequestBody(FileUtils.getMimeType(file), 1, false));

        // Only the first entry of the response data is used. A null model, null data or an empty
        // list goes to the failure branch.
        if (responseModel != null && responseModel.getData() != null && responseModel.getData().size() > 0) {
            S3FileUploader uploader = new S3FileUploader(file,
                    responseModel.getData().get(0).getUploadSignedUrl(),
                    responseModel.getData().get(0).getKey(),
                    FileUtils.getMimeType(file),
                    apiService
            );

            // onProgress is empty, so upload progress is not reported to the receiver.
            uploader.setUploadListener(new UploadCallback() {
                @Override
                public void onProgress(Long progress) {
                }

                @Override
                public void onSuccess(Attachment attachment) {
                    Log.d(TAG, attachment.getFileName() + " uploaded");
                    // The uploaded attachment's URL is stored on the same message instance that is
                    // then sent with code 1.
                    message.setMessageAttachmentUrl(attachment.getUrl());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("message", message);
                    receiver.send(1, bundle);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.d(TAG, "Uploaded failed");
                    // Handles a failed upload the same way as the missing-URL branch below: the
                    // status becomes NOT_SENT and code 2 is sent.
                    message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("message", message);
                    receiver.send(2, bundle);
                }
            });

            uploader.upload();
        } else {
            Log.d(TAG, "Uploaded failed : Unable to get S3 Url");
            message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
            Bundle bundle = new Bundle();
            bundle.putParcelable("message", message);
            receiver.send(2, bundle);
        }
    }

    /**
     * Implemented by the task's owner. The id is the Message arg1 read in doInBackground.
     */
    public interface UploadCompletionListener {
        void onTaskFinished(int id);
    }
}
