/*
 * Lists the user's bound devices in a RecyclerView and starts connecting to one when its row is
 * tapped. onBindViewHolder fills each row from a FindDeviceInfoBean: the type and serial, a
 * highlighted link icon when the row's MAC matches the stored machine ID, a model picture looked
 * up in mResMap, and a rate hint for activity serials. A tap goes through ViewHolder.onClick,
 * which stops at devices already linked over Bluetooth and otherwise calls AppContext.initDevice
 * and then startInit. startInit writes the chosen device into AppContext, then handles N38
 * separately, opens a chooser screen when no MAC is known, or schedules a reconnect.
 */
package com.bramelin.mobile.activity.adapter;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIBindList;
import com.bramelin.mobile.activity.machines.UIDeviceChoose;
import com.bramelin.mobile.activity.machines.UIDeviceChooseForM188;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdptBindList extends RecyclerView.Adapter<AdptBindList.ViewHolder> {
    private UIBindList mActivity;
    private List<FindDeviceInfoBean> mDataList;
    /**
     * Holds the formatted rate text from the most recent bind of an activity row; every bind
     * recomputes it before reading it.
     */
    private String rateStr;

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_device_type)
        TextView tvDeviceType;
        @BindView(R.id.tv_device_sn)
        TextView tvDeviceSn;
        @BindView(R.id.iv_icon)
        ImageView ivLinkIcon;
        @BindView(R.id.iv_device_pic)
        ImageView ivDevicePic;

        //vip升值提示相关内容
        @BindView(R.id.ll_activity_hint)
        LinearLayout llActivityHint;//整体布局
        @BindView(R.id.activity_flag)
        ImageView ivActivityFlag;//vip标志
        @BindView(R.id.tv_vip_tip)
        TextView tvVipTip;//提醒文案


        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Makes RecyclerView keep this holder out of reuse, so each row's view is built fresh
            // instead of carrying over another row's visibility and colours.
            setIsRecyclable(false);
        }

        @OnClick(R.id.rl_device_root)
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_device_root:
                    FindDeviceInfoBean deviceInfoBean = mDataList.get(getAdapterPosition());
                    if (deviceInfoBean != null) {
                        // The type name is mapped to a DevizeType so that the Bluetooth link check
                        // is made for this row's model.
                        boolean linked = Tools.checkBtLink(DevizeType.getDevizeTypeFromName(deviceInfoBean.getType()));//已经连接了，无需再次连接
                        if (!linked) {
                            // initDevice runs with the type stored before this tap; startInit
                            // replaces that stored type with the row's type afterwards.
                            AppContext.initDevice(mActivity, AppContext.getCurrDevizeType());
                            startInit(mDataList.get(getAdapterPosition()));
                        } else {
                            Tools.showNotify(mActivity, mActivity.getString(R.string.device_already_linking));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * mResMap is filled here even though it is declared further down, because field initializers
     * run before the constructor body. Keys are upper-case type names, and some models share a
     * picture: M18 uses the LD18 image, M35P the M35 image, C821E the C821 image and MF the MF60
     * image.
     */
    public AdptBindList(UIBindList activity, List<FindDeviceInfoBean> list) {
        // 放入rescource
        mResMap.put("TY633", R.drawable.img_ty633);
        mResMap.put("P27", R.drawable.img_p27);
        mResMap.put("M188", R.drawable.img_m188);
        mResMap.put("A19", R.drawable.img_a19);
        mResMap.put("I21B", R.drawable.img_i21b);
        mResMap.put("LD18", R.drawable.img_ld18);
        mResMap.put("M18", R.drawable.img_ld18);
        mResMap.put("M35", R.drawable.img_m35);
        mResMap.put("M35P", R.drawable.img_m35);
        mResMap.put("C821", R.drawable.img_c821);
        mResMap.put("C821E", R.drawable.img_c821);
        mResMap.put("ME30", R.drawable.img_me30);
        mResMap.put("N38", R.drawable.img_n38);
        mResMap.put("MF60", R.drawable.img_mf60);
        mResMap.put("MF", R.drawable.img_mf60);
        mActivity = activity;
        mDataList = list;
    }

    @Override
    public AdptBindList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_bind_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdptBindList.ViewHolder holder, int position) {
        FindDeviceInfoBean info = mDataList.get(position);
        holder.tvDeviceType.setText(info.getType());
        holder.tvDeviceSn.setText(info.getPosSn());

        String type = info.getType();

        String posMac = AppContext.getMachineUniqueID();
        // The row for the device whose MAC equals the stored machine ID, compared without case,
        // gets dark text and the red link icon; every other row is greyed.
        if (posMac.equalsIgnoreCase(info.getPosMac())) {
            holder.tvDeviceSn.setTextColor(mActivity.getResources().getColor(R.color._333333));
            holder.ivLinkIcon.setBackgroundResource(R.drawable.icon_guanlian_red);//通过背景图片
        } else {
            holder.tvDeviceSn.setTextColor(mActivity.getResources().getColor(R.color._999999));
            holder.ivLinkIcon.setBackgroundResource(R.drawable.icon_guanlian);
        }
        // rescource background   确保key值的大小写与map中的一致
        if (!TextUtils.isEmpty(type) && mResMap.get(type.toUpperCase()) != null) {
            holder.ivDevicePic.setBackgroundResource(mResMap.get(type.toUpperCase()));
        }

        //对于vip升值的设置
        if ("Y".equals(info.getIsActivitySn())) {//活动sn才显示，其他不显示
            holder.ivActivityFlag.setVisibility(View.VISIBLE);
            holder.llActivityHint.setVisibility(View.VISIBLE);
            String headtext = mActivity.getResources().getString(R.string.machines_activity_hint1);
            A.i("AppContext.getRate()--->" + AppContext.getRate());
            //取出来工具类AppContext中的值
            String rate = AppContext.getRate();
            /**
             * 容错处理，如果出现字符串直接进行抛出异常处理，最关键为用户的体验性
             */
            try {
                // Converts the stored fraction to a percentage rounded to two places, for example
                // "0.01" gives 1.0 and then "1.0%,", and "0.0125" gives "1.25%,". A null or
                // non-numeric rate makes Double.valueOf throw, and the catch uses "---," instead.
                Double rateDouble = Double.valueOf(rate);
                rateDouble = rateDouble * 100;
                BigDecimal bigDecimal = new BigDecimal(rateDouble);
                //小数点后两位采用四舍五入处理模式
                bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                rate = String.valueOf(bigDecimal.doubleValue()) + "%,";

                rateStr = rate;
            } catch (Exception e) {
                A.e("format trans ex" + e);
                rateStr = "---,";
            }
            String footext = mActivity.getResources().getString(R.string.machines_activity_hint2);
            String sum = headtext + rateStr + footext;

            // The head text, rate and foot text are parsed as HTML, so the string resources can
            // carry markup such as colour.
            holder.tvVipTip.setText(Html.fromHtml(sum));
        } else {
            holder.ivActivityFlag.setVisibility(View.GONE);
            holder.llActivityHint.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    //设备类型资源 map
    private Map<String, Integer> mResMap = new HashMap<String, Integer>();

    /**
     * 当点击某item时执行的操作
     *
     * @param info
     */
    private void startInit(FindDeviceInfoBean info) {
        // The row's MAC is read before AppContext is changed, and it decides which branch runs at
        // the end.
        String uuid = info.getPosMac();
        Intent intent = new Intent();

        AppContext.choseDevice = info.getType();

        // 将设备信息保存到手机中
        DevizeType type = DevizeType.getDevizeTypeFromName(info.getType());
        // 先存当前设备
        AppContext.setSn(mActivity, info.getPosSn());
        AppContext.setCurrDevizeType(mActivity, type);
        // The saved DevizeInfo takes its name and ID from AppContext before the row's MAC and name
        // are written below, so it carries the values stored before this tap.
        DevizeInfo di = new DevizeInfo(type, DevizeMode.BLUETOOTH);
        // 根据设备类型和通信模式  存设备
        di.setName(AppContext.getDevName());// 存蓝牙或usb的真实name
        di.setId(AppContext.getMachineUniqueID());
        AppContext.setDeviceInfo(false, di,mActivity);

        // The stored machine ID and name are replaced by the row's MAC and name, or cleared to
        // empty when the row has no MAC.
        if (!TextUtils.isEmpty(info.getPosMac())) {
            AppContext.setMachineUniqueID(mActivity, info.getPosMac());
            AppContext.setDevName(mActivity, info.getPosName());
        } else {
            AppContext.setMachineUniqueID(mActivity, "");
            AppContext.setDevName(mActivity, "");
        }
        // For N38 the ID and name are overwritten with fixed strings whatever the row holds. The
        // device is initialised only if N38 is already the stored type and a POS is present;
        // otherwise a tip asks the user to connect.
        if ("N38".equals(AppContext.choseDevice)) {
            AppContext.setMachineUniqueID(mActivity, "Current device is N38");
            AppContext.setDevName(mActivity, "N38  ");

            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                if (AppContext.posExist) {
                    AppContext.initDevice(mActivity, DevizeType.N38);
                } else {
                    Tools.showNotify(mActivity, mActivity.getString(R.string.connect_device_tips));
                }
            }
        } else if (TextUtils.isEmpty(uuid)) {
            intent.putExtra("deviceInfo", info);
            if ("M188".equalsIgnoreCase(AppContext.choseDevice)) {
                intent.setClass(mActivity, UIDeviceChooseForM188.class);
            } else {
                intent.setClass(mActivity, UIDeviceChoose.class);
            }

            mActivity.startActivity(intent);
            mActivity.finish();
        } else {
            // With a MAC known, the user sees a wait message. If the type is recognised and not
            // yet linked, a reconnect runs after 500 ms on the Handler of the calling thread.
            Tools.showNotify(mActivity, mActivity.getString(R.string.device_wait));
            // 未连接时延迟重连
            if (type != null && type != DevizeType.NULL && !Tools.checkBtLink(type)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.reConnect(mActivity);
                    }
                }, 500);
            }
        }
    }

}
