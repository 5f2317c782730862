/*
 * The filter list sits under data. Neither data nor filters has a default, so both read null when
 * the server omits them.
 */
package genericfilter;

import java.util.ArrayList;

/** The server's filters for a list screen. */
public class GenericFiltersModel {
    private Data data;

    public Data getData() { return data; }

    public static class Data {
        private ArrayList<FilterItem> filters;

        public ArrayList<FilterItem> getFilters() { return filters; }
    }
}
