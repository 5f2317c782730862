/*
 * Holds one server filter: key, title and type, with either a list of options or integer bounds.
 * The user's picks live beside them in transient fields, which are left out of the serialized
 * form.
 */
package genericfilter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One filter of a list screen's filter sheet: options to tick (keyed by option id), or a range
 * with its bounds and the part chosen.
 */
public class FilterItem {
    private String key;
    private String title;
    private String type;
    private ArrayList<Option> options;
    private int minValue;
    private int maxValue;
    private transient int selectedMin;
    private transient int selectedMax;
    private transient HashMap<String, String> selectedItems = new HashMap<>();

    public String getKey() { return key; }
    public String getTitle() { return title; }
    /**
     * Never returns null: a missing type reads as "", so the filter sheet can compare it with
     * "range" without a null check.
     */
    public String getType() { return type == null ? "" : type; }
    public ArrayList<Option> getOptions() { return options; }
    public int getMinValue() { return minValue; }
    public int getMaxValue() { return maxValue; }
    public int getSelectedMin() { return selectedMin; }
    public int getSelectedMax() { return selectedMax; }
    // ---- course store ----
    public void setSelectedMin(int selectedMin) { this.selectedMin = selectedMin; }
    public void setSelectedMax(int selectedMax) { this.selectedMax = selectedMax; }

    /** The ticked options, id to name. */
    public HashMap<String, String> getSelectedItems() {
        // Creates the map on first use if it is null, so callers always get a live map they can
        // add to.
        if (selectedItems == null) selectedItems = new HashMap<>();
        return selectedItems;
    }

    /** One choice of a filter. */
    public static class Option {
        public String id;
        public String name;
    }
}
