/*
 * Single-button dialog in the round_dialogs style that inflates its layout in the constructor and
 * hands out the message view and positive button for the caller to fill and wire.
 */
package com.lansavex.lefu.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class Style2Btn1Dialog extends Dialog{

    private TextView mContent;
    private Context mContext;
    private View mView;
    private Button mPositive;

    public Style2Btn1Dialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    private void init() {
        mView = View.inflate(mContext, R.layout.me_dialog_style2_positive, null);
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
        super.dismiss();
        // Clears the Context once dismissed. Only init reads mContext, so the already-built views
        // still work if the dialog is shown again.
        this.mContext = null;
    }

}
