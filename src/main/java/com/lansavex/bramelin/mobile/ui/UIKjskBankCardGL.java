/*
 * Shows the fast-pay bank cards passed in the "jsolist" intent extra as a JSON array and lets the
 * user delete one. onCreate parses the text into list and reports through handler; on
 * PARSE_SUCCESS handler builds the views and the adapter. A long press records the row in
 * positionid and opens a popup, and its delete button reaches deletBankCard through onClick. The
 * delete request runs on a worker thread and reports back to handler, which removes the row only
 * when the server result is "SUCCESS". list, positionid, myPopupWindow and isSengding are shared
 * by the click listeners, the worker thread and handler.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KjfkCardAdapter;
import com.bramelin.mobile.client.bean.lefut.KjskBankCardVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.MyPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIKjskBankCardGL extends Activity implements View.OnClickListener {
    /**
     * Cards in the order of the JSON array, so adapter row positions and positionid index straight
     * into it.
     */
    private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
    private String jsolist;
    private ListView listView;
    private static final int DELETE_CARD_SUCCESS = 0x6230;
    private static final int DELETE_CARD_FAIL = 0x6231;
    private static final int PARSE_SUCCESS = 0x6234;
    private static final int PARSE_FAIL = 0x6235;
    /**
     * Set when a delete thread starts and cleared by handler on every message, so a repeated tap
     * while a request is pending starts no second thread.
     */
    private boolean isSengding = false;
    private KjfkCardAdapter adapter;
    private MyPopupWindow myPopupWindow;
    /**
     * Row last long-pressed; the request body and the removal after success both read it.
     */
    private int positionid;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, parse results included, first closes the progress dialog and releases
            // the sending flag.
            MeTools.closeDialog();
            isSengding = false;
            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    // This one error code goes to UIHelper.commErrProcess and returns at once;
                    // other errors try showCommonErr and fall back to a toast of the error
                    // message.
                    if (err.getErrCode() == 0x444) {
                        UIHelper.commErrProcess(UIKjskBankCardGL.this, err);
                        return;
                    }
                    if (!MeTools.showCommonErr(UIKjskBankCardGL.this, err)) {
                        MeTools.showToast(UIKjskBankCardGL.this, err.getMessage());
                    }
                    break;
                case DELETE_CARD_SUCCESS:

                    String result = (String) msg.obj;
                    // Only the exact string "SUCCESS" removes the row; any other result, null
                    // included, leaves the list and popup unchanged and shows no toast.
                    if ("SUCCESS".equals(result)) {
                        MeTools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_success));
                        myPopupWindow.dismiss();
                        // Relies on positionid still naming the pressed row; a long press on row 2
                        // followed by delete removes list index 2 and redraws.
                        list.remove(positionid);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case DELETE_CARD_FAIL:
                    myPopupWindow.dismiss();
                    MeTools.showToast(UIKjskBankCardGL.this, getString(R.string.kjsk_delete_card_fail));
                    break;
                case PARSE_SUCCESS:
                    // Views are wired only after parsing succeeds, because initViews reads element
                    // 0 of list; the adapter is made here so it sees the filled list.
                    initViews();
                    adapter = new KjfkCardAdapter(UIKjskBankCardGL.this, list, R.layout.me_kjfk_card_listitem);
                    listView.setAdapter(adapter);
                    break;
                case PARSE_FAIL:
                    MeTools.showToast(UIKjskBankCardGL.this, "解析出错");
                    // A parse failure closes the screen after the toast, since there is nothing to
                    // show.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kjsk_bancard_gl_have_nane);
        // JSON text produced by UIKjskBankCards from its phone-number query.
        jsolist = getIntent().getStringExtra("jsolist");
        // parseJSO reports through handler instead of building views itself, so initViews and the
        // adapter follow from PARSE_SUCCESS.
        parseJSO(jsolist);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText("银行卡管理");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.kjsk_bankcard_havename_listview);
        ((TextView) findViewById(R.id.kjsk_bank_card_have_name)).setText(list.get(0).payerName);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // indext tells the adapter which row is selected; notifyDataSetChanged redraws the
                // rows so the selection shows.
                adapter.indext = position;
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.indext = position;
                positionid = position;
                adapter.notifyDataSetChanged();
                // This activity is passed as the second argument too; the delete and cancel ids in
                // onClick are not wired in initViews, so they arrive from this popup.
                myPopupWindow = new MyPopupWindow(UIKjskBankCardGL.this, UIKjskBankCardGL.this);
                myPopupWindow.showAtLocation((View) UIKjskBankCardGL.this.findViewById(R.id.kjsk_bankcard_gl_textview),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kjsk_card_delete:
                deletBankCard();
                break;
            case R.id.kjsk_card_alert_cancle:
                myPopupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 删除银行卡
     */
    private void deletBankCard() {
        // Without a network only a toast appears; no dialog opens and no thread starts.
        if (!MeTools.isNetAvail(UIKjskBankCardGL.this)) {
            MeTools.showToast(UIKjskBankCardGL.this, getString(R.string.network_not_connected));
            return;
        } else {
            MeTools.showDialog(UIKjskBankCardGL.this);
            if (!isSengding) {
                isSengding = true;
                new Thread() {
                    public void run() {
                        Map<String, String> params;
                        try {
                            params = new HashMap<String, String>();

                            params.put("customerNo", AppContext.getCustomerNo());
                            // The card number of the long-pressed row, read from list when the
                            // thread runs, goes to the server as bankCardNo.
                            params.put("bankCardNo", list.get(positionid).ebankCardNo);
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://v.merchant.example/customerapp/fastPay/deleteFastPayCard");
                            // Only the "result" field is passed on; handler compares it with
                            // "SUCCESS".
                            String result = LefuTMsgParser.paraseObjectKey(rev, "result");
                            UIHelper.sendMsgToHandler(handler, DELETE_CARD_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, DELETE_CARD_FAIL);
                        }

                    }
                }.start();
            }
        }
    }

    private void parseJSO(String msg) {
        try {
            // Malformed text throws here and ends in PARSE_FAIL; if a later element fails, cards
            // already added stay in list but the screen still closes.
            JSONArray array = new JSONArray(msg);
            for (int i = 0; i < array.length(); i++) {
                // An element that is not a JSON object makes this cast, or the calls below, throw,
                // which also ends in PARSE_FAIL.
                JSONObject orderObj = (JSONObject) array.opt(i);
                KjskBankCardVO bankCardVO = new KjskBankCardVO();
                // optString gives "" for a missing key, so absent fields never fail parsing.
                bankCardVO.certNo = orderObj.optString("certNo");
                bankCardVO.CVN2 = orderObj.optString("CVN2");
                // The server key "bankCardNo" lands in ebankCardNo, the field the delete request
                // sends back.
                bankCardVO.ebankCardNo = orderObj.optString("bankCardNo");
                bankCardVO.expireMonth = orderObj.optString("expireMonth");
                bankCardVO.expireYear = orderObj.optString("expireYear");
                bankCardVO.payerName = orderObj.optString("payerName");
                bankCardVO.bankCode = orderObj.optString("bankCode");
                list.add(bankCardVO);
            }
            MeA.i("解析完成");
            // Posted only after every element has been added, so handler sees the full list.
            UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
        }
    }
}
