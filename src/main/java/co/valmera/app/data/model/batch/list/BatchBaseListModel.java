/*
 * Wraps a list response whose "data" array Gson maps to BatchBaseModel entries, alongside whatever
 * BaseResponseModel holds; data stays null when the response lacks the key.
 */
package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.BatchBaseModel;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatchBaseListModel extends BaseResponseModel {
    @Expose
    @SerializedName("data")
    private ArrayList<BatchBaseModel> data;

    public ArrayList<BatchBaseModel> getData() {
        return data;
    }

    public void setData(ArrayList<BatchBaseModel> data) {
        this.data = data;
    }
}
