/*
 * Shows a preview of one test topic's document inside a WebView and lets the user confirm it as
 * the chosen test. onCreate reads the Topic from the "param_test" extra; if it is missing, the
 * screen shows an error toast and closes. setupWebView sets the toolbar title from the topic,
 * configures the WebView and loads the preview through a viewer URL. The page-load callbacks
 * toggle the progress bar. Choosing the single menu option returns RESULT_OK to the caller. The
 * lifecycle methods pause and resume the WebView and destroy it when the activity ends.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.valmera.app.R;
import co.valmera.app.data.model.tests.Topic;
import co.valmera.app.ui.base.BaseActivity;

import co.valmera.app.databinding.PreviewTestBinding;

public class PreviewTestActivity extends BaseActivity {
    public PreviewTestBinding binding;
    public Topic topic;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Tears the WebView down so that it stops loading and frees its resources.
    public final void releaseWebView() {
        binding.webView.clearHistory();
        binding.webView.clearCache(false);
        binding.webView.loadUrl("about:blank");
        binding.webView.onPause();
        binding.webView.removeAllViews();
        binding.webView.destroyDrawingCache();
        // destroy() comes last because the WebView must not be touched after it; onDestroy runs
        // this method before super.onDestroy().
        binding.webView.destroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PreviewTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The null check guards setupToolbar and setupWebView, which both dereference topic
        // without checking it again.
        if (getIntent() != null && getIntent().getParcelableExtra("param_test") != null) {
            topic = getIntent().getParcelableExtra("param_test");
            initViews();
            setupWebView();
        } else {
            showToast(getString(R.string.error_viewing_test));
            finish();
        }
    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // getSupportActionBar() is assumed non-null here because the toolbar was installed on the
        // previous line.
        getSupportActionBar().setTitle(topic.getItemName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void initViews() {
    }

    public final void setupWebView() {
        setupToolbar();
        binding.webView.setWebViewClient(new PreviewWebViewClient());
        binding.webView.getSettings().setLoadsImagesAutomatically(true);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot pull in http subresources.
        binding.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        binding.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        String videoUrlParent = "https://docs.google.com/gview?embedded=true&url=";

        // The topic's preview URL is appended as it is, with no encoding, after the viewer's url=
        // parameter, so the viewer page renders the document.
        String url = videoUrlParent.concat(topic.getPreviewUrl());
        binding.webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem menuItem1 = menu.findItem(R.id.option_1);
        menuItem1.setTitle(R.string.select_test);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.option_1) {
            Intent intent = new Intent();
            // The result intent carries no extras; the caller learns only that the user confirmed,
            // through RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause happens before super and resume after it. pauseTimers and resumeTimers act on
        // every WebView in the process, not only this one.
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

    public class PreviewWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner that onPageStarted showed; each redirect or link load shows it and
            // hides it again.
            binding.layoutProgress.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // super receives null for the url and the favicon; only the progress bar reacts to the
            // start of a load.
            super.onPageStarted(view, null, null);
            binding.layoutProgress.progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true stops the system from
            // opening it elsewhere.
            view.loadUrl(url);
            return true;

        }
    }
}
