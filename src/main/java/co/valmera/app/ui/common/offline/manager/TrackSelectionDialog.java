/*
 * Shows a bottom-sheet dialog where the user picks video, audio and text tracks, and returns the
 * result as new TrackSelectionParameters. newInstance calls setup, which makes one
 * TrackSelectionFragment for each supported type that has groups. Those fragments are stored by
 * type in fragments, and their order goes in trackTypes, which TrackPagerAdapter turns into tabs.
 * Each fragment's CustomTrackSelectionView reports edits back through onOverridesChanged. Tapping
 * OK runs okListener first, which newInstance wires to applyTrackOverrides to read every
 * fragment's state, and only then dismisses. setup must run before the view is created, and
 * dismissListener must be set before any dismissal, because onDismiss calls it unchecked.
 */
package co.valmera.app.ui.common.offline.manager;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog for tracks selection.
 */
public final class TrackSelectionDialog extends BottomSheetDialogFragment {

  /** A listener for when tracks are selected. */
  public interface OnTracksSelectedListener {
    void onTracksSelected(TrackSelectionParameters trackSelectionParameters);
  }

  /**
   * Defines both the tab order in setup and the order in which applyTrackOverrides walks the
   * types; any type not listed here is never shown or touched.
   */
  public static final ImmutableList<Integer> SUPPORTED_TRACK_TYPES =
      ImmutableList.of(
          C.TRACK_TYPE_VIDEO,
          C.TRACK_TYPE_AUDIO,
          C.TRACK_TYPE_TEXT);

  public static String TAG = "TrackSelectionDialog";

  /**
   * Keyed by C track type; a type gets an entry only when the tracks contain at least one group of
   * that type.
   */
  public final SparseArray<TrackSelectionFragment> fragments;
  /**
   * Maps a page position to a track type, in SUPPORTED_TRACK_TYPES order, so position 0 is video
   * when video groups exist.
   */
  public final ArrayList<Integer> trackTypes;

  public int titleId;
  public DialogInterface.OnClickListener okListener;
  public DialogInterface.OnDismissListener dismissListener;

  public TrackSelectionDialog() {
    fragments = new SparseArray<>();
    trackTypes = new ArrayList<>();
    setRetainInstance(true); // Prevent the fragment from getting destroyed on config changes
  }

  /**
   * Returns whether a track selection dialog will have content to display if initialized with the
   * specified {@link MappingTrackSelector.MappedTrackInfo} from a given renderer index.
   */
  public static boolean willHaveContent(
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
    // A renderer with no track groups has nothing to list, so this returns false before the
    // renderer's type is checked.
    if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
      return false;
    }
    return isSupportedTrackType(mappedTrackInfo.getRendererType(rendererIndex));
  }

  /** Returns whether a track selection dialog will have content to display with the player. */
  public static boolean hasSupportedTracks(Player player) {
    return hasSupportedTrackGroup(player.getCurrentTracks());
  }

  /**
   * Returns true at the first group whose type is video, audio or text, and false for an empty
   * group list.
   */
  public static boolean hasSupportedTrackGroup(Tracks tracks) {
    for (Tracks.Group group : tracks.getGroups()) {
      if (SUPPORTED_TRACK_TYPES.contains(group.getType())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a dialog for given {@link Tracks}.
   *
   * @param titleId The resource id of the dialog title.
   * @param tracks The {@link Tracks} that must be managed through the dialog.
   * @param trackSelectionParameters The initial {@link TrackSelectionParameters}.
   * @param allowAdaptiveSelections Whether adaptive selections should be allowed.
   * @param allowMultipleOverrides Whether multiple overrides should be allowed.
   * @param onTracksSelectedListener Called when tracks are selected.
   * @param onDismissListener Called when the dialog is dismissed.
   * @param allowNoneSelection Passed on to the track selection view of each tab.
   */
  public static TrackSelectionDialog newInstance(
      int titleId,
      Tracks tracks,
      TrackSelectionParameters trackSelectionParameters,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      OnTracksSelectedListener onTracksSelectedListener,
      DialogInterface.OnDismissListener onDismissListener,
      boolean allowNoneSelection) {
    // The OK callback captures the initial trackSelectionParameters, so edits are applied on top
    // of the values at creation time, not on top of later player state.
    TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
    trackSelectionDialog.setup(tracks, trackSelectionParameters,
        titleId,
        allowAdaptiveSelections,
        allowMultipleOverrides,
        (dialog, which) ->
            applyTrackOverrides(
                trackSelectionParameters,
                trackSelectionDialog,
                onTracksSelectedListener,
                dialog,
                which),
        onDismissListener,
        allowNoneSelection);
    return trackSelectionDialog;
  }

  /**
   * Throws IllegalArgumentException for any other type; getPageTitle only passes types from
   * trackTypes, and all of those come from SUPPORTED_TRACK_TYPES.
   */
  public static String getTrackTypeTitle(Resources resources, int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
        return resources.getString(R.string.exo_track_selection_title_video);
      case C.TRACK_TYPE_AUDIO:
        return resources.getString(R.string.exo_track_selection_title_audio);
      case C.TRACK_TYPE_TEXT:
        return resources.getString(R.string.exo_track_selection_title_text);
      default:
        throw new IllegalArgumentException();
    }
  }

  public static boolean isSupportedTrackType(int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
      case C.TRACK_TYPE_AUDIO:
      case C.TRACK_TYPE_TEXT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Rebuilds the parameters for every supported type, including types without a tab. For such a
   * type, isTrackTypeDisabled returns false and getOverrides returns an empty map. So if the
   * initial parameters disabled text but the media had no text groups, OK re-enables text and
   * clears its overrides.
   */
  public static void applyTrackOverrides(
      TrackSelectionParameters trackSelectionParameters,
      TrackSelectionDialog trackSelectionDialog,
      OnTracksSelectedListener onTracksSelectedListener,
      DialogInterface dialog,
      int which) {
    TrackSelectionParameters.Builder builder =
        trackSelectionParameters.buildUpon();
    for (int i = 0; i < SUPPORTED_TRACK_TYPES.size(); i++) {
      int trackType = SUPPORTED_TRACK_TYPES.get(i);
      // Existing overrides of the type are cleared before the dialog's own overrides are added, so
      // overrides removed in the dialog do not survive.
      builder
          .setTrackTypeDisabled(trackType, trackSelectionDialog.isTrackTypeDisabled(trackType))
          .clearOverridesOfType(trackType);
      for (TrackSelectionOverride trackSelectionOverride :
          trackSelectionDialog.getOverrides(trackType).values()) {
        builder.addOverride(trackSelectionOverride);
      }
    }
    onTracksSelectedListener.onTracksSelected(builder.build());
  }

  private void onOkClicked(View v) {
    // The listener runs before dismiss(), so applyTrackOverrides reads the fragment state before
    // onDismiss fires dismissListener.
    okListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    dismiss();
  }

  /**
   * Runs when the dialog is shown. It finds the Material bottom sheet container by its id and sets
   * the sheet to expanded instead of the default collapsed height; if the dialog is not a
   * BottomSheetDialog, nothing happens.
   */
  private void expandBottomSheet(DialogInterface dialog) {
    if (getDialog() instanceof BottomSheetDialog) {
      BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) getDialog();
      if (bottomSheetDialog != null) {
        // This is the containing View.
        FrameLayout bottomSheet =
            bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    }
  }

  public boolean isTrackTypeDisabled(int trackType) {
    @Nullable TrackSelectionFragment fragment = fragments.get(trackType);
    // When there is no tab for the type, this reports the type as enabled.
    return fragment != null && fragment.isDisabled;
  }

  public Map<TrackGroup, TrackSelectionOverride> getOverrides(int trackType) {
    @Nullable TrackSelectionFragment fragment = fragments.get(trackType);
    // Returns the fragment's live map, not a copy, so the result reflects the latest
    // onOverridesChanged call.
    return fragment == null ? Collections.emptyMap() : fragment.overrides;
  }

  /**
   * Stores the callbacks and builds the tabs. It is expected to run once, before onCreateView,
   * because the pager reads fragments and trackTypes.
   */
  public final void setup(
      Tracks tracks,
      TrackSelectionParameters trackSelectionParameters,
      int titleId,
      boolean allowAdaptiveSelections,
      boolean allowMultipleOverrides,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnDismissListener onDismissListener,
      boolean allowNoneSelection) {
    this.titleId = titleId;
    this.okListener = onClickListener;
    this.dismissListener = onDismissListener;

    for (int i = 0; i < SUPPORTED_TRACK_TYPES.size(); i++) {
      @C.TrackType int trackType = SUPPORTED_TRACK_TYPES.get(i);
      List<Tracks.Group> groups = new ArrayList<>();
      for (Tracks.Group trackGroup : tracks.getGroups()) {
        if (trackGroup.getType() == trackType) {
          trackGroup.isSupported(true);
          groups.add(trackGroup);
        }
      }
      // Types without any group get no tab and no fragment.
      if (!groups.isEmpty()) {
        TrackSelectionFragment fragment = new TrackSelectionFragment();
        // The tab starts disabled when the initial parameters list the type in disabledTrackTypes,
        // and it receives every override; initialize narrows them to this tab's groups.
        fragment.initialize(
            groups,
            trackSelectionParameters.disabledTrackTypes.contains(trackType),
            trackSelectionParameters.overrides,
            allowAdaptiveSelections,
            allowMultipleOverrides,
            allowNoneSelection);
        fragments.put(trackType, fragment);
        trackTypes.add(trackType);
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.track_selection_dialog, container, false);
    TabLayout tabLayout =
        rootView.findViewById(R.id.track_selection_dialog_tab_layout);
    ViewPager viewPager =
        rootView.findViewById(R.id.track_selection_dialog_view_pager);
    ImageView ivClose = rootView.findViewById(R.id.close);
    Button okButton = rootView.findViewById(R.id.track_selection_dialog_ok_button);

    // Uses the child fragment manager so the tab fragments are owned by this dialog rather than by
    // the hosting activity.
    TrackPagerAdapter trackPagerAdapter = new TrackPagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(trackPagerAdapter);
    tabLayout.setupWithViewPager(viewPager);
    // Hides the tab strip when there is one tab or none, since there is nothing to switch between.
    tabLayout.setVisibility(fragments.size() > 1 ? View.VISIBLE : View.GONE);
    ivClose.setOnClickListener(v -> dismiss());

    okButton.setOnClickListener(v -> onOkClicked(v));

    if(getDialog() != null) {
      // The show listener can only be attached once the dialog exists; it expands the sheet each
      // time the dialog appears.
      getDialog().setOnShowListener(this::expandBottomSheet);
    }
    return rootView;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs after super.onDismiss on every dismissal, whether it comes from the close icon, the OK
    // button or a cancel.
    dismissListener.onDismiss(dialog);
  }

  /** Fragment to show a track selection in tab of the track selection dialog. */
  public static final class TrackSelectionFragment extends Fragment
      implements CustomTrackSelectionView.OnOverridesChangedListener {

    public List<Tracks.Group> trackGroups;
    public boolean isDisabled;
    /**
     * Replaced wholesale by the map that the view reports in onOverridesChanged; the dialog's
     * getOverrides returns it.
     */
    public Map<TrackGroup, TrackSelectionOverride> overrides;
    public boolean allowAdaptiveSelections;
    public boolean allowMultipleOverrides;
    public boolean allowNoneSelection;

    public TrackSelectionFragment() {
      setRetainInstance(true); // Prevent the fragment from getting destroyed on config changes
    }

    /**
     * @param trackGroups The {@link Tracks.Group}s to display.
     * @param isDisabled Whether the track selection is disabled.
     * @param overrides The overrides currently active for the tracks.
     * @param allowAdaptiveSelections Whether adaptive selections are allowed.
     * @param allowMultipleOverrides Whether multiple overrides are allowed.
     * @param allowNoneSelection Passed on to the track selection view.
     */
    public void initialize(
        List<Tracks.Group> trackGroups,
        boolean isDisabled,
        Map<TrackGroup, TrackSelectionOverride> overrides,
        boolean allowAdaptiveSelections,
        boolean allowMultipleOverrides,
        boolean allowNoneSelection) {
      this.trackGroups = trackGroups;
      this.isDisabled = isDisabled;
      this.allowAdaptiveSelections = allowAdaptiveSelections;
      this.allowMultipleOverrides = allowMultipleOverrides;
      this.allowNoneSelection = allowNoneSelection;
      // Keeps only the overrides that CustomTrackSelectionView.filterOverrides accepts for these
      // groups under allowMultipleOverrides. They are copied into a new HashMap, so the tab's map
      // is not the parameters' own map.
      this.overrides = new HashMap<>(CustomTrackSelectionView.filterOverrides(overrides, trackGroups, allowMultipleOverrides));
    }

    // CustomTrackSelectionView.OnOverridesChangedListener implementation

    @Override
    public void onOverridesChanged(boolean isDisabled, Map<TrackGroup, TrackSelectionOverride> overrides) {
      this.isDisabled = isDisabled;
      // Keeps the view's map reference as-is; applyTrackOverrides later reads it through
      // getOverrides.
      this.overrides = overrides;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.custom_exo_track_selection_dialog, container, false);
      CustomTrackSelectionView trackSelectionView = rootView.findViewById(
          R.id.exo_track_selection_view);
      trackSelectionView.setShowDisableOption(true);
      trackSelectionView.setAllowMultipleOverrides(allowMultipleOverrides);
      trackSelectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
      // Passes this fragment as the listener, which is how the view's edits reach isDisabled and
      // overrides.
      trackSelectionView.init(
          trackGroups, isDisabled, overrides, null, this,
          allowNoneSelection);
      return rootView;
    }
  }

  public final class TrackPagerAdapter extends FragmentPagerAdapter {

      public TrackPagerAdapter(FragmentManager fm) {
          // 1: only the current fragment is resumed
          super(fm, 1);
      }

      @Override
      public int getCount() {
          return trackTypes.size();
      }

      @Override
      public Fragment getItem(int position) {
          // Returns the instance that setup already built rather than a new one, so the state the
          // dialog reads is the same state the page edits.
          return fragments.get(trackTypes.get(position));
      }

      @Nullable
      @Override
      public CharSequence getPageTitle(int position) {
          return getTrackTypeTitle(getResources(), trackTypes.get(position));
      }
  }
}
