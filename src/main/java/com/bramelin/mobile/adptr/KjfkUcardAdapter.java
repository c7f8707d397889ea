package com.bramelin.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 快捷支付支持的银行列表：每行一个银行图标和银行名。数据是银行图标的名字（如 "abc"、"icbc"），
 * 与 KjfkCardAdapter 用同一组按名字取的图标。
 */
public class KjfkUcardAdapter extends BaseAdapter {
    private static Map<String, String> names = new HashMap<String, String>();

    static {
        names.put("abc", "中国农业银行");
        names.put("bob", "北京银行");
        names.put("boc", "中国银行");
        names.put("bsb", "包商银行");
        names.put("ccb", "中国建设银行");
        names.put("ceb", "中国光大银行");
        names.put("cib", "兴业银行");
        names.put("cmb", "招商银行");
        names.put("cmbc", "中国民生银行");
        names.put("cncb", "中信银行");
        names.put("gdc", "广东发展银行");
        names.put("hxb", "华夏银行");
        names.put("icbc", "中国工商银行");
        names.put("pab", "平安银行");
        names.put("psbc", "中国邮政储蓄银行");
        names.put("shb", "上海银行");
        names.put("spdb", "上海浦东发展银行");
    }

    private Context context;
    private int itemViewResource;// 自定义项视图源
    private ArrayList<String> listItems;// 数据集合

    public KjfkUcardAdapter(Context context, ArrayList<String> data, int itemViewResource) {
        super();
        this.context = context;
        this.itemViewResource = itemViewResource;
        this.listItems = data;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, this.itemViewResource, null);
        }
        int i = this.context.getResources().getIdentifier(listItems.get(position), "drawable",
                this.context.getPackageName());
        ((ImageView) convertView.findViewById(R.id.kjsk_banks_item_iam)).setImageResource(i);
        ((TextView) convertView.findViewById(R.id.kjsk_banks_item_name)).setText(names.get(listItems.get(position)));
        return convertView;
    }
}
