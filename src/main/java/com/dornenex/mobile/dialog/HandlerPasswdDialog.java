/*
 * Shows a rounded dialog with a message, a password field and two buttons, inflated once in the
 * constructor. No listeners are attached here. Callers get the views through the getters, set the
 * text, wire the clicks, read the entered password and dismiss the dialog themselves.
 */
package com.dornenex.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class HandlerPasswdDialog extends Dialog {
    private View mView;
    private Context mContext;
    private TextView mContent;
    private Button mPositive, mNegative;
    private EditText mEtPasswd;

    public HandlerPasswdDialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    /**
     * Runs from the constructor, so every getter returns views from the layout that is already
     * installed.
     */
    private void init() {
        mView = View.inflate(mContext, R.layout.dialog_handler_passwd, null);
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
