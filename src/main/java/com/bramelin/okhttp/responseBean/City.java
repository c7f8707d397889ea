package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.client.bean.extra.DialogListViewEntity;

import java.util.ArrayList;

/**
 * Reply listing cities as code and name pairs that also serve as DialogListViewEntity rows. A list
 * dialog shows the name and uses the code as the id.
 */
public class City extends BaseResponseBean {
    /**
     * Initialised empty, so toString loops over a list rather than null when no data was set.
     */
    public ArrayList<DataBean> data = new ArrayList<DataBean>();
    public class DataBean extends DialogListViewEntity {
        public String code;
        public String name;

        @Override
        public String getId() {
            return code;
        }

        /**
         * setId and setText do nothing, so id and text always reflect code and name.
         */
        @Override
        public void setId(String id) {

        }

        @Override
        public String getText() {
            return name;
        }

        @Override
        public void setText(String text) {

        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("success : " + success);
        if (!TextUtils.isEmpty(reason)) {
            buf.append("reason : " + reason);
        }
        for (DataBean e : data) {
            buf.append(" code :  " + e.code).append(" name  " + e.name);
        }
        return buf.toString();
    }
}
