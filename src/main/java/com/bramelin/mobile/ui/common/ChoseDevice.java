/*
 * Lists the card-reader type names passed in the "deviceTypes" extra and lets the user tick one.
 * On leaving, it closes the link of the current reader type, calls AppContext.initDevice for the
 * chosen type and, when needInitDev is set, clears stored terminal data and starts the matching
 * initialization screen. The chosen name lives in chooseDev and goes back in the launch intent
 * under "chooseDev" with RESULT_CODE. The header back button, the confirm button and the back key
 * all end in packageReturnValue.
 */
package com.bramelin.mobile.ui.common;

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
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.InitializationBBPOS_BT;
import com.bramelin.mobile.qpos.QPInitializationQpos;
import com.bramelin.mobile.ui.dralero.InitializationDralero;
import com.bramelin.mobile.ui.ic.InitializationIC;
import com.bramelin.mobile.ui.landi.InitializationLandi;
import com.bramelin.mobile.ui.n38.InitializationN38;
import com.bramelin.mobile.ui.newland.InitializationNewLand;
import com.bramelin.mobile.ui.ty.InitializationTy;
import com.bramelin.mobile.utils.Tools;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

public class ChoseDevice extends Activity implements View.OnClickListener {
    /**
     * Each getView call overwrites dev and device_choose_img, so they only hold the views of the
     * last row inflated.
     */
    ImageView dev;
    ImageView device_choose_img;

    /**
     * Passed to setResult on both exit paths of packageReturnValue, so the caller can recognise
     * this screen's result.
     */
    public static final int RESULT_CODE = 807631;
    private ListView devListView;

    /**
     * "NULL" marks that nothing has been picked yet. Because this start value is not empty, the
     * confirm button's TextUtils.isEmpty check lets it through, and packageReturnValue's "NULL"
     * branch then returns without touching any reader.
     */
    private CharSequence chooseDev = "NULL";
    /**
     * Read from the "needInitDev" extra, defaulting to true. When false, initDevice is still
     * called, but the stored values are not reset and no initialization screen is started.
     */
    private boolean needInitDev = true;
    /**
     * getView shows the check mark only at this position. Clicks update it and also toggle the row
     * images directly.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.chose_device_layout);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.choose_this_device).setOnClickListener(this);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.chose_divice_title);
        Intent intent = getIntent();
        // Row positions index straight into this array, both in the adapter and in the click
        // handler.
        final CharSequence[] deviceTypes = intent.getCharSequenceArrayExtra("deviceTypes");
        needInitDev = intent.getBooleanExtra("needInitDev", true);
        devListView = (ListView) findViewById(R.id.choose_device_lv);
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.light_gray));
        tv.setTextSize(18);
        tv.setText(R.string.chose_divice_tips);
        tv.setGravity(Gravity.CENTER);
        // The hint footer is a plain TextView, which is how onItemClick tells it apart from device
        // rows. It is added before setAdapter, which older Android versions require for footers.
        devListView.addFooterView(tv);
        MyAdapter adapter = new MyAdapter(this, deviceTypes);
        devListView.setAdapter(adapter);
        devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the footer are ignored. Its position equals deviceTypes.length, which
                // would be past the end of deviceTypes.
                if (!(view instanceof TextView)) {
                    // Hides the check image on each child row currently attached to the list. Here
                    // i counts attached children, not adapter positions.
                    for (int i = 0; i < deviceTypes.length; i++) {
                        View viewItem = devListView.getChildAt(i);
                        if (viewItem != null) {
                            ImageView iv = (ImageView) viewItem.findViewById(R.id.device_choose_img);
                            if (iv != null) {
                                iv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    ((ImageView) view.findViewById(R.id.device_choose_img))
                            .setVisibility(View.VISIBLE);
                    // There is no header and the footer comes after every row, so the click
                    // position is also the array index.
                    chooseDev = deviceTypes[position];
                    selectedPosition = position;

                    AppLog.i("chooseDev----=" + chooseDev);
                    // A14 and A19 store the qpos type as soon as they are tapped. LD18 sets the
                    // ld18 tag to "0" now, and packageReturnValue sets it again when the
                    // initialization screen is started.
                    if ("A14".equals(chooseDev)) {
                        AppContext.setQposType(ChoseDevice.this, "A14");
                    } else if ("A19".equals(chooseDev)) {
                        AppContext.setQposType(ChoseDevice.this, "A19");
                    } else if ("LD18".equals(chooseDev)) {
                        AppContext.setLd18tag(ChoseDevice.this, "0");
                    }
                }
            }
        });
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private CharSequence[] deviceTypes;

        public MyAdapter(Context cxt, CharSequence[] deviceTypes) {
            this.deviceTypes = deviceTypes;
            mInflater = LayoutInflater.from(cxt);
        }

        @Override
        public int getCount() {
            // The footer is not counted, because ListView adds it on its own after these rows.
            return deviceTypes.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end fall back to the last entry. For example, with 3 types,
            // position 5 returns deviceTypes[2].
            return (position < deviceTypes.length ? deviceTypes[position]
                    : deviceTypes[deviceTypes.length - 1]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so its check state comes only from
            // selectedPosition below, not from an earlier view.
            convertView = mInflater.inflate(R.layout.device_list_item, null);
            dev = (ImageView) convertView.findViewById(R.id.device_img);

            device_choose_img = (ImageView) convertView.findViewById(R.id.device_choose_img);
            // Comparing with selectedPosition keeps the check mark on the chosen row when rows are
            // redrawn after scrolling.
            if (position == selectedPosition) {
                device_choose_img.setVisibility(View.VISIBLE);
            } else {
                device_choose_img.setVisibility(View.INVISIBLE);
            }
            if (deviceTypes != null && position < deviceTypes.length) {
                AppLog.i("deviceTypes  个数------------" + deviceTypes[position]);
                // Several names share an image: M35 and M35p, LD18 and M18, A14 and A19, and TY633
                // and IC (dev_ty). A name with no branch keeps the image set in the layout.
                if ("M35".equals(deviceTypes[position]) || "M35p".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_m35);
                } else if ("LD18".equals(deviceTypes[position])
                        || "M18".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_m18);
                } else if ("N38".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_n38);
                } else if ("C821".equals(deviceTypes[position])
                        || "C821E".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_c821);
                } else if ("ME30".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_me30);
                } else if ("M188".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.m188);
                } else if ("TY633".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_ty);
                } else if ("A19".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_qpos);
                } else if ("A14".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_qpos);
                } else if ("IC".equals(deviceTypes[position])) {
                    dev.setImageResource(R.drawable.dev_ty);
                }
            }
            return convertView;
        }

        class ViewHolder {
        }

    }

    @Override
    public void onClick(View v) {
        // Both buttons finish the screen through packageReturnValue. The confirm path only adds
        // the emptiness check first.
        switch (v.getId()) {
        case R.id.main_head_back:
            packageReturnValue();
            finish();
            break;
        case R.id.choose_this_device:
            if (TextUtils.isEmpty(chooseDev)) {
                Tools.showToast(this, getString(R.string.chose_divice_title));
                return;
            }
            packageReturnValue();
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 封装参数
     */
    private void packageReturnValue() {
        // Nothing was picked, so the "NULL" value is returned to the caller and the screen closes
        // without closing or setting up any reader.
        if ("NULL".equals(chooseDev)) {
            Intent data = getIntent();
            data.putExtra("chooseDev", chooseDev);
            this.setResult(RESULT_CODE, data);
            finish();
        } else {
            // 先关蓝牙
            if ((AppContext.getCurrDevizeType() == DevizeType.M35
                    || AppContext.getCurrDevizeType() == DevizeType.LD18) && (Tools
                            .checkBtLink(DevizeType.M35) || Tools.checkBtLink(DevizeType.LD18))) {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

                    @Override
                    public void closeSucc() {
                        AppLog.i("close the M35 bluetooth .");
                    }
                });
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821
                    && Tools.checkBtLink(DevizeType.C821)) {
                AppContext.controller.stop();
                AppLog.i("close the C821 bluetooth .");
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30 && AppContext.posExist) {
                AppContext.newLandPos.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {

                    @Override
                    public void result(int eventId) {
                        // Event 0 counts as a successful close. Any other code is logged with the
                        // text looked up in msgCodeMap under CodeType.NL.
                        if (eventId == 0) {
                            AppLog.i("close the ME30 bluetooth .");
                        } else {
                            AppLog.i("close the ME30 bluetooth failed eventId:"
                                    + AppContext.msgCodeMap.getByCode(eventId,
                                            CodeType.NL));
                        }
                    }
                });
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188
                    && AppContext.btBbposConnectState) {
                if (AppContext.bTbbposCaller != null) {
                    AppContext.bTbbposCaller.disconnectBTv2();
                }

            } else if (AppContext.getCurrDevizeType() == DevizeType.TY
                    && AppContext.lfMposApi != null) {
                AppContext.lfMposApi
                        .TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {

                            @Override
                            public void onError(int errorcode, String err_msg) {

                            }

                            @Override
                            public void closeSucc() {

                            }
                        });
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF
                    && AppContext.mfapi != null) {
                AppContext.mfapi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {

                    @Override
                    public void onError(int errorcode, String err_msg) {

                    }

                    @Override
                    public void closeSucc() {

                    }

                });
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos
                    && AppContext.qpos != null) {
                AppContext.qpos.disconnectBT();
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC && AppContext.AcApi != null) {
                AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {

                    @Override
                    public void closeSucc() {

                    }
                });
            }
            AppLog.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
            AppLog.i("chooseDev" + chooseDev);
            // Several names map to one DevizeType. For example, "C821E" gives DevizeType.C821, and
            // "A19" gives DevizeType.Qpos.
            if ("M35".equals(chooseDev) || "M35p".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.M35);
            } else if ("M18".equals(chooseDev) || "LD18".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.LD18);
            } else if ("N38".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.N38);
            } else if ("C821".equals(chooseDev) || "C821E".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.C821);
            } else if ("ME30".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.ME30);
            } else if ("M188".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.M188);
            } else if ("TY633".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.TY);
            } else if ("A14".equals(chooseDev) || "A19".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.Qpos);
            } else if ("IC".equals(chooseDev)) {
                AppContext.initDevice(ChoseDevice.this, DevizeType.IC);
            } else if (!"NULL".equals(chooseDev)) {
                Tools.showToast(this, "unknown device:" + chooseDev);
            }

            // Clears the update and init flags, posExist, and the stored terminal code, store code
            // and serial number, so the new reader starts uninitialized.
            if (needInitDev) {
                AppContext.setUpdateArgsSucc(ChoseDevice.this, false);
                AppContext.setInitSuccess(ChoseDevice.this, false);
                AppContext.posExist = false;
                AppContext.setTerminalCode(ChoseDevice.this, "");
                AppContext.setStoreCode(ChoseDevice.this, "");
                AppContext.setSn(ChoseDevice.this, "");
                AppLog.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());

                if ("M35".equals(chooseDev) || "M35p".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationLandi.class);
                    startActivity(in);
                    // M35 and M35p set the ld18 tag to "1", while LD18 and M18 set it to "0". Both
                    // pairs open the same InitializationLandi screen.
                    AppContext.setLd18tag(ChoseDevice.this, "1");
                } else if ("M18".equals(chooseDev) || "LD18".equals(chooseDev)) {
                    AppContext.setLd18tag(ChoseDevice.this, "0");
                    Intent in = new Intent(this, InitializationLandi.class);
                    startActivity(in);
                } else if ("N38".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationN38.class);
                    startActivity(in);
                } else if ("C821".equals(chooseDev) || "C821E".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationDralero.class);
                    startActivity(in);
                } else if ("ME30".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationNewLand.class);
                    startActivity(in);
                } else if ("M188".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationBBPOS_BT.class);
                    startActivity(in);
                } else if ("TY633".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationTy.class);
                    startActivity(in);
                } else if ("A14".equals(chooseDev) || "A19".equals(chooseDev)) {
                    // QPOS_TYPE holds "A14" or "A19" for the qpos initialization screen started
                    // next.
                    AppContext.QPOS_TYPE = chooseDev.toString();
                    Intent in = new Intent(this, QPInitializationQpos.class);
                    startActivity(in);

                } else if ("IC".equals(chooseDev)) {
                    Intent in = new Intent(this, InitializationIC.class);
                    startActivity(in);
                }
            }
            // The extra is added to the intent that launched this screen, and that same intent is
            // sent back as the result data.
            Intent data = getIntent();
            data.putExtra("chooseDev", chooseDev);
            this.setResult(RESULT_CODE, data);
            finish();
        }

    }

    @Override
    protected void onPause() {
        // While N38 is the current type, leaving this screen turns off AppContext's check dialog.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, this);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            packageReturnValue();
            // packageReturnValue already finishes the screen, so returning true stops the default
            // back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
