/*
 * Fills a sticky-header list with CashItemBean records, one row per item, each showing weekday,
 * month-day, amount, card name, bank icon and a status label. getView and getHeaderView reuse
 * inflated views through holders stored as view tags, so child views are looked up once per
 * inflated view. getHeaderId turns each item's month into a number, and the sticky-header list
 * puts one header, built by getHeaderView from the same month text, over consecutive rows that
 * share that id. The card name and bank icon come from AppContext rather than from the item, so
 * every row shows the same ones.
 */
package com.bramelin.mobile.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UICashHistoryActivity;
import com.bramelin.okhttp.responseBean.CashItemBean;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CashHistoryListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private final UICashHistoryActivity mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so the count and rows follow whatever the list holds when the list view
     * next asks.
     */
    private ArrayList<CashItemBean> mList;

    public CashHistoryListAdapter(UICashHistoryActivity context, ArrayList<CashItemBean> list) {
        this.mContext = context;
        this.mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Each list element is one row, and the section headers are extra views that do not count
        // here.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is nothing to reuse, so the row is inflated and its child
        // views are cached in a holder stored as the view's tag. Otherwise the cached holder is
        // read back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_item, parent, false);
            holder.itemWeek = (TextView) convertView.findViewById(R.id.tv_trade_week);
            holder.itemDate = (TextView) convertView.findViewById(R.id.tv_trade_date);
            holder.tradeBank = (ImageView) convertView.findViewById(R.id.iv_trade_bank);
            holder.tradeAmount = (TextView) convertView.findViewById(R.id.tv_trade_am);
            holder.tradeKind = (TextView) convertView.findViewById(R.id.tv_trade_kind);
            holder.tv_cash_status = (TextView) convertView.findViewById(R.id.tv_cash_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The day field matches only as lowercase English names, and any other value, null
        // included, sets no weekday text, so the label keeps what it held. The date line below
        // expects trans_time to start with yyyy-MM-dd, so characters 5 to 9 give MM-dd. A value
        // shorter than ten characters throws StringIndexOutOfBoundsException.
        CashItemBean itemBean = mList.get(position);

        // 转换星期
        if ("monday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周一");
        }
        else if ("tuesday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周二");
        }
        else if ("wednesday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周三");
        }
        else if ("thursday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周四");
        }
        else if ("friday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周五");
        }
        else if ("saturday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周六");
        }
        else if ("sunday".equals(itemBean.getDay()))
        {
            holder.itemWeek.setText("周日");
        }

        // 只保留月-日
        holder.itemDate.setText(itemBean.getTrans_time().substring(5, 10));

        // 金额
        holder.tradeAmount.setText(itemBean.getTrans_amount());

        // 卡种类
        holder.tradeKind.setText(AppContext.getSettleCareName());

        // 银行图标
        String bankflag = AppContext.getSettleCareFlag();
        // Codes match exactly and case-sensitively, and a null or unlisted flag falls through to
        // the generic icon.
        if ("ABC".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.abc_trade);
        }
        else if ("BCM".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.bcom_trade);
        }
        else if ("BOB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.bob_trade);
        }
        else if ("BOC".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.boc_trade);
        }
        else if ("CCB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.ccb_trade);
        }
        else if ("CEB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.cebb_trade);
        }
        else if ("CIB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.cib_trade);
        }
        else if ("CMB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.cmb_trade);
        }
        else if ("CMBC".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.cmbc_trade);
        }
        else if ("CNCB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.ecitic_trade);
        }
        else if ("CITIB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.citib_trade);
        }
        else if ("SCBL".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.scbl_trade);
        }
        else if ("CGB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.gdb_trade);
        }
        else if ("BGZ".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.gzbk_trade);
        }
        else if ("HXB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.hxb_trade);
        }
        else if ("ICBC".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.icbc_trade);
        }
        else if ("LZCB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.lzbank_trade);
        }
        else if ("PAB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.pab_trade);
        }
        else if ("PSBC".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.psbc_trade);
        }
        else if ("BOS".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.shbank_trade);
        }
        else if ("SPDB".equals(bankflag))
        {
            holder.tradeBank.setImageResource(R.drawable.spdb_trade);
        }
        else
        {
            holder.tradeBank.setImageResource(R.drawable.img_tongyong_trade);
        }

        // 状态展示
        holder.tv_cash_status.setVisibility(View.VISIBLE);

        // Several backend statuses all show as waiting for payment. Any status not listed shows
        // no text.
        if ("REMIT_SUCCESS".equals(itemBean.getStatus()) || "INIT".equals(itemBean.getStatus())
                || "SETTLEABLE".equals(itemBean.getStatus()) || "CALCULATE_FEE".equals(itemBean.getStatus())
                || "DEBIT".equals(itemBean.getStatus()) || "SETTLED".equals(itemBean.getStatus())
                || "REMIT_SEND_REQ".equals(itemBean.getStatus()))
        {
            holder.tv_cash_status.setText("等待付款");

        }
        else if ("COMPLETE".equals(itemBean.getStatus()))
        {
            holder.tv_cash_status.setText("完成");
        }
        else if ("REPEAL".equals(itemBean.getStatus()))
        {
            holder.tv_cash_status.setText("作废");
        }
        else
        {
            holder.tv_cash_status.setText("");
        }
        return convertView;
    }

    /**
     * Caches the child views of one row so that getView finds them only when the row is first
     * inflated.
     */
    class ViewHolder {
        TextView itemWeek;
        TextView itemDate;
        ImageView tradeBank;
        TextView tradeAmount;
        TextView tradeKind;
        TextView tv_cash_status;

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Uses the same tag-holder reuse as getView, with only the month label cached.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.trade_manage_header, parent, false);
            holder.headerDate = (TextView) convertView.findViewById(R.id.tv_head_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // 头部显示月份
        holder.headerDate.setText(mList.get(position).getMonth());
        return convertView;
    }

    /**
     * Strips the dashes from the month and parses the digits, so a month of the form yyyy-MM
     * becomes the number yyyyMM and every item of that month gets the same id. Text with any other
     * non-digit character throws NumberFormatException.
     */
    @Override
    public long getHeaderId(int position) {
        // 以去掉"-"的月份作为分组ID
        return Long.parseLong(mList.get(position).getMonth().replace("-", ""));
    }

    /**
     * Caches the single date label of a header view.
     */
    class HeaderViewHolder {
        TextView headerDate;
    }

}
