/*
 * Abstract serializable list entry for dialogs, with a settable id and display text.
 */
package com.lansavex.bramelin.mobile.client.bean.extra;

import java.io.Serializable;

public abstract class DialogListViewEntity implements Serializable {
    public abstract String getId();

    public abstract String getText();

    public abstract void setId(String id);

    public abstract void setText(String text);
}
