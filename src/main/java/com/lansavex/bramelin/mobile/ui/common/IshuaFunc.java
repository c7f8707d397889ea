/*
 * Shows the device function list and starts the screen for whichever function is tapped. The
 * entries are chosen from AppContext state when the screen is created. OnItemListClickListener
 * dispatches on the tapped row's businessType and picks the target activity from the current
 * device type. beginRaiseLimit posts the user's credentials on a background thread and reports
 * back through handler. For a usable response, handler calls processRaiseLimitReturn, which opens
 * RaiseLimitResult or RaiseLimitRequest. onResume and onPause switch AppContext's check dialog on
 * and off while the device type is N38.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.TitleAdapter;
import com.lansavex.bramelin.mobile.bbpos.InitializationBBPOS_BT;
import com.lansavex.bramelin.mobile.http.facade.UploadTool;
import com.lansavex.bramelin.mobile.qpos.QPInitializationQpos;
import com.lansavex.bramelin.mobile.ui.dralero.InitializationDralero;
import com.lansavex.bramelin.mobile.ui.dralero.KeyTestDralero;
import com.lansavex.bramelin.mobile.ui.dl.InitializationDL;
import com.lansavex.bramelin.mobile.ui.ic.InitializationIC;
import com.lansavex.bramelin.mobile.ui.landi.InitializationLandi;
import com.lansavex.bramelin.mobile.ui.landi.KeyTestLandi;
import com.lansavex.bramelin.mobile.ui.mf.InitializationMF;
import com.lansavex.bramelin.mobile.ui.n38.InitializationN38;
import com.lansavex.bramelin.mobile.ui.newland.InitializationNewLand;
import com.lansavex.bramelin.mobile.ui.newland.KeyTestNewLand;
import com.lansavex.bramelin.mobile.ui.ty.InitializationTy;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.TitleItemInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 机具功能列表：初始化，绑定设备，切换POS
 */
public class IshuaFunc extends Activity implements View.OnClickListener {

    /**
     * These message codes are shared between the beginRaiseLimit worker thread and handler.
     */
    private static final int RAISE_LIMIT_SEARCH_SUCCESS = 1;
    private static final int RAISE_LIMIT_SEARCH_FAILED = 2;
    private static final int NET_CONN_FAILED = 3;
    private ListView mListView = null;
    private TitleAdapter adapter;

    /**
     * Every message closes the progress dialog. On success, msg.obj carries the raw response text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case RAISE_LIMIT_SEARCH_SUCCESS:
                    processRaiseLimitReturn((String)msg.obj);
                    break;
                case RAISE_LIMIT_SEARCH_FAILED:
                    MeTools.showToast(IshuaFunc.this,getString(R.string.error_final_server));
                    break;
                case NET_CONN_FAILED:
                    MeTools.showToast(IshuaFunc.this,getString(R.string.error_net));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ishua_layout);
        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.tool_title_my_ishua);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        mListView = (ListView)findViewById(R.id.list1);
        mListView.setOnItemClickListener(new OnItemListClickListener());
        adapter = new TitleAdapter(this);
        adapter.setShowData(makeFunctionList());
        mListView.setAdapter(adapter);
    }

    /**
     * The list is built once, in onCreate. Initialize is always first. Bind is added only while no
     * device is bound. Switch is added only if more than one device type is set. The constructor's
     * second values 1, 2 and 5 are the same numbers the click listener handles.
     */
    public List<TitleItemInfo> makeFunctionList() {
        List<TitleItemInfo> list = new ArrayList<>();
        TitleItemInfo initial = new TitleItemInfo(3, 1);
        initial.drawableLeftId = R.drawable.initialization;

        TitleItemInfo bind = null;
        if(!AppContext.isDeviceIsBind()){
            bind = new TitleItemInfo(7, 2);
            bind.drawableLeftId = R.drawable.bind_device_drawable;
        }

        TitleItemInfo changeDevice = new TitleItemInfo(10, 5);
        changeDevice.drawableLeftId = R.drawable.switch_pos;

        list.add(initial); // 初始化
        // 未绑定设备
        if(bind != null){
            list.add(bind); // 绑定设备
        }

        // 多设备
        String devTypes = AppContext.getUserDevizeType();
        // For example, "A,B" splits into two entries and adds the switch entry, while "A" or an
        // empty string gives one entry and does not.
        String[] deviceTypes = devTypes.split(",");
        if(deviceTypes.length > 1) {
            list.add(changeDevice);
        }

        return list;
    }

    /**
     * Without a network it only shows a toast. Otherwise it shows the dialog and posts
     * operatorCode, loginKey and phoneMAC on a new thread.
     */
    public void beginRaiseLimit(){
        if(!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
        MeTools.showDialog(this);
        new Thread(){
            public void run(){
                UploadTool uploadUtils = new UploadTool("https://v.payment.example/mes/rlc/as", "android");
                Map<String, String> params = new HashMap<>();
                params.put("operatorCode", AppContext.getOperatorCode());
                params.put("loginKey", AppContext.getLoginKey());
                params.put("phoneMAC", AppContext.getDevUniqueID());
                uploadUtils.putParams(params);
                UploadTool.ResponseBody responseBody = uploadUtils.post();
                // An HTTP 200 with no body fails. A body containing "html" is treated as an error
                // page and fails. Any other body is passed on unchanged as the return code.
                if (HttpURLConnection.HTTP_OK == responseBody.responseCode) {
                    if(responseBody.responseMsg == null) {
                        handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
                    }else {
                        if(responseBody.responseMsg.contains("html")){
                            MeA.e("beginRaiseLimit, error,return :" + responseBody.responseMsg);
                            handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
                        }else {
                            MeA.i("beginRaiseLimit, return :" + responseBody.responseMsg);
                            Message msg = new Message();
                            msg.what = RAISE_LIMIT_SEARCH_SUCCESS;
                            msg.obj = responseBody.responseMsg;
                            handler.sendMessage(msg);
                        }
                    }
                }else if(HttpURLConnection.HTTP_GATEWAY_TIMEOUT == responseBody.responseCode) {
                    handler.sendEmptyMessage(NET_CONN_FAILED);
                }else {
                    handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
                }
            }
        }.start();
    }

    /**
     * Exact matches are checked first. "00" opens RaiseLimitResult with progress 201 and "01" with
     * progress 200. "03" opens RaiseLimitRequest at whichStep 100. "E0" and "E2" show their own
     * toasts, and anything else shows a server error.
     */
    private void processRaiseLimitReturn(String returnCode) {
        if("00".equals(returnCode)) {
            Intent intent = new Intent(this,RaiseLimitResult.class);
            intent.putExtra("progress", 201);
            startActivity(intent);
        }else if("01".equals(returnCode)){
            Intent intent = new Intent(this,RaiseLimitResult.class);
            intent.putExtra("progress", 200);
            startActivity(intent);
        }else if(returnCode != null && returnCode.contains("02")){ // 02:原因在冒号之后
            Intent intent = new Intent(this,RaiseLimitRequest.class);
            String[] res = returnCode.split(":");
            if(res != null && res.length > 1 ) {
                intent.putExtra("whichStep", 101);
                intent.putExtra("reason", res[1]);
                startActivity(intent);
            }else {
                MeTools.showToast(this,getString(R.string.error_final_server));
            }
        }else if("03".equals(returnCode)){
            Intent intent = new Intent(this,RaiseLimitRequest.class);
            intent.putExtra("whichStep", 100);
            startActivity(intent);
        }else if("E0".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.error_phone_mac));
         }else if("E2".equals(returnCode)) {
            MeTools.showToast(this,getString(R.string.raise_limit_not_complete));
         }else {
            MeA.e("process returnCode error:" + returnCode);
            MeTools.showToast(this, getString(R.string.error_final_server));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check dialog is enabled here and disabled again in onPause, only while the current
        // device type is N38.
        if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
            AppContext.isMeEnableCheckDialog(true,this);
        }
    }

    @Override
    protected void onPause() {
        // The dialog is closed before super.onPause, so it is not left showing over the next
        // screen.
        MeTools.closeDialog();
        super.onPause();
        if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
            AppContext.isMeEnableCheckDialog(false,this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    class OnItemListClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
            // The tapped row's ViewHolder, taken from the view tag, supplies the businessType that
            // picks the action.
            TitleAdapter.ViewHolder holder = (TitleAdapter.ViewHolder) view.getTag();
            switch (holder.businessType) {
                case 1: // 初始化
                    // The dialog shown here is closed after the branch below, whichever path is
                    // taken.
                    MeTools.showDialog(IshuaFunc.this);
                    if(!AppContext.isDeviceIsBind()) { // 需要先绑定设备
                        MeTools.showToast(IshuaFunc.this,getString(R.string.bind_one_device_tip));
                    }else {
                        // 按当前设备类型进入对应的初始化界面
                        MeA.e("AppContext.getCurrDevizeType()---------->" + AppContext.getMeCurrDevizeType());
                        if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
                            // N38 also needs AppContext.posExist to be set. Without it, a connect
                            // tip is shown instead.
                            if(AppContext.posExist){
                                startActivity(new Intent(IshuaFunc.this, InitializationN38.class));
                            }else {
                                MeTools.showToast(IshuaFunc.this,getString(R.string.connect_device_tips));
                            }
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                                || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){ // landi935 landiod18
                            Intent intentLD = new Intent(IshuaFunc.this, InitializationLandi.class);
                            startActivity(intentLD);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
                            Intent intentCT = new Intent(IshuaFunc.this, InitializationDralero.class);
                            startActivity(intentCT);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
                            Intent intentCT = new Intent(IshuaFunc.this, InitializationNewLand.class);
                            startActivity(intentCT);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
                            Intent intentBb = new Intent(IshuaFunc.this, InitializationBBPOS_BT.class);
                            startActivity(intentBb);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
                            Intent intentBb = new Intent(IshuaFunc.this, InitializationTy.class);
                            startActivity(intentBb);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
                            Intent intentBb = new Intent(IshuaFunc.this, InitializationMF.class);
                            startActivity(intentBb);
                        }
                        else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos){
                            Intent intentBb = new Intent(IshuaFunc.this, QPInitializationQpos.class);
                            startActivity(intentBb);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
                            Intent intentBb = new Intent(IshuaFunc.this, InitializationIC.class);
                            startActivity(intentBb);
                        }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
                            Intent intentBb = new Intent(IshuaFunc.this, InitializationDL.class);
                            startActivity(intentBb);
                        }
                    }
                    // If the device type matches none of the branches above, nothing is started
                    // and only the dialog closes.
                    MeTools.closeDialog(); //关闭提示框
                    break;
                case 2: // 绑定设备
                    // The list is built only in onCreate, so finishing here means this screen is
                    // rebuilt when it is next opened.
                    Intent it = new Intent(IshuaFunc.this, BindDevice.class);
                    startActivity(it);
                    finish();
                    break;
                case 4: // 密钥测试
                    // Key test screens exist only for M35, LD18, C821 and ME30. Other device types
                    // do nothing.
                    if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                            || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) { // landi935 landiod18
                        Intent intentLD = new Intent(IshuaFunc.this, KeyTestLandi.class);
                        startActivity(intentLD);
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
                        Intent intentCT = new Intent(IshuaFunc.this, KeyTestDralero.class);
                        startActivity(intentCT);
                    }else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
                        Intent intentCT = new Intent(IshuaFunc.this, KeyTestNewLand.class);
                        startActivity(intentCT);
                    }
                    break;
                case 5: // 切换POS
                    // 商户开通的设备类型
                    String devTypes = AppContext.getUserDevizeType();
                    MeA.i("商户下的机器devTypes----------->" + devTypes);
                    // The device types are split into a CharSequence array and passed to
                    // ChoseDevice under "deviceTypes". This entry is only listed when there are at
                    // least two types.
                    CharSequence[] deviceTypes = devTypes.split(",");
                        Intent intentTo = new Intent(IshuaFunc.this, ChoseDevice.class);
                        intentTo.putExtra("deviceTypes",deviceTypes);
                        startActivity(intentTo);
                    break;
            }
        }
    }
}
