/*
 * Shows KjskBankCardVO cards as selectable rows, each with a bank logo chosen by bank code, a
 * fixed "信用卡" label and the last four characters of the card number. The static banks map turns a
 * bank code into a drawable name, and getView resolves that name at run time with getIdentifier.
 * indext marks the one position drawn with the selected background. The adapter never changes
 * indext itself, so a caller sets it and then refreshes the list.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KjskBankCardVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KjfkCardAdapter extends BaseAdapter {
    /**
     * Static and shared by every instance. Keys are bank codes as they arrive in cardVO.bankCode,
     * and values are drawable names looked up by name. Adding a bank therefore needs both an entry
     * here and a drawable with that name.
     */
    private static Map<String, String> banks = new HashMap<String, String>();

    static {
        banks.put("CMB", "cmb");  //招商银行
        banks.put("BOC", "boc");  //中国银行
        banks.put("ICBC", "icbc");  //中国工商银行
        banks.put("CCB", "ccb");  //中国建设银行
        banks.put("GDC", "gdc"); //广东发展银行
        banks.put("CNCB", "cncb");  //中信银行
        banks.put("ABC", "abc");  //农业银行
        banks.put("PAB", "pab");  //平安银行
        banks.put("CMBC", "cmbc"); //中国民生银行
        banks.put("CIB", "cib"); //兴业银行
        banks.put("BCM", "bcm"); //交通银行
        banks.put("CEB", "ceb"); //光大银行
        banks.put("PSBC", "psbc"); //中国邮政储蓄银行
        banks.put("HXB", "hxb"); //华夏银行
        banks.put("SPDB", "spdb"); //上海浦东发展银行
        banks.put("SHB", "shb");//上海银行
        banks.put("BOB", "bob"); //北京银行
        banks.put("BSB", "bsb"); //包商银行
    }

    private Context context;
    private int itemViewResource;// 自定义项视图源
    private ArrayList<KjskBankCardVO> listItems;// 数据集合
   
    /**
     * Position of the selected row, public and set from outside. Its starting value of 100000
     * matches no row in a shorter list, so at first nothing is highlighted.
     */
    public int indext = 100000;

    public KjfkCardAdapter(Context context, ArrayList<KjskBankCardVO> data,
                           int itemViewResource) {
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
    public Object getItem(int position) {//条目
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public long getItemId(int position) {//id
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {//view
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(this.context, this.itemViewResource,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.bankima =   (ImageView) convertView
                    .findViewById(R.id.kjsk_sk_item_iam);
            viewHolder.cardNo = (TextView) convertView.findViewById(R.id.kjsk_sk_item_cardnum);
            viewHolder.cardTyte = (TextView) convertView.findViewById(R.id.kjsk_sk_item_cardtype);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The background is set in both branches, because a recycled row may have been the
        // selected one.
        if(indext == position){
        		convertView.setBackgroundResource(R.drawable.bank_card_kjsk_selsect);
        		
        }else{
        	convertView.setBackgroundResource(R.drawable.bank_card_kjsk);
        }
        KjskBankCardVO cardVO = listItems.get(position);
        viewHolder.cardTyte.setText("信用卡");
        String ecardno = cardVO.ebankCardNo;
        String secardno = "";
        // Only numbers longer than four characters are shortened: "6225880112345678" shows "5678",
        // while a number of four or fewer characters leaves the cell empty.
        if(ecardno.length() > 4){
        		secardno = ecardno.substring(ecardno.length()-4,ecardno.length());
        }
        // 设置银行图标
        if (!TextUtils.isEmpty(banks.get(cardVO.bankCode))) {
            // For example, "CMB" maps to "cmb", which resolves to the drawable named cmb in this
            // app's package; a name with no matching drawable yields 0.
            Integer i = this.context.getResources().getIdentifier(banks.get(cardVO.bankCode), "drawable", this.context.getPackageName());
            viewHolder.bankima.setImageResource(i);
        } else {
            viewHolder.bankima.setImageDrawable(null);
        }
        //设置卡号
        viewHolder.cardNo.setText(secardno);
        return convertView;
    }
    class  ViewHolder{

        private  ImageView bankima;

         private TextView cardNo;

         private  TextView  cardTyte;


    }
}
