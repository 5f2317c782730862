/*
 * Gson reads the tab list under "data"; unlike the other answers, this class does not extend
 * BaseResponseModel, so no message is read. The nested types expose only getters. Each tab's id,
 * order and isActive are boxed Integers and may be null.
 */
package co.valmera.app.data.model.batch.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The order of a batch's tabs as the server sets it: each tab's id, label, place and whether it
 * shows.
 */
public class BatchTabsOrderSettings {
    /**
     * Null until Gson finds a "data" key.
     */
    @Expose
    @SerializedName("data")
    private BatchTabsBaseModel data;

    public BatchTabsBaseModel getData() {
        return data;
    }

    public static class BatchTabsBaseModel {
        @Expose
        @SerializedName("tabs")
        private ArrayList<BatchTabsModel> tabs = new ArrayList<>();

        public ArrayList<BatchTabsModel> getTabs() {
            return tabs;
        }

        public static class BatchTabsModel {
            @Expose
            @SerializedName("tabId")
            private Integer tabId;

            @Expose
            @SerializedName("label")
            private String label;

            /**
             * The position the server gives the tab; nothing here sorts by it.
             */
            @Expose
            @SerializedName("order")
            private Integer order;

            /**
             * A numeric flag; unboxing a null one throws a NullPointerException.
             */
            @Expose
            @SerializedName("isActive")
            private Integer isActive;

            public Integer getTabId() {
                return tabId;
            }

            public String getLabel() {
                return label;
            }

            public Integer getOrder() {
                return order;
            }

            public Integer getIsActive() {
                return isActive;
            }
        }
    }
}
