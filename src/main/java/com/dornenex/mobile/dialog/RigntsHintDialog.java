/*
 * Shows a fixed rights notice in a rounded dialog; the button with id dialog_handler_cancel_ok
 * sends its click to onClick, which dismisses the dialog.
 */
package com.dornenex.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bramelin.mobile.R;

public class RigntsHintDialog extends Dialog implements View.OnClickListener {
    private Context mContext;

    public RigntsHintDialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    private void init() {
        View mView = View.inflate(mContext, R.layout.dialog_rights_hint, null);
        mView.findViewById(R.id.dialog_handler_cancel_ok).setOnClickListener(this);
        setContentView(mView);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
