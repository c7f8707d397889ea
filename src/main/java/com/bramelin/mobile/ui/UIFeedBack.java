/*
 * Collects feedback text and posts it with Retrofit as a form to user/feedback, together with the
 * customer number and login key from AppContext. A TextWatcher swaps the gray submit button for a
 * red one once text is present and shows how many of 500 characters remain; only the red button
 * submits. sendData2Server checks the network and the sending flag, shows a progress dialog,
 * validates the inputs and enqueues the call. The callbacks clear the flag, close the dialog and,
 * on returnCode "0000", close the screen after one second. onDestroy cancels a pending call, and
 * onResume/onPause report page start and end to MobclickAgent.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.responseBean.NewBaseResponseBean;
import com.umeng.analytics.MobclickAgent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 意见反馈界面
 */

public class UIFeedBack extends Activity implements View.OnClickListener {

    private EditText et_feedback;// 反馈信息
    private Button bt_submit_gray, bt_submit_red;// 提交按钮灰化&高亮
    private TextView tv_text_num;// 剩余数字

    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private Call<NewBaseResponseBean> call;
    /**
     * Blocks double submission: it is set before the dialog opens and cleared on each later exit
     * of sendData2Server and in both callbacks.
     */
    private boolean sending = false;


    /**
     * Event id passed to Tools.dataCount for both the header back click and the submit click.
     */
    private String event_id = "feedback_page";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);
        initView();

    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setText("意见反馈");
        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);

        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

        et_feedback = (EditText) findViewById(R.id.et_feedback);
        et_feedback.addTextChangedListener(new MyFeedBackChangeListener());// 监听输入框
        // Clears the hint on any touch; returning false lets the EditText still handle the touch
        // itself, such as focus and cursor.
        et_feedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et_feedback.setHint("");
                return false;
            }
        });
        tv_text_num = (TextView) findViewById(R.id.tv_text_num);

        bt_submit_gray = (Button) findViewById(R.id.bt_submit_gray);
        // The gray button shows at start while the field is empty. It has a click listener, but
        // onClick has no case for it, so a click there does nothing.
        bt_submit_gray.setVisibility(View.VISIBLE);
        bt_submit_gray.setOnClickListener(this);
        bt_submit_red = (Button) findViewById(R.id.bt_submit_red);
        bt_submit_red.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "feedback", "返回");
                finish();
                break;
            case R.id.bt_submit_red:
                Tools.dataCount(this, event_id, "feedback", "提交反馈");
                sendData2Server();
                break;
            default:
                break;
        }
    }

    /**
     * The network and in-flight checks run before the dialog appears. The three input checks run
     * after it is shown, so each of them must cancel the dialog and reset sending itself.
     */
    private void sendData2Server() {

        if (!Tools.isNetAvail(UIFeedBack.this)) {
            Tools.showNotify(UIFeedBack.this, "请检查网络");
            return;
        }


        if (sending) {
            Tools.showNotify(UIFeedBack.this, "正在请求，请稍等");
            return;
        }
        sending = true;

        final ProgressDialog dialog = new ProgressDialog(UIFeedBack.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("正在提交中……");
        dialog.show();

        // A new Retrofit instance and service proxy are built for every submission, with the base
        // URL passed through ServerAddress.url.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerAddress.url("https://v.example/mes/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        SendFeedBackService backService = retrofit.create(SendFeedBackService.class);

        String customerNo = AppContext.getCustomerNo();
        if (TextUtils.isEmpty(customerNo)) {
            Tools.showNotify(UIFeedBack.this, "意见反馈校验数据失败");
            sending = false;
            dialog.cancel();
            return;
        }

        String edit = et_feedback.getText().toString().trim();
        if (TextUtils.isEmpty(edit)) {
            Tools.showNotify(UIFeedBack.this, "请输入您的意见");
            sending = false;
            dialog.cancel();
            return;
        }

        String loginKey = AppContext.getLoginKey();
        if (TextUtils.isEmpty(loginKey)) {
            Tools.showNotify(UIFeedBack.this, "意见反馈校验数据失败");
            sending = false;
            dialog.cancel();
            return;
        }

        call = backService.loadRepo(customerNo, edit, loginKey);
        // Retrofit on Android delivers these callbacks on the main thread, so they can show
        // notices and cancel the dialog directly.
        call.enqueue(new Callback<NewBaseResponseBean>() {
                         @Override
                         public void onResponse(Call<NewBaseResponseBean> call, Response<NewBaseResponseBean> response) {
                             try {
                                 sending = false;
                                 if ((response == null)) {
                                     Tools.showNotify(UIFeedBack.this, "提交数据失败！");
                                     return;
                                 }
                                 // body() is null for a non-2xx response; the error body is then
                                 // read only for logging.
                                 NewBaseResponseBean body = response.body();
                                 if (body == null) {
                                     Tools.showNotify(UIFeedBack.this, "提交数据失败！");
                                     ResponseBody errorBody = response.errorBody();
                                     if (errorBody != null) {
                                         String s = errorBody.string();

                                         A.e("send feed back error" + s);

                                     }

                                     return;
                                 }

                                 // Only returnCode "0000" counts as success; a non-empty returnMsg
                                 // replaces the default thank-you text.
                                 if (TextUtils.equals(body.returnCode, "0000")) {
                                     String cont = "感谢您的宝贵意见";
                                     if (TextUtils.isEmpty(body.returnMsg)) {
                                     } else {
                                         cont = body.returnMsg;
                                     }
                                     Tools.showNotify(UIFeedBack.this, cont);
                                     // The 1000 ms delay lets the notice be seen before finish;
                                     // the Handler binds to the main thread, where this callback
                                     // runs.
                                     Handler handler = new Handler();
                                     handler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             finish();
                                         }
                                     }, 1000);
                                 } else {
                                     Tools.showNotify(UIFeedBack.this, "提交数据失败！");
                                 }
                             } catch (Exception e) {
                                 A.e("send feed back exception" + e);
                             } finally {
                                 // The finally block closes the dialog on every onResponse path,
                                 // including the early returns and caught exceptions.
                                 dialog.cancel();
                             }
                         }

                         @Override
                         public void onFailure(Call<NewBaseResponseBean> call, Throwable t) {
                             sending = false;
                             dialog.cancel();
                             Tools.showNotify(UIFeedBack.this, "提交数据失败！");
                         }
                     }
        );
    }


    public interface SendFeedBackService {
        @FormUrlEncoded
        @POST("user/feedback")
        Call<NewBaseResponseBean> loadRepo(@Field("customerNo") String customerNo,
                                           @Field("content") String content,
                                           @Field("loginKey") String loginKey);
    }

    /**
     * 监听输入框改变内容
     * 输入内容超过500字后提示不可输入
     */
    private class MyFeedBackChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String feed = editable.toString();
            if (TextUtils.isEmpty(feed)) {
                bt_submit_gray.setVisibility(View.VISIBLE);
                bt_submit_red.setVisibility(View.GONE);
                tv_text_num.setText("剩余500字");
            } else {
                bt_submit_gray.setVisibility(View.GONE);
                bt_submit_red.setVisibility(View.VISIBLE);
                int length = feed.length();
                if (length <= 500) {
                    int remain = 500 - length;
                    tv_text_num.setText("剩余" + remain + "字");
                } else {
                    Tools.showNotify(UIFeedBack.this, "只可以输入500字哦");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // call is null when no submission reached enqueue.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end and session resume and pause are reported in pairs, keyed by
        // getLocalClassName.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
