package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.BatchBaseModel;

import java.util.ArrayList;

import kt.a_2;
import kt.c_2;

/**
 * Response wrapper whose "data" key holds a list of the base batch model, unlike BatchListModel
 * which holds the fuller BatchList entries.
 */
public class BatchBaseListModel extends BaseResponseModel {
    @a_2
    @c_2("data")
    private ArrayList<BatchBaseModel> data;

    public ArrayList<BatchBaseModel> getData() {
        return data;
    }

    public void setData(ArrayList<BatchBaseModel> data) {
        this.data = data;
    }
}
