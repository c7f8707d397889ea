/*
 * A screen that lists the card-reader model names passed in the "deviceTypes" extra, lets the user
 * tick one, and hands the choice back to the caller. Taps store the name in chooseDev and its row
 * in selectedPosition. getView reads selectedPosition when redrawing rows. On confirm, the back
 * button or the hardware back key, packageReturnValue runs in a fixed order. It first closes
 * whichever reader AppContext reports as current and linked, then calls initMeDevice for the new
 * type. If needInitDev is set, it clears stored terminal data and opens that model's setup screen.
 * Last, it returns the name with RESULT_CODE and finishes.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.InitializationBBPOS_BT;
import com.lansavex.bramelin.mobile.qpos.QPInitializationQpos;
import com.lansavex.bramelin.mobile.ui.dralero.InitializationDralero;
import com.lansavex.bramelin.mobile.ui.dl.InitializationDL;
import com.lansavex.bramelin.mobile.ui.ic.InitializationIC;
import com.lansavex.bramelin.mobile.ui.landi.InitializationLandi;
import com.lansavex.bramelin.mobile.ui.n38.InitializationN38;
import com.lansavex.bramelin.mobile.ui.newland.InitializationNewLand;
import com.lansavex.bramelin.mobile.ui.ty.InitializationTy;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.CloseDeviceListener;

/**
 * 支持的设备选择界面
 */
public class ChoseDevice extends Activity implements View.OnClickListener{

    /**
     * "NULL" is the marker for nothing picked yet; packageReturnValue checks for it and returns at
     * once without closing or initialising any device.
     */
    private CharSequence chooseDev = "NULL";//选择的设备型号
    /**
     * Read from the "needInitDev" extra, default true; when false the selected reader is still
     * initialised, but stored terminal, store and serial data are kept and no setup screen is
     * opened.
     */
    private boolean needInitDev = true;//是否需要返回之后初始化设备
    /**
     * Used as the result code on both return paths, so the caller must match this value rather
     * than RESULT_OK.
     */
    public static final int RESULT_CODE = 807631;
    private ListView devListView;
    /**
     * getView draws the tick only on the row at this index. Taps update it and also set the ticks
     * directly on the attached row views.
     */
    int selectedPosition = -1;//已选择的指针

    /**
     * Both are overwritten each time getView builds a row, so they only ever point at the most
     * recently built row.
     */
    ImageView dev;
    ImageView device_choose_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_chose_device_layout);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.choose_this_device).setOnClickListener(this);
        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.chose_divice_title);
        Intent it = getIntent();
        // Callers must supply this extra; the adapter reads its length with no null check.
        final CharSequence[] deviceTypes = it.getCharSequenceArrayExtra("deviceTypes");
        needInitDev = it.getBooleanExtra("needInitDev", true);
        devListView = (ListView)findViewById(R.id.choose_device_lv);
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.light_gray));
        tv.setTextSize(18);
        tv.setText(R.string.chose_divice_tips);
        tv.setGravity(Gravity.CENTER);
        // The footer sits at position deviceTypes.length, one past the last model, which is why
        // clicks on it are filtered out below.
        devListView.addFooterView(tv);
        MyAdapter adapter = new MyAdapter(ChoseDevice.this, deviceTypes);
        devListView.setAdapter(adapter);
        devListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer tip is a plain TextView and is not selectable
                if(!(view instanceof TextView)) {
                    // Hides the tick on attached child views 0..length-1 before showing it on the
                    // tapped row, so only one tick is visible.
                    for(int i = 0; i < deviceTypes.length; i++) {
                        View viewItems = devListView.getChildAt(i);
                        if(viewItems != null) {
                            ImageView devChoose = (ImageView)viewItems.findViewById(R.id.device_choose_img);
                            if(devChoose != null) {
                                devChoose.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    ImageView devChoose = (ImageView)view.findViewById(R.id.device_choose_img);
                    devChoose.setVisibility(View.VISIBLE);

                    // Position indexes deviceTypes directly because the list has no header views
                    // and footer clicks never reach this line.
                    chooseDev = deviceTypes[position];
                    selectedPosition = position;
                    MeA.i("chooseDev----="+chooseDev);
                    // These settings are written on tap, before the user confirms. For example,
                    // tapping "A19" stores it as the qpos type straight away.
                    if("A14".equals(chooseDev)){
                        AppContext.setQposType(ChoseDevice.this, "A14");
                    }else if("A19".equals(chooseDev)){
                        AppContext.setQposType(ChoseDevice.this, "A19");
                    }else if("LD18".equals(chooseDev)){
                        AppContext.setLd18tag(ChoseDevice.this, "0");
                    }
                }
            }});
    }

    @Override
    public void onClick(View v) {
        // Back and confirm both go through packageReturnValue, so leaving with the back arrow
        // still applies the ticked device.
        switch (v.getId()) {
            case R.id.main_head_back:
                packageReturnValue();
                finish();
                break;
            case R.id.choose_this_device:
                if (TextUtils.isEmpty(chooseDev)) {
                    MeTools.showToast(this, getString(R.string.chose_divice_title));
                } else {
                    packageReturnValue();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. The old reader is closed before the new type is initialised, the setup
     * screen is started before finish, and the result intent is set last.
     */
    private void packageReturnValue() {//返回时的处理
        // No selection: the original intent is returned with chooseDev "NULL" and nothing else
        // changes.
        if("NULL".equals(chooseDev)){
            Intent data = getIntent();
            data.putExtra("chooseDev", chooseDev);
            setResult(RESULT_CODE, data);
            finish();
        }else {//先关闭之前的连接，然后连接新的，

            //关闭之前的蓝牙连接
            if((AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) && (MeTools.checkBtLink(MeDevizeType.M35)
                    || MeTools.checkBtLink(MeDevizeType.LD18))){
                // The close callback only logs. Nothing waits for it, so the new device is
                // initialised as soon as this call returns.
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        MeA.i("close the M35 bluetooth .");
                    }
                });
            }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821 && MeTools.checkBtLink(MeDevizeType.C821)) {
                AppContext.controller.stop();//disconnect the bluetooth
                MeA.i("close the C821 bluetooth .");
            }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30 && AppContext.posExist) {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int eventId) {
                        if (eventId == 0) {
                            MeA.i("close the ME30 bluetooth .");
                        } else {
                            MeA.i("close the ME30 bluetooth failed eventId:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                        }
                    }
                });
            }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188 && AppContext.btBbposConnectState) {
                if ( AppContext.mEBTbbposCaller != null) {
                    AppContext.mEBTbbposCaller.disconnectBTv2();
                }

            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY  && AppContext.lfMposApi != null) {
                // Both close callbacks are empty, so close errors for this reader are ignored.
                AppContext.lfMposApi.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {
                    @Override
                    public void onError(int code, String msg) {

                    }

                    @Override
                    public void closeSucc() {

                    }
                });
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF && AppContext.mfapi != null) {
                AppContext.mfapi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
                    @Override
                    public void onError(int code, String msg) {

                    }

                    @Override
                    public void closeSucc() {

                    }
                });
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos && AppContext.qpos != null){
                AppContext.qpos.disconnectBT();
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC && AppContext.AcApi != null) {
                AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {

                    }
                });
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL && AppContext.dlController != null) {
                AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {

                    }
                });
            }
            MeA.i("AppContext.getCurrDevizeType()"+AppContext.getMeCurrDevizeType());

            MeA.i("chooseDev"+chooseDev);
            //初始化
            if("M35".equals(chooseDev) || "M35p".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.M35);
            }else if("M18".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.LD18);
            }else if("LD18".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.LD18);
            }else if("N38".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.N38);
            }else if("C821".equals(chooseDev) || "C821E".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.C821);
            }
            else if ("ME30".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.ME30);
            }
            else if ("M188".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.M188);
            }else if ("TY633".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.TY);
            }else if ("A14".equals(chooseDev)||"A19".equals(chooseDev)){
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.Qpos);
            }else if ("IC".equals(chooseDev)) {
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.IC);
            }else if ("DL".equals(chooseDev)) {
                AppContext.initMeDevice(ChoseDevice.this, MeDevizeType.DL);
            }else if(!"NULL".equals(chooseDev)){
                MeTools.showToast(this, "unknown device:"+chooseDev);
            }

            //判断是否需要初始化，如果需要初始化
            if(needInitDev){
                AppContext.setUpdateArgsSucc(ChoseDevice.this, false);
                AppContext.setInitSuccess(ChoseDevice.this, false);
                AppContext.posExist = false;
                AppContext.setTerminalCode(ChoseDevice.this, "");
                AppContext.setStoreCode(ChoseDevice.this, "");
                AppContext.setSn(ChoseDevice.this, "");
                MeA.i("AppContext.getCurrDevizeType()"+AppContext.getMeCurrDevizeType());
                // M35, M18 and LD18 all share InitializationLandi. The Ld18tag value, "1" for M35
                // or M35p and "0" for the other two, is what tells them apart.
                if("M35".equals(chooseDev) || "M35p".equals(chooseDev)){
                    startActivity(new Intent(ChoseDevice.this, InitializationLandi.class));
                    AppContext.setLd18tag(ChoseDevice.this, "1");
                }else if("M18".equals(chooseDev)){
                    AppContext.setLd18tag(ChoseDevice.this, "0");
                    startActivity(new Intent(ChoseDevice.this, InitializationLandi.class));
                }else if("LD18".equals(chooseDev)){
                    AppContext.setLd18tag(ChoseDevice.this, "0");
                    startActivity(new Intent(ChoseDevice.this, InitializationLandi.class));
                }else if("N38".equals(chooseDev)){
                    startActivity(new Intent(ChoseDevice.this, InitializationN38.class));
                }else if("C821".equals(chooseDev) ||  "C821E".equals(chooseDev) ){
                    startActivity(new Intent(ChoseDevice.this, InitializationDralero.class));
                }
                else if("ME30".equals(chooseDev)) {
                    startActivity(new Intent(ChoseDevice.this, InitializationNewLand.class));
                } else if("M188".equals(chooseDev)) {
                    startActivity(new Intent(ChoseDevice.this, InitializationBBPOS_BT.class));
                } else if("TY633".equals(chooseDev)) {
                    startActivity(new Intent(ChoseDevice.this, InitializationTy.class));
                }
                else if ("A14".equals(chooseDev) || "A19".equals(chooseDev)

                        ){
                    // Appending "" turns the CharSequence into a String, so QPOS_TYPE holds plain
                    // "A14" or "A19".
                    AppContext.QPOS_TYPE = chooseDev + "";
                    startActivity(new Intent(ChoseDevice.this, QPInitializationQpos.class));
                }else if ("IC".equals(chooseDev)) {
                    startActivity(new Intent(ChoseDevice.this, InitializationIC.class));
                }else if ("DL".equals(chooseDev)) {
                    startActivity(new Intent(ChoseDevice.this, InitializationDL.class));
                }
            }
            // The caller receives its own intent back with the chosen name added; because the
            // setup screen was started first, it opens on top as this one closes.
            Intent data = getIntent();
            data.putExtra("chooseDev", chooseDev);
            setResult(RESULT_CODE, data);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Only when the current reader is N38, any running device check dialog is switched off
        // before the screen leaves the foreground.
        if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){//如果当前是N38
            AppContext.isMeEnableCheckDialog(false, ChoseDevice.this);//如果正在检查中，就停止掉它
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isPress = true;
        // Key code 4 is the back key. It returns true without calling super, because
        // packageReturnValue finishes the activity itself.
        if(4== keyCode){
            packageReturnValue();
        }
        else {
            isPress = super.onKeyDown(keyCode, event);
        }
        return isPress;
    }

    /**
     * Supplies one row per model name, and each row shows the model's picture and a tick if it is
     * the selected position.
     */
    class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private CharSequence[] deviceTypes;

        public MyAdapter(Context cxt, CharSequence[] deviceTypes) {
            this.deviceTypes = deviceTypes;
            mInflater = LayoutInflater.from(cxt);
        }

        @Override
        public int getCount() {
            return deviceTypes.length;
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position is clamped to the last entry. For example, with three
            // names, position 3 returns the name at index 2.
            if(position < deviceTypes.length){
                return deviceTypes[position];
            }else{
                return deviceTypes[deviceTypes.length-1];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
                // A new row is inflated on every call and the recycled view is ignored, so each
                // rebind takes the tick state fresh from selectedPosition.
                view = mInflater.inflate(R.layout.me_device_list_item, null);
                dev = (ImageView) view.findViewById(R.id.device_img);
                device_choose_img = (ImageView) view.findViewById(R.id.device_choose_img);
                if(position == selectedPosition){
                    device_choose_img.setVisibility(View.VISIBLE);
                }else{
                    device_choose_img.setVisibility(View.INVISIBLE);
                }
                // Names not matched below keep whatever image the row layout sets by default.
                if (deviceTypes != null && position < deviceTypes.length) {
                    MeA.i("deviceTypes  个数------------" + deviceTypes[position]);
                    if ("M35".equals(deviceTypes[position]) || "M35p".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_m35);
                    }
                    else if ("LD18".equals(deviceTypes[position]) || "M18".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_m18);
                    }
                    else if ("N38".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_n38);
                    }
                    else if ("C821".equals(deviceTypes[position]) || "C821E".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_c821);
                    } else if ("ME30".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_me30);
                    } else if ("M188".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.m188);
                    } else if ("TY633".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_ty);
                    }else if ("A19".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_qpos);
                    }else if ("A14".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_qpos);
                    }else if ("IC".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.dev_i21b);
                    }else if ("DL".equals(deviceTypes[position])) {
                        dev.setImageResource(R.drawable.p27);
                    }
                }
            return view;
        }

        class ViewHolder {
        }
    }
}
