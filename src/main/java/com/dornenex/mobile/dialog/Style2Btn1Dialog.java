/*
 * Shows a rounded dialog with one message and one button, inflated in the constructor and exposed
 * through getters for the caller to fill and wire.
 */
package com.dornenex.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class Style2Btn1Dialog extends Dialog {
    private View mView;
    private Context mContext;
    private TextView mContent;
    private Button mPositive;

    public Style2Btn1Dialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    private void init() {
        mView = View.inflate(mContext, R.layout.dialog_style2_positive, null);
        mContent = (TextView) mView.findViewById(R.id.dialog_style2_note_content);
        mPositive = (Button) mView.findViewById(R.id.dialog_style2_btn_positive);
        setContentView(mView);
    }

    public Button getPositive() {
        return mPositive;
    }

    public TextView getContent() {
        return mContent;
    }

    @Override
    public void dismiss() {
        // mContext is read only by init() during construction, so clearing it here does not stop
        // the dialog from being shown again.
        super.dismiss();
        mContext = null;
    }
}
