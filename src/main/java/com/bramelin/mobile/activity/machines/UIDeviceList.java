/*
 * Shows a list of device models in a RecyclerView and lets the user expand one row and pick its
 * type. The constructor fills tables that map a model name to an image and to a background color.
 * initViews uses those tables to build one default entry for each name in the device_type string
 * array. When the launching intent asks for it, onResume requests device info for the current
 * customer number, and mFindObserver replaces the list with the result. Row clicks go through
 * onItemClick, which keeps at most one row expanded and stores the chosen type in AppContext.
 */
package com.bramelin.mobile.activity.machines;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import butterknife.BindView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.AdptDeviceList;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIDeviceList extends BaseActivity{

    /**
     * The adapter is given this same list instance, so changes made here appear only after
     * notifyDataSetChanged.
     */
    private List<DevizeInfo> mDataList;

    private AdptDeviceList mAdapter;

    @BindView(R.id.rv_device_list)
    RecyclerView mRvDeviceList;

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs only when the intent carries isShow=true; a missing extra counts as
        // false. mMesModel is created in initViews, so initViews must have run before this point.
        boolean isShow = getIntent().getBooleanExtra("isShow", false);
        if (isShow)
            mMesModel.findDeviceInfo(AppContext.getCustomerNo(),mFindObserver);
    }

    private MobileExtraserverModel mMesModel;

    /**
     * In this file only resIds.length is read, and it fixes initViews at 11 default entries.
     */
    @DrawableRes
    private int[] resIds = new int[11];
    /**
     * Keys are upper-case model names, and every lookup upper-cases the incoming type first. Some
     * aliases share one image: for example, M18 uses img_ld18 and MF uses img_mf60.
     */
    private Map<String, Integer> mResMap = new HashMap<>();
    /**
     * Uses the same keys as mResMap, each mapped to a background color resource.
     */
    private Map<String, Integer> mColorMap = new HashMap<>();

    public UIDeviceList() {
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

        mColorMap.put("TY633", R.color._6ABDED);
        mColorMap.put("M188", R.color._F4DC23);
        mColorMap.put("M35", R.color._41C9C5);
        mColorMap.put("M35P", R.color._41C9C5);
        mColorMap.put("C821", R.color._F888AD);
        mColorMap.put("C821E", R.color._F888AD);
        mColorMap.put("A19", R.color._6ABDED);
        mColorMap.put("I21B", R.color._F4DC23);
        mColorMap.put("ME30", R.color._41C9C5);
        mColorMap.put("LD18",  R.color._F888AD);
        mColorMap.put("M18",  R.color._F888AD);
        mColorMap.put("P27", R.color._6ABDED);
        mColorMap.put("N38", R.color._F4DC23);
        mColorMap.put("MF60", R.color._41C9C5);
        mColorMap.put("MF", R.color._41C9C5);

        resIds[0] = R.drawable.img_ty633;
        resIds[1] = R.drawable.img_m188;
        resIds[2] = R.drawable.img_m35;
        resIds[3] = R.drawable.img_c821;
        resIds[4] = R.drawable.img_a19;
        resIds[5] = R.drawable.img_i21b;
        resIds[6] = R.drawable.img_me30;
        resIds[7] = R.drawable.img_ld18;
        resIds[8] = R.drawable.img_p27;
        resIds[9] = R.drawable.img_n38;
        resIds[10] = R.drawable.img_mf60;

        mDataList = new ArrayList<>();
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_list;
    }

    @Override
    public void initViews() {
        // Must exist before onResume calls findDeviceInfo on it.
        mMesModel = new MobileExtraserverModel(this);
        setTitle(R.string.tool_title_my_ishua);
        mAdapter = new AdptDeviceList(this,mDataList);
        mRvDeviceList.setLayoutManager(new LinearLayoutManager(this));
        mRvDeviceList.setAdapter(mAdapter);
        // deviceType needs at least resIds.length (11) entries, or deviceType[i] throws
        // ArrayIndexOutOfBoundsException; entries beyond 11 are ignored.
        String [] deviceType = getResources().getStringArray(R.array.device_type);
        for (int i = 0; i< resIds.length;i++){
            DevizeInfo bean = new DevizeInfo();
            bean.setDeviceType(deviceType[i]);
            // An empty name leaves the bean with no image or color, and so does a name missing
            // from the maps. For example, "c821e" upper-cases to C821E and gets img_c821 with
            // _F888AD.
            if (!TextUtils.isEmpty(deviceType[i])){
                Integer imgRes = mResMap.get(deviceType[i].toUpperCase());
                if (imgRes!=null)
                    bean.setImageRes(imgRes);
                Integer integer = mColorMap.get(deviceType[i].toUpperCase());
                if (integer!=null)
                    bean.setBgColor(integer);
            }
            mDataList.add(bean);
        }
    }

    @Override
    public void destroy() {
    }

    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        @Override
        public void onNext(DeviceInfoListBean response) {
            if (response != null) {
                ArrayList<FindDeviceInfoBean> list = response.getPosList();
                // The list is rebuilt only when errCode is "00" and the list is non-empty. An
                // error code, an empty or null list, or a null response leaves the current entries
                // unchanged.
                if ("00".equals(response.errCode) && list != null && !list.isEmpty()) {
                    // Clearing removes the default entries from initViews, so after a successful
                    // fetch only server devices are shown.
                    mDataList.clear();
                    for (int i = 0; i < list.size(); i++) {
                        FindDeviceInfoBean infoBean = list.get(i);
                        // Only entries with an empty posMac are kept and entries with a MAC are
                        // skipped, so if every entry has one the list ends up empty.
                        if (TextUtils.isEmpty(infoBean.getPosMac())){
                            DevizeInfo devizeInfo = new DevizeInfo();
                            devizeInfo.setId(infoBean.getPosId());
                            devizeInfo.setName(infoBean.getPosName());
                            devizeInfo.setDeviceType(infoBean.getType());
                            devizeInfo.setDevizeMode(DevizeMode.BLUETOOTH);
                            String type = infoBean.getType();
                            if (!android.text.TextUtils.isEmpty(type)) {
                                // The upper-cased type is looked up in both maps, while DevizeType
                                // is resolved from the raw type string.
                                devizeInfo.setBgColor(mColorMap.get(type.toUpperCase()));
                                devizeInfo.setImageRes(mResMap.get(type.toUpperCase()));
                                devizeInfo.setDevizeType(DevizeType.getDevizeTypeFromName(type));
                            }
                            mDataList.add(devizeInfo);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Toggles the row's expansion first, then records its device type in AppContext.choseDevice;
     * position must be inside mDataList.
     */
    public void onItemClick(int position) {
        itemSlideDown(position);
        DevizeInfo devizeInfo = mDataList.get(position);
        if (devizeInfo != null) {
            AppContext.choseDevice = devizeInfo.getDeviceType();
        }
    }

    /**
     * Keeps at most one row at viewType 1. For example, if row 2 is expanded, tapping row 2 sets
     * it to 0, while tapping row 4 sets every row to 0 and then row 4 to 1.
     */
    private void itemSlideDown(int position){
        int viewType = mDataList.get(position).getViewType();
        if (viewType == 1){
            mDataList.get(position).setViewType(0);
        } else {
            for (DevizeInfo bean:mDataList){
                bean.setViewType(0);
            }
            mDataList.get(position).setViewType(1);
        }
        // Refreshes the whole list, because the viewType of any row may have changed.
        mAdapter.notifyDataSetChanged();
    }
}
