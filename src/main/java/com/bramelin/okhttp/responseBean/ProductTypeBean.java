/*
 * Adds a nested object carrying a productType string to BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class ProductTypeBean extends BaseResponseBean {

    /**
     * Appends productType after the inherited text only when object exists and productType is
     * non-empty; otherwise the inherited text is returned alone.
     */
    @Override
    public String toString() {
        String productType = "";
        if (object != null && !TextUtils.isEmpty(object.productType)) {
            productType = object.productType;
        }
        return super.toString() + productType;
    }

    public Obj object;

    public class Obj {
        public String productType;
    }
}
