/*
 * Wraps a list response whose "data" array Gson maps to full BatchList entries, the richer
 * counterpart of BatchBaseListModel's BatchBaseModel list.
 */
package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BaseResponseModel;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatchListModel extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private ArrayList<BatchList> data;

    public ArrayList<BatchList> getData() {
        return data;
    }

    public void setData(ArrayList<BatchList> data) {
        this.data = data;
    }

}
