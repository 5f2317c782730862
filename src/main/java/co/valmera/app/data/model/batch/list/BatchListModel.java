package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BaseResponseModel;

import java.util.ArrayList;

import kt.a_2;
import kt.c_2;

/**
 * Response wrapper whose "data" key holds BatchList entries.
 */
public class BatchListModel extends BaseResponseModel {
    @a_2
    @c_2("data")
    private ArrayList<BatchList> data;

    public ArrayList<BatchList> getData() {
        return data;
    }

    public void setData(ArrayList<BatchList> data) {
        this.data = data;
    }

}
