/*
 * Feeds a list view with found devices, one row per device showing its name. Callers add devices
 * one at a time through addDevize, which skips any device whose id matches one already held, and
 * clear empties the list. Both methods refresh the view themselves. Rows are inflated once and
 * then reused, with a holder in the view tag keeping the name label.
 */
package com.lansavex.bramelin.mobile.adptr.ishua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;

import java.util.ArrayList;
import java.util.List;

public class BtAdapter extends BaseAdapter {

    /**
     * Never null: it is created empty in the constructor and afterwards only cleared or appended
     * to.
     */
    private List<MeDevizeInfo> devizeInfos;
    private Context    context;
    private LayoutInflater inflater= null;

    public BtAdapter(Context ctx) {
        this.context = ctx;
        this.devizeInfos = new ArrayList<MeDevizeInfo>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 清空适配器中的数据
     */
    public void clear() {
        devizeInfos.clear();
        // Refreshing after clearing makes the list view drop rows it has already drawn.
        notifyDataSetChanged();
    } /**
      * 添加设备，已存在相同 id 的设备时不重复添加
      *
      * @param devizeInfo 设备信息
      */
    public void addDevize(MeDevizeInfo devizeInfo) {
        // Null ids never match, so a device with a null id is always added. A null argument is
        // never added, but the view is still refreshed. For example, with ids "A" and "B" held,
        // adding another "B" leaves two rows.
        boolean exist= false;
        if (!devizeInfos.isEmpty()){
            int size = devizeInfos.size();
            for (int i=0 ;i<size;i++){
                MeDevizeInfo di = devizeInfos.get(i);
                if (di.id!=null && devizeInfo!=null && di.id.equals(devizeInfo.id)) {
                    exist = true;
                }
            }
        }
        if (!exist && devizeInfo!=null) {
            devizeInfos.add(devizeInfo);
        }
        notifyDataSetChanged();
    }
    /**
     * 返回位置数据
     */
    public MeDevizeInfo getDevizeInfo(int position) {
        return devizeInfos.get(position);
    }
    @Override
    public int getCount() {
        return devizeInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return devizeInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // 存放控件的 ViewHolder
        ViewHolder viewHolder = new ViewHolder();
        if(view == null){
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            view = inflater.inflate(R.layout.me_search_bt_listview_item, null);
            viewHolder.name = (TextView) view.findViewById(com.bramelin.mobile.R.id.tv_qpos_name);
            view.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was inflated, and that holder
            // replaces the fresh one made above.
            viewHolder = (ViewHolder) view.getTag();
        }
        if (devizeInfos != null) {
            viewHolder.name.setText(devizeInfos.get(position).name);
        }
        return view;

    }
    public class ViewHolder {
        private TextView name;



    }
}
