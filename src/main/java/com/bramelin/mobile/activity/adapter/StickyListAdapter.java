/*
 * Binds a list of trade records into row views and month header views for a sticky-header list.
 * Rows and headers each inflate their layout once and then reuse it through a holder kept in the
 * view's tag. Each row shows the day, date, amount, a card description and an issuer icon. When
 * the record has a real card number, the row also shows a re-sign control whose click posts an
 * event on the EventBus default bus. Header grouping comes from each record's tag parsed as a
 * number, while the header text comes from the record's month string.
 */
package com.bramelin.mobile.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.TradeReSignElement;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.okhttp.responseBean.TradeItemBean;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists trade records grouped under sticky month headers.
 */
public class StickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The caller's list is held by reference and not copied, so changes the caller makes appear
     * after notifyDataSetChanged. Every index lookup below assumes the position is within its
     * size.
     */
    private ArrayList<TradeItemBean> mList;

    private LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Takes the trade management activity and uses it as the context for inflating both layouts.
     */
    public StickyListAdapter(UITradeManageActivity context, ArrayList<TradeItemBean> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Uses the position itself as the id, so an id follows the slot and not the record when the
     * list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null convertView gets a newly inflated layout with its child views cached in a ViewHolder
     * tag, while a recycled view reads the holder back. The values written below then overwrite
     * what the recycled row showed for an earlier record.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_item, parent, false);
            holder.itemWeek = (TextView) convertView.findViewById(R.id.tv_trade_week);
            holder.itemDate = (TextView) convertView.findViewById(R.id.tv_trade_date);
            holder.tradeBank = (ImageView) convertView.findViewById(R.id.iv_trade_bank);
            holder.tradeAmount = (TextView) convertView.findViewById(R.id.tv_trade_am);
            holder.tradeKind = (TextView) convertView.findViewById(R.id.tv_trade_kind);
            holder.reSign= (TextView) convertView.findViewById(R.id.tv_re_sign);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TradeItemBean itemBean = mList.get(position);
        holder.itemWeek.setText(itemBean.getDay());
        holder.itemDate.setText(itemBean.getTradeDate());
        holder.tradeAmount.setText(itemBean.getAmount());
        // A card number of "0000" shows only the agency name. Any other number appends a label
        // chosen by card type CREDIT or DEBIT and then the number in parentheses, so agency A,
        // card 1234 and CREDIT give A信用卡(1234).
        if (!"0000".equals(itemBean.getCardNo())) {
            if ("CREDIT".equals(itemBean.getCardType())) {
                holder.tradeKind.setText(itemBean.getAgencyName() + "信用卡(" + itemBean.getCardNo() + ")");
            }
            else if ("DEBIT".equals(itemBean.getCardType())) {
                holder.tradeKind.setText(itemBean.getAgencyName() + "借记卡(" + itemBean.getCardNo() + ")");
            }
        }else{
            holder.tradeKind.setText(itemBean.getAgencyName());
        }
        // Picks the issuer icon by exact match on the issuer code. The constant sits on the left
        // of each equals, so a null issuer matches nothing and falls through to the generic icon
        // at the end.
        if ("ABC".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.ccb_trade);
        } else if ("CEB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.cebb_trade);
        } else if ("CIB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.cib_trade);
        } else if ("CMB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.cmb_trade);
        } else if ("CMBC".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.cmbc_trade);
        } else if ("CNCB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.ecitic_trade);
        } else if ("CITIB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.citib_trade);
        } else if ("SCBL".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.gdb_trade);
        } else if ("BGZ".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.gzbk_trade);
        } else if ("HXB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.hxb_trade);
        } else if ("ICBC".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.icbc_trade);
        } else if ("LZCB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.lzbank_trade);
        } else if ("PAB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.pab_trade);
        } else if ("PSBC".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.psbc_trade);
        } else if ("BOS".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.shbank_trade);
        } else if ("SPDB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.spdb_trade);
        }else if ("WX".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.img_weixin_trade);
        }else if ("ZFB".equals(itemBean.getIssuer())) {
            holder.tradeBank.setImageResource(R.drawable.img_zhifubao_trade);
        }else{
            holder.tradeBank.setImageResource(R.drawable.img_tongyong_trade);
        }
        // The re-sign control is shown only when the real card number is non-empty. A new element
        // holding busType 1 and this record is built on every bind, stored as the view's tag and
        // posted on click. Its listener replaces any listener left by a recycled row.
        if(!TextUtils.isEmpty(itemBean.getRealCardNo())){
            holder.reSign.setVisibility(View.VISIBLE);
            final TradeReSignElement reSignElement1=new TradeReSignElement();
            reSignElement1.busType=1;
            reSignElement1.itemBean=itemBean;
            holder.reSign.setTag(reSignElement1);
            holder.reSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(reSignElement1);
                }
            });
        }else{
            // GONE, unlike INVISIBLE, also removes the control's space from the row.
            holder.reSign.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Builds or reuses a header the same way getView does, then labels it from the month string of
     * the record at this position. The label is 本月 when the year and month match today's, and
     * otherwise the month number followed by 月.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_header, parent, false);
            holder.headerDate = (TextView) convertView.findViewById(R.id.tv_head_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The current year and month are read on every header bind, so open headers are relabelled
        // when they are rebound after the month changes. Calendar.MONTH counts from 0, which is
        // why the test adds one.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份
        AppLogger.error("年--" + mYear + "--月--" + mMonth);
        // The month string is read as a four-character year at indexes 0 to 3 and month text from
        // index 5 to the end. A string shorter than five characters makes substring throw.
        String date = mList.get(position).getMonth();
        // The current-month test compares against the two-digit month number, for
        // example "03" for the third month. The branches below match two-digit text from "01"
        // to "12".
        if (String.valueOf(mYear).equals(date.substring(0, 4))
                && ((mMonth + 1 < 10 ? "0" : "") + (mMonth + 1)).equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("本月");
        } else if ("01".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("1月");
        } else if ("02".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("2月");
        } else if ("03".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("3月");
        } else if ("04".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("4月");
        } else if ("05".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("5月");
        } else if ("06".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("6月");
        } else if ("07".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("7月");
        } else if ("08".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("8月");
        } else if ("09".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("9月");
        } else if ("10".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("10月");
        } else if ("11".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("11月");
        } else if ("12".equals(date.substring(5, date.length()))) {
            holder.headerDate.setText("12月");
        }
        return convertView;
    }

    /**
     * Each record's tag is parsed as a long, and adjacent records with equal ids share one sticky
     * header. A null or non-numeric tag throws NumberFormatException.
     */
    public long getHeaderId(int position) {
        return Long.parseLong(mList.get(position).getTag());
    }

    /**
     * Caches the header's date label in the header view's tag.
     */
    class HeaderViewHolder {
        TextView headerDate;
    }

    /**
     * Caches a row's child views so that rebinding skips findViewById.
     */
    class ViewHolder {
        TextView itemWeek;
        TextView itemDate;
        ImageView tradeBank;
        TextView tradeAmount;
        TextView tradeKind;
        TextView reSign;
    }
}
