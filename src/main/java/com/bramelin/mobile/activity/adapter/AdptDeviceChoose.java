/*
 * Lists devices found while scanning and marks the one the user picked with a spinning loading
 * icon. The owning chooser activity feeds entries through addDevize, which skips entries whose id
 * is already listed, and can empty the list with clear. A tap marks only the tapped entry as
 * selected, reports its position to whichever of the two chooser activities built the adapter, and
 * redraws every row. onBindViewHolder then shows and spins the icon only on the selected entry.
 */
package com.bramelin.mobile.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIDeviceChoose;
import com.bramelin.mobile.activity.machines.UIDeviceChooseForM188;
import com.bramelin.mobile.utils.vo.DevizeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdptDeviceChoose extends RecyclerView.Adapter<AdptDeviceChoose.ViewHolder> {
    private UIDeviceChoose mUIDeviceChoose;
    private UIDeviceChooseForM188 mUIDeviceChooseForM188;
    private Activity mActivity;
    /**
     * Entries with viewType 1 are the selected one and all others have 0; onClick keeps at most
     * one entry at 1.
     */
    public List<DevizeInfo> mDataList = new ArrayList<>();
    /**
     * One shared rotation is started on whichever row is selected, so every row spins in step.
     */
    private RotateAnimation mRaImage;

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_device_name)
        public TextView tvDeviceName;
        @BindView(R.id.iv_loading)
        public ImageView ivLoading;

        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.rl_device_root)
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_device_root:
                    // A holder whose row has just been removed has no position, and indexing the
                    // list with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        break;
                    }
                    // 设置选中项的更新动作
                    Iterator<DevizeInfo> iterator = mDataList.iterator();
                    while (iterator.hasNext()) {
                        DevizeInfo info = iterator.next();
                        info.setViewType(0);
                    }
                    mDataList.get(getAdapterPosition()).setViewType(1);
                    // Only the field matching the constructor used is set, so the instanceof check
                    // picks the one that is not null.
                    if (mActivity instanceof UIDeviceChoose) {
                        mUIDeviceChoose.onItemClick(getAdapterPosition());
                    } else if (mActivity instanceof UIDeviceChooseForM188) {
                        mUIDeviceChooseForM188.onItemClick(getAdapterPosition());
                    }
                    // A full refresh is needed because both the old and the new selected rows
                    // change their icon.
                    AdptDeviceChoose.this.notifyDataSetChanged();
                    break;
            }
        }
    }

    public AdptDeviceChoose(UIDeviceChoose activity) {
        // Turns the icon a full circle about its centre once a second, repeating until
        // clearAnimation.
        mRaImage = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(Animation.INFINITE);
        this.mActivity = activity;
        this.mUIDeviceChoose = activity;
    }

    public AdptDeviceChoose(UIDeviceChooseForM188 activity) {
        // Same spinner set-up as the other constructor; only the stored activity type differs.
        mRaImage = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(Animation.INFINITE);
        this.mActivity = activity;
        this.mUIDeviceChooseForM188 = activity;
    }

    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Compares by id against every listed entry: adding an id already present, or a null entry,
     * changes nothing. Entries with a null id never match, so they can be added again. Every call
     * refreshes the view, even when nothing was added.
     */
    public void addDevize(DevizeInfo devizeInfo) {
        // 判断是否已经加载同id的Devize,如果没有加入; 有则放弃加入
        boolean isExist = false;
        if (!mDataList.isEmpty()) {
            int size = mDataList.size();
            for (int i = 0; i < size; i++) {
                DevizeInfo deInfo = mDataList.get(i);
                if (deInfo.getId() != null && devizeInfo != null && deInfo.getId().equals(devizeInfo.getId())) {
                    isExist = true;
                }
            }
        }
        if (!isExist && devizeInfo != null) {
            mDataList.add(devizeInfo);
        }
        notifyDataSetChanged();
    }

    public DevizeInfo getDevizeInfo(int position) {
        // Throws for a position outside the list, for example after clear.
        return mDataList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_device_choose, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Starting and clearing the animation here keeps the spinner only on the selected row when
        // holders are rebound.
        if (mDataList.get(position).getViewType() == 1) {
            holder.ivLoading.setVisibility(View.VISIBLE);
            holder.ivLoading.startAnimation(mRaImage);
        } else {
            holder.ivLoading.setVisibility(View.GONE);
            holder.ivLoading.clearAnimation();
        }
        holder.tvDeviceName.setText(mDataList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }
}
