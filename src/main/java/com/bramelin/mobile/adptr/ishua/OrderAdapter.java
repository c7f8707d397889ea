/*
 * Binds transaction orders to rows that show amount, card number and time, plus up to three action
 * buttons and a status label. Which of these appear depends on the order's status, its business
 * type, its real card number and the signed-in user name. The hosting OrderScreen is the click
 * listener for every button. Each visible button carries a BusinessElement tag that holds the
 * order and an action code, so the screen can tell which action and which order was clicked.
 * Because rows are recycled, every bind sets the visibility of each button and of the status label
 * again.
 */
package com.bramelin.mobile.adptr.ishua;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

    ViewHolder holder;
    private List<queryOrdersDealerBan.OrderList> orderInfos;
    private LayoutInflater mInflater;
    private String amountFormat;
    private OrderScreen context;
    private String account;
    private String repeal;

    public OrderAdapter(OrderScreen context, List<queryOrdersDealerBan.OrderList> orderInfos) {
        this.orderInfos = orderInfos;
        this.context = context;
        // Format strings are read once here rather than on every bind. The rmb2 format receives
        // the order amount in getView.
        amountFormat = context.getString(R.string.rmb2);
        mInflater = LayoutInflater.from(context);
        account = context.getString(R.string.account);
        repeal = context.getString(R.string.repealed);
    }

    @Override
    public int getCount() {
        return orderInfos != null ? orderInfos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orderInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.order_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.amountView = (TextView) convertView.findViewById(R.id.amount);
            viewHolder.cardNoView = (TextView) convertView.findViewById(R.id.card_no);
            viewHolder.orderTimeView = (TextView) convertView.findViewById(R.id.order_time);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.order_status);
            viewHolder.undoBtn = (Button) convertView.findViewById(R.id.delete);
            viewHolder.signAgainBtn = (Button) convertView.findViewById(R.id.signAgain);
            viewHolder.checkSmallTicket = (Button) convertView.findViewById(R.id.check_small_ticket);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BusinessElement be = null;

        final queryOrdersDealerBan.OrderList order = orderInfos.get(position);
        viewHolder.amountView.setText(String.format(amountFormat, order.amount));
        viewHolder.cardNoView.setText(order.cardNo);
        viewHolder.orderTimeView.setText(order.orderTime);

        // Any status other than SUCCESS hides undo. ACCOUNT and SETTLED share one label text, and
        // unknown statuses clear the label so a recycled row drops its old text.
        if (!"SUCCESS".equals(order.orderStatus)) {
            viewHolder.undoBtn.setVisibility(View.GONE);
            viewHolder.statusView.setVisibility(View.VISIBLE);

            if ("ACCOUNT".equals(order.orderStatus) || "SETTLED".equals(order.orderStatus)) {
                viewHolder.statusView.setText(account);
            } else if ("REPEAL".equals(order.orderStatus)) {

                viewHolder.statusView.setText(repeal);
            } else {
                viewHolder.statusView.setText("");
            }
        } else {

            // Successful NFC_YHK and XS_SHM_WX orders get a success label instead of an undo
            // button. Every other successful order gets undo with action code 1.
            if ("NFC_YHK".equals(order.businessType) || "XS_SHM_WX".equals(order.businessType)) {
                viewHolder.undoBtn.setVisibility(View.GONE);
                viewHolder.statusView.setVisibility(View.VISIBLE);

                viewHolder.statusView.setText(context.getResources().getString(R.string.nfc_trans_succ));
            } else {
                viewHolder.undoBtn.setVisibility(View.VISIBLE);
                viewHolder.statusView.setVisibility(View.GONE);

                be = new BusinessElement();
                be.busType = 1;
                be.order = order;
                viewHolder
                        .undoBtn.setTag(be);
                // A listener left from an earlier bind stays on the recycled button, but the
                // button is gone on every other path, so it cannot be clicked there.
                viewHolder.undoBtn.setOnClickListener(context);
            }
        }

        // Only an empty string hides sign-again. A null realCardNo also passes this check and
        // shows the button.
        if (!"".equals(order.realCardNo)) {
            viewHolder.signAgainBtn.setVisibility(View.VISIBLE);
            be = new BusinessElement();
            be.busType = 2;
            be.order = order;

            viewHolder.signAgainBtn.setOnClickListener(context);
            viewHolder.signAgainBtn.setTag(be);

        } else {
            viewHolder.signAgainBtn.setVisibility(View.GONE);
        }

        // The receipt button shows only when the signed-in user name equals this fixed value.
        // getUserName must not return null here, or the equals call throws.
        if (AppContext.getUserName().equals("13500000000")) {
            viewHolder.checkSmallTicket.setVisibility(View.VISIBLE);
            be = new BusinessElement();
            be.busType = 3;
            be.order = order;

            viewHolder.checkSmallTicket.setOnClickListener(context);
            viewHolder.checkSmallTicket.setTag(be);
        } else {
            viewHolder.checkSmallTicket.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Replacing the list does not notify observers, so callers must call notifyDataSetChanged for
     * the rows to refresh.
     */
    public void setOrderInfos(List<queryOrdersDealerBan.OrderList> orderInfos) {
        this.orderInfos = orderInfos;
    }

    class ViewHolder {
        TextView amountView;
        TextView cardNoView;
        TextView orderNoView;
        TextView orderTimeView;
        TextView statusView;
        Button undoBtn;
        Button signAgainBtn;
        Button checkSmallTicket;
    }
}
