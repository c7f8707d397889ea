/*
 * Dialog in the round_dialogs style that builds a password-entry layout in its constructor and
 * exposes the message view, the password field and both buttons. It sets no listeners or text
 * itself, so the caller fills the message, wires the buttons and reads the typed password through
 * getPasswd before or after show.
 */
package com.lansavex.lefu.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class HandlerPasswdDialog extends Dialog{

    private TextView mContent;
    private Context mContext;
    private View mView;
    private Button mNegative;
    private Button mPositive;
    private EditText mEtPasswd;


    public HandlerPasswdDialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    /**
     * Runs once from the constructor, so each getter returns a view from me_dialog_handler_passwd;
     * an id missing from that layout makes its getter return null.
     */
    private void init() {
        mView = View.inflate(mContext, R.layout.me_dialog_handler_passwd, null);
        mContent = (TextView) mView.findViewById(R.id.dialog_handler_passwd_content);
        mPositive = (Button) mView.findViewById(R.id.dialog_handler_passwd_positive);
        mNegative = (Button) mView.findViewById(R.id.dialog_handler_passwd_negative);
        mEtPasswd = (EditText) mView.findViewById(R.id.et_dialog_pwd);
        setContentView(mView);
    }
    public Button getNegative() {
        return mNegative;
    }

    public Button getPositive() {
        return mPositive;
    }

    public TextView getContent() {
        return mContent;
    }

    public EditText getPasswd() {
        return mEtPasswd;
    }



}
