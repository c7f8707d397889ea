/*
 * Feeds a RecyclerView of device entries for UIDeviceList, with one row per DevizeInfo in the
 * shared list and a layout chosen by each entry's view type. Each row holder is bound through
 * ButterKnife. A tap on the row passes its position back to the activity, while the init button
 * opens a device-selection or binding screen based on AppContext.choseDevice and then closes the
 * list. packageReturnValue puts the chosen device into the activity's result and, unless the
 * choice is "NULL", first resets the device settings and may open the N38 initialization screen.
 */
package com.bramelin.mobile.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIDeviceChoose;
import com.bramelin.mobile.activity.machines.UIDeviceChooseForM188;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.ui.common.BindDevice;
import com.bramelin.mobile.ui.n38.InitializationN38;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.List;

/**
 * 设备列表
 *
 */
public class AdptDeviceList extends RecyclerView.Adapter<AdptDeviceList.ViewHolder> {

    private UIDeviceList mActivity;

    private List<DevizeInfo> mDataList;

    /**
     * Result code that packageReturnValue sets on the activity before finishing it.
     */
    public static final int RESULT_CODE = 807631;

    private BindDevice.CheckDeviceNoti checkDeviceNoti;

    /**
     * 是否需要重置设备状态并进入初始化界面
     */
    private boolean needInitDev = true;

    private DevizeInfo bean;

    public AdptDeviceList(UIDeviceList activtiy, List<DevizeInfo> dataList) {
        this.mActivity = activtiy;
        this.mDataList = dataList;
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getViewType();
    }

    @Override
    public AdptDeviceList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 inflates adapter_device_list, and any other value inflates
        // adapter_device_list_1.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.adapter_device_list : R.layout.adapter_device_list_1, parent, false);

        ViewHolder vh = new ViewHolder(view);
        return vh;

    }

    @Override
    public void onBindViewHolder(AdptDeviceList.ViewHolder holder, final int position) {
        bean = mDataList.get(position);

        // Only type-1 rows get a background. getBgColor holds a color resource id, which is
        // resolved here.
        if (1 == bean.getViewType()) {
            holder.rlRoot.setBackgroundColor(mActivity.getResources().getColor(bean.getBgColor()));
        }

        holder.tvDeviceType.setText(bean.getDeviceType());
        holder.ivDevicePic.setBackgroundResource(bean.getImageRes());

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        // 右边的view
        @BindView(R.id.ll_device_right)
        View llRight;

        // 根布局item的Root布局
        @BindView(R.id.rl_device_root)
        RelativeLayout rlRoot;

        // 设备图片
        @BindView(R.id.iv_device_pic)
        ImageView ivDevicePic;

        // 内容容器
        @BindView(R.id.rl_device_container)
        RelativeLayout rlContainer;

        // 设备类型文本
        @BindView(R.id.tv_device_type)
        TextView tvDeviceType;

        // 设备支持说明文本
        @BindView(R.id.tv_device_support)
        TextView tvDeviceSupport;

        // 初始化按钮
        @BindView(R.id.btn_device_init)
        Button btnInit;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Marks the holder as not recyclable, so RecyclerView inflates and binds fresh rows
            // instead of reusing this one.
            this.setIsRecyclable(false);
        }

        @OnClick({R.id.rl_device_root, R.id.btn_device_init})
        public void onClick(View view) {
            // This can be RecyclerView.NO_POSITION if the row is tapped while its adapter position
            // is unknown, and it is passed to the activity unchecked.
            int position = this.getAdapterPosition();
            Intent it = new Intent();
            switch (view.getId()) {
                case R.id.rl_device_root:
                    mActivity.onItemClick(position);
                    break;

                case R.id.btn_device_init:
                    // The literal is the receiver, so a null choseDevice matches neither name and
                    // falls into the last branch. Every branch finishes the list activity after
                    // starting the next screen.
                    if ("M188".equalsIgnoreCase(AppContext.choseDevice)) {
                        it.setClass(mActivity, UIDeviceChooseForM188.class);
                        mActivity.startActivity(it);
                        mActivity.finish();

                    } else if ("N38".equalsIgnoreCase(AppContext.choseDevice)) {
                        AppContext.initDevice(mActivity, DevizeType.N38);
                        mActivity.startActivity(new Intent(mActivity, BindDevice.class));
                        mActivity.finish();
                    } else {
                        it.setClass(mActivity, UIDeviceChoose.class);
                        mActivity.startActivity(it);
                        mActivity.finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A chooseDev of exactly "NULL" is only returned in the result. Any other value closes the
     * current device and switches to the N38 type, whatever chooseDev names, before it is returned
     * the same way.
     */
    private void packageReturnValue(Activity mContext, String chooseDev) {
        if ("NULL".equals(chooseDev)) {
            Intent data = mContext.getIntent();
            data.putExtra("chooseDev", chooseDev);
            mContext.setResult(RESULT_CODE, data);
            mContext.finish();
        } else {
            Tools.closeDevice();

            AppLogger.info("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
            AppLogger.info("chooseDev" + chooseDev);
            // 每次都是N38，其他不用
            AppContext.initDevice(mContext, DevizeType.N38);
            // Clears the update and init flags and blanks the terminal code, store code and serial
            // before the N38 initialization screen opens, so that screen starts with none of them
            // set.
            if (needInitDev) {
                AppContext.setUpdateArgsSucc(mContext, false);
                AppContext.setInitSuccess(mContext, false);
                AppContext.posExist = false;
                AppContext.setTerminalCode(mContext, "");
                AppContext.setStoreCode(mContext, "");
                AppContext.setSn(mContext, "");
                AppLogger.info("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
                mContext.startActivity(new Intent(mContext, InitializationN38.class));
            }

            Intent data = mContext.getIntent();
            data.putExtra("chooseDev", chooseDev);
            mContext.setResult(RESULT_CODE, data);
            mContext.finish();
        }
    }


}
