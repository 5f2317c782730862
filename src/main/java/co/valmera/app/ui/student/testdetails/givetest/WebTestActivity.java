/*
 * Shows a test in a WebView with screenshots blocked, and reports back whether it was submitted.
 * onCreate reads the URL and test model from the launching Intent, then setupWebView builds the
 * toolbar, the quit dialog and the WebView settings before loading the URL. The inner client
 * toggles the progress bar and sets resultSubmitted once a navigation reaches the report page.
 * That flag decides whether back returns RESULT_OK or asks for confirmation. Lifecycle callbacks
 * pause, resume and finally tear down the WebView.
 */
package co.valmera.app.ui.student.testdetails.givetest;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseActivity;

import co.valmera.app.databinding.PreviewTestBinding;
import dialogs.ConfirmDialog;
import dialoglisteners.ConfirmDialogListener;

public class WebTestActivity extends BaseActivity {

    public String url;
    /**
     * Set only by QuizWebViewClient; it stays false until a navigation hits the report URL, and
     * nothing here resets it once it is true.
     */
    public boolean resultSubmitted;
    public TestBaseModel testModel;
    public ConfirmDialog quitDialog;
    public PreviewTestBinding binding;



    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        binding = PreviewTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both extras must be present. If either is missing, an error toast is shown and the
        // activity finishes, and the return skips setupWebView entirely.
        if (getIntent() != null && getIntent().getStringExtra("PARAM_URL") != null
                && getIntent().getParcelableExtra("PARAM_TEST") != null) {
            url = getIntent().getStringExtra("PARAM_URL");
            testModel = getIntent().getParcelableExtra("PARAM_TEST");
            initState();
        } else {
            showToastRes(R.string.label_error_opening_test_try_again);
            finish();
            return;
        }
       setupWebView();
    }

    public final void initState() {

    }

    /**
     * Called from onDestroy; destroy() must come last because the WebView cannot be used after it.
     */
    public final void releaseWebView() {
        binding.webView.clearHistory();
        // NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.
        // Probably not a great idea to pass true if you have other WebViews still alive.
        binding.webView.clearCache(false);
        // Loading a blank page is optional, but will ensure that the WebView isn't doing anything when you destroy it.
        binding.webView.loadUrl("about:blank");
        binding.webView.onPause();
        binding.webView.removeAllViews();
        binding.webView.destroyDrawingCache();
        binding.webView.destroy();
    }


    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // Relies on testModel being non-null, which onCreate ensures by leaving early when the
        // extra is missing.
        getSupportActionBar().setTitle(testModel.getTestName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupQuitDialog() {
        quitDialog = ConfirmDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.label_quit_only),
                getString(R.string.label_test_incomplete),
                getString(R.string.label_msg_quit_the_test));

        // A positive click finishes without calling setResult, so the caller gets RESULT_CANCELED;
        // a negative click only closes the dialog.
        quitDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                finish();
            }

            @Override
            public void onNegativeClick() {
                quitDialog.dismiss();
            }
        });
    }


    public class QuizWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String exactURL, Bitmap favicon) {
            super.onPageStarted(view, null, null);
            binding.layoutProgress.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String exactURL) {
            super.onPageFinished(view, exactURL);
            binding.layoutProgress.progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every clicked link in this same WebView and returns true, so the system does
            // not open it elsewhere. The submission check runs on each such navigation: any URL
            // containing the report prefix sets the flag.
            view.loadUrl(url);
            // Reaching the quiz report page means the test was submitted
            if (url.contains("https://www.proprofs.com/quiz-school/quizreport.php?")) {
                resultSubmitted = true;
            }

            return true;
        }
    }


    public final void setupWebView() {
        setupToolbar();
        setupQuitDialog();
        binding.webView.setWebViewClient(new QuizWebViewClient());
        binding.webView.getSettings().setLoadsImagesAutomatically(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        binding.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        binding.webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the toolbar up arrow through the same submission check as the hardware back
            // button.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Only after submission does back close straight away with RESULT_OK; until then it shows
        // the quit dialog.
        if (resultSubmitted) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            quitDialog.show(getSupportFragmentManager(), ConfirmDialog.TAG);
        }
    }

    @Override
    public void onDestroy() {
        // Clears history and cache and frees the WebView before the activity's own teardown.
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        binding.webView.onPause();
        binding.webView.pauseTimers();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.webView.resumeTimers();
        binding.webView.onResume();
    }
}
