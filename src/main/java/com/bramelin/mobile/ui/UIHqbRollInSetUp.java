/*
 * Toggles the auto-buy setting: the button shows the current state from the "autoStatus" extra,
 * and a tap sends the opposite state on a background thread. The reply reaches handler, which on
 * success flips the button, stores the new state and shows a centered confirmation dialog, and
 * otherwise toasts a reason. isSending blocks a second request until the reply arrives, and
 * pendingAutoState carries the requested direction from the worker thread to handler.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbAtRollinResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIHqbRollInSetUp extends Activity implements View.OnClickListener
{
    private TextView textView;

    /**
     * 1 when the request asks for ON and 2 for OFF; written on the worker thread before the POST
     * and read in handler to choose the new look.
     */
    private int pendingAutoState;

    /**
     * Assigned in MyDialog.onCreate, so it is only usable after a dialog has been shown.
     */
    private TextView dialogtextview;

    private WebView webView;

    /**
     * Only the exact value "OFF" counts as off; null or any other value is treated as on.
     */
    private String autoStatus;

    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hqb_rollin_setup);
        autoStatus = getIntent().getStringExtra("autoStatus");

        A.e("autoStatus---------------->" + autoStatus);
        initViews();
    }

    private void initViews()
    {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_main_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);

        textView.setOnClickListener(this);

        // The button reflects the current state: hqb_at_close when off, hqb_at_open otherwise.
        if ("OFF".equals(autoStatus))
        {
            textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
            textView.setText(R.string.hqb_at_close);
        } else
        {
            textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
            textView.setText(R.string.hqb_at_open);
        }

        webView = (WebView) findViewById(R.id.auto_roll_in_20);

        webView.loadUrl(ServerAddress.url("http://api.payments.example/customerapp/assets/lixibao_autobuy_state.html"));

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.hqb_rollin_set_tv:
                setopenstates();

                break;
            case R.id.main_head_back:
                finish();
                break;

        }
    }

    private void setopenstates()
    {

        // 网络判断
        if (!Tools.isNetAvail(this))
        {
            Tools.showToast(this, getString(R.string.no_net_conn));
            return;
        }

        // isSending is cleared only in handler, so taps during a request are ignored.
        if (!isSending)
        {

            Tools.showDialog(this);
            isSending = true;

            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());

                        // Sends the opposite of the current state; autoStatus itself changes only
                        // after the server confirms.
                        if ("OFF".equals(autoStatus))
                        {
                            params.put("autoStatus", "ON");
                            pendingAutoState = 1;

                        } else
                        {
                            params.put("autoStatus", "OFF");
                            pendingAutoState = 2;

                        }

                        String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                "https://api.payments.example/customerapp/fund/setautobuy");

                        HqbAtRollinResult result = LefuTMsgParser.praseHqbAtRollinResult(rev);

                        // A non-SUCCESS reply also arrives under HQB_SETCHECK_SUCCESS; handler
                        // checks result.result.
                        UIHelper.sendMsgToHandler(handler, A.HQB_SETCHECK_SUCCESS, result);

                    } catch (WSError e)
                    {
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                    } catch (Exception e)
                    {
                        A.e("final err,", e);
                        // Unexpected failures become a FINAL_ERR WSError, so HANDLE_ERR always
                        // carries a WSError.
                        WSError err = new WSError(A.FINAL_ERR);
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                    }
                };
            }.start();
        }
    }

    private Handler handler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            isSending = false;

            Tools.closeDialog();
            // Set on every reply, success or error.
            AppContext.isNeedLoad = true;
            switch (msg.what)
            {
                case A.HQB_SETCHECK_SUCCESS:
                    HqbAtRollinResult result = (HqbAtRollinResult) msg.obj;
                    if ("SUCCESS".equals(result.result))
                    {

                        if (pendingAutoState == 1)
                        {
                            textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
                            textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
                            textView.setText(R.string.hqb_at_open);
                            // Updating autoStatus makes the next tap request OFF.
                            autoStatus = "ON";
                            Dialog dialog = new MyDialog(UIHqbRollInSetUp.this, R.style.MyDialogs);
                            dialog.show();
                            // show runs MyDialog.onCreate, which assigns dialogtextview, so this
                            // setText has to come after show.
                            dialogtextview.setText(R.string.hqb_zd_open);

                        } else
                        {
                            textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
                            textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
                            textView.setText(R.string.hqb_at_close);
                            autoStatus = "OFF";
                            Dialog dialog = new MyDialog(UIHqbRollInSetUp.this, R.style.MyDialogs);
                            dialog.show();
                            dialogtextview.setText(R.string.hqb_zd_close);
                        }

                    } else
                    {
                        // Falls back to the generic request-error text when the server gives no
                        // reason.
                        Tools.showToast(UIHqbRollInSetUp.this, result.reason != null ? result.reason
                                : getString(R.string.utils_request_error));
                    }

                    break;

                case A.HANDLE_ERR:

                    WSError err = (WSError) msg.obj;

                    // Code 1049 goes to commErrProcess; otherwise showCommonErr gets a turn, and
                    // if it returns false the message is toasted.
                    if (err.getErrCode() == 1049)
                    {
                        UIHelper.commErrProcess(UIHqbRollInSetUp.this, err);
                    } else if (!Tools.showCommonErr(UIHqbRollInSetUp.this, err))
                    {
                        Tools.showToast(UIHqbRollInSetUp.this, err.getMessage());
                    }
                    break;
            }
        }

    };

    /**
     * Confirmation dialog built fresh for each successful change; handler sets its text after
     * show.
     */
    class MyDialog extends AlertDialog
    {

        public MyDialog(Context context)
        {
            super(context);
        }

        public MyDialog(Context context, int theme)
        {
            super(context, theme);

            // The window is centered in the constructor, before the dialog is shown.
            Window mWindow = getWindow();
            WindowManager.LayoutParams params = mWindow.getAttributes();
            params.gravity = Gravity.CENTER;
            mWindow.setAttributes(params);

        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.mydialog);
            dialogtextview = (TextView) findViewById(R.id.mydialog_textview);

        }
    }

}
