/*
 * Shows a counselling screen with an HTML heading and a paged list of videos in a RecyclerView
 * nested inside a scroll view. onCreate inflates the binding, injects and attaches the presenter,
 * wires the views and loads the first page. The presenter calls back into showCounsellingData,
 * which appends each page to the adapter. Reaching the bottom loads the next page when no load is
 * running and more pages remain. Pull-to-refresh clears the list and starts again from page one.
 */
package co.valmera.app.ui.common.counselling;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.counselling.CounsellingModel;
import co.valmera.app.ui.base.BaseActivity;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.databinding.ActivityCounsellingBinding;

import v9.CounsellingPresenter;
import v9.CounsellingVideosAdapter;
import v9.CounsellingView;

public class CounsellingActivity extends BaseActivity implements CounsellingView {

    @Inject
    public CounsellingPresenter<CounsellingView> presenter;

    public ActivityCounsellingBinding binding;
    public CounsellingVideosAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCounsellingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The order matters: the presenter is injected first, setupViews creates the adapter, and
        // only then can loadVideos clear the adapter and fetch.
        setupPresenter();
        setupViews();
        loadVideos(true);
    }

    // Loads the next page once the scroll view reaches the bottom of the video list
    private void onScrolledToBottom() {
        // The difference is zero exactly at the end of the list. For example, a list bottom of
        // 2000 with a viewport height of 800 and scrollY of 1200 gives 0 and triggers a load. The
        // isLoading check stops repeated scroll events from sending duplicate requests.
        if (binding.nestedScrollView.findViewById(R.id.rv_videos).getBottom()
                - (binding.nestedScrollView.getHeight() + binding.nestedScrollView.getScrollY()) == 0
                && !presenter.isLoading() && presenter.hasMorePages()) {
            loadVideos(false);
        }
    }

    private void onRefresh() {
        // The spinner is hidden immediately and does not wait for the reload to finish.
        binding.swipeRefreshLayout.setRefreshing(false);
        loadVideos(true);
    }

    public final void loadVideos(boolean resetPage) {
        if (resetPage) {
            // Clears both the shown items and the presenter's page state, so the fetch starts from
            // the first page instead of appending to the old list.
            adapter.clear();
            presenter.resetPaging();
        }
        presenter.fetchCounsellingVideos();
    }

    @Override
    public void onDestroy() {
        // Skips detaching when injection never set the presenter.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    public final void setupPresenter() {
        getAppComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupViews() {
        setupToolbar();
        // Nested scrolling is disabled so the outer scroll view does the scrolling, which is what
        // lets the scroll-view bottom check detect the end of the list.
        ViewCompat.setNestedScrollingEnabled(binding.rvVideos, false);

        adapter = new CounsellingVideosAdapter(new ArrayList<>(), this);
        binding.rvVideos.setLayoutManager(new LinearLayoutManager(this));
        binding.rvVideos.setAdapter(adapter);

        binding.nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(this::onScrolledToBottom);

        binding.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so each one is consumed even when it is not the home
        // button.
        return true;
    }

    @Override
    public void showCounsellingData(CounsellingModel model) {
        // The Html.fromHtml overload with a mode flag exists from API 24 (N). Older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.tvHeading.setText(Html.fromHtml(model.getCounsellingData().getHeading(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            binding.tvHeading.setText(Html.fromHtml(model.getCounsellingData().getHeading()));
        }
        // Items are only appended, so a fresh list depends on loadVideos(true) having cleared the
        // adapter first.
        adapter.addItems(model.getCounsellingData().getVideosList());
    }
}
