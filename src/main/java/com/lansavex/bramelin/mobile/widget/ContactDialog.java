/*
 * Shows a dialog with the number from AppConfig.telNumber and two buttons: one starts a phone call
 * to that number through the context given at construction, the other sets AppContext.mEWhichPage
 * to MeNaviPage.MERCHANT and closes the dialog. Views are looked up and wired in onCreate, so they
 * exist only once the dialog has been created.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

public class ContactDialog extends Dialog implements View.OnClickListener {

    private Button callBtn;
    private Button cancelBtn;
    private TextView teleTextview;

    private Context context;

    public ContactDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ContactDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.me_contact_us_dialog);

        callBtn = (Button) this.findViewById(R.id.call);
        cancelBtn = (Button) this.findViewById(R.id.call_cancel);
        teleTextview = (TextView) this.findViewById(R.id.tele_number);

        cancelBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        teleTextview.setText(AppConfig.telNumber);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call:
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android permits only when the app holds the CALL_PHONE permission; the dialog
                // stays open afterwards.
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + AppConfig.telNumber));
                context.startActivity(intent);
                break;
            case R.id.call_cancel:
                // Only cancel changes the shared page marker; the call button leaves it as it was.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                this.dismiss();
                break;
        }
    }
}
