/*
 * Lists saved KjskBankCardVO credit cards, each row with a bank icon, the last four digits of the
 * card and a fixed card-type label. The static banks table maps a bank code to a drawable name,
 * which is resolved at bind time through Resources.getIdentifier. The public field indext marks
 * which position draws the selected background. getView reads it only while binding, so callers
 * that change it need the list to redraw.
 */
package com.lansavex.bramelin.mobile.adptr;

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

public class KjfkCardAdapter extends BaseAdapter
{
    private Context context;
    
    private int itemViewResource;
    
    private ArrayList<KjskBankCardVO> listItems;
    
    /**
     * Starts at 100000, so no row in a list shorter than that matches, and every row begins with
     * the plain background.
     */
    public int indext = 100000;
  //银行
    /**
     * 银行代码与drawable图标资源名的对应表
     */
    private static Map<String, String> banks = new HashMap<String, String>();

    /**
     * Filled once when the class loads. Adding a bank needs both an entry here and a drawable with
     * the mapped name.
     */
    static
    {
        banks.put("CMB", "cmb");// 招商银行
        banks.put("BOC", "boc");// 中国银行
        banks.put("ICBC", "icbc");// 工商银行
        banks.put("CCB", "ccb");// 建设银行
        banks.put("GDC", "gdc");// 广发银行
        banks.put("CNCB", "cncb");// 中信银行
        banks.put("ABC", "abc");// 农业银行
        banks.put("PAB", "pab");// 平安银行
        banks.put("CMBC", "cmbc");// 民生银行
        banks.put("CIB", "cib");// 兴业银行
        banks.put("BCM", "bcm");// 交通银行
        banks.put("CEB", "ceb");// 光大银行
        banks.put("PSBC", "psbc");// 邮储银行
        banks.put("HXB", "hxb");// 华夏银行
        banks.put("SPDB", "spdb");// 浦发银行
        banks.put("SHB", "shb");// 上海银行
        banks.put("BOB", "bob");// 北京银行
        banks.put("BSB", "bsb");//包商银行
    }
    
    public KjfkCardAdapter(Context context,ArrayList<KjskBankCardVO> data, int itemViewResourceId)
    {
        this.context = context;
        this.itemViewResource = itemViewResourceId;
        this.listItems = data;
    }

    @Override
    public int getCount()
    {
        return this.listItems == null ? 0 : this.listItems.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return this.listItems == null ? null : this.listItems.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = View.inflate(context, this.itemViewResource, null);
            holder = new ViewHolder();
            /* 初始化界面控件 */
            holder.bankima = (ImageView) convertView.findViewById(R.id.kjsk_sk_item_iam);
            holder.cardNo = (TextView) convertView.findViewById(R.id.kjsk_sk_item_cardnum);
            holder.cardTyte = (TextView) convertView.findViewById(R.id.kjsk_sk_item_cardtype);
            
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each bind sets one of the two backgrounds, so a recycled row does not keep the selection
        // from its previous position.
        if(indext == position){
	    	  convertView.setBackgroundResource(R.drawable.bank_card_kjsk_selsect);
	      }else{
	    	  convertView.setBackgroundResource(R.drawable.bank_card_kjsk);
	      }
        final KjskBankCardVO CardVO =  listItems.get(position);
        // Every row is labelled 信用卡, whatever the card data holds.
        holder.cardTyte.setText("信用卡");
        String cardNum = "";
        String bankCardNo = CardVO.ebankCardNo;
        // Only numbers longer than four characters are shortened, so "6222021234" becomes "1234".
        // A number of four or fewer characters shows as empty.
        if (bankCardNo.length() > 4)
        {
            cardNum = bankCardNo.substring(bankCardNo.length() - 4, bankCardNo.length());
        }
        // A bankCode that is unknown or null clears the icon.
        if (!TextUtils.isEmpty(banks.get(CardVO.bankCode)))
        {
            // The drawable is looked up by name at run time; for code "ICBC" this asks for a
            // drawable named icbc in the package returned by getPackageName.
            int resId = context.getResources().getIdentifier(banks.get(CardVO.bankCode), "drawable", context.getPackageName());
            holder.bankima.setImageResource(resId);
        }
        else
        {
            // Clearing the image keeps a recycled row from showing the bank icon of its previous
            // card.
            holder.bankima.setImageDrawable(null);
        }
        
        holder.cardNo.setText(cardNum);
        return convertView;
    }
    
    class ViewHolder
    {
        private ImageView bankima;
        
        private TextView cardNo;
        
        private TextView cardTyte;
    }
    
}
