/*
 * Lists question-and-answer pairs from QuestionVO, renders both as HTML, and shows a call-service
 * bar only on the last row. Tapping that bar starts a phone call to the os_droid_tel number
 * through one shared ToTelClickListener.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;

import java.util.List;

public class DroiderAdapter extends BaseAdapter {

    static class ListItemView {
        public TextView question;
        public TextView answer;
        public LinearLayout servToTel;
    }

    private LayoutInflater inflater;
    private int itemViewResource;
    private List<QuestionVO> listItems;

    private ToTelClickListener telClickListener;

    /**
     * Fires an ACTION_CALL intent, which dials directly and on Android needs the CALL_PHONE
     * permission. The constructor creates one instance and every last row reuses it.
     */
    class ToTelClickListener implements View.OnClickListener {
        private String tel;
        private Context cxt;

        ToTelClickListener(Context cxt, String tel) {
            this.tel = tel;
            this.cxt = cxt;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
            cxt.startActivity(intent);
        }
    }

    public DroiderAdapter(Context context, List<QuestionVO> data, int itemViewResourceId) {
        this.inflater = LayoutInflater.from(context);
        this.itemViewResource = itemViewResourceId;
        this.listItems = data;

        // The phone number is read from resources once, here, and the same listener instance
        // serves every time the last row is bound.
        this.telClickListener = new ToTelClickListener(context, context.getString(R.string.os_droid_tel));
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int index) {
        return listItems == null ? null : listItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView listItemView;
        if (convertView == null) {
            convertView = inflater.inflate(itemViewResource, null);
            listItemView = new ListItemView();
            listItemView.question = (TextView) convertView.findViewById(R.id.d_question_001);
            listItemView.answer = (TextView) convertView.findViewById(R.id.d_answer_001);
            listItemView.servToTel = (LinearLayout) convertView.findViewById(R.id.serv_to_tel);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }

        QuestionVO qstn = listItems.get(position);

        // Html.fromHtml turns markup in the text into styled spans rather than showing the tags.
        listItemView.question.setText(Html.fromHtml(qstn.question));
        listItemView.answer.setText(Html.fromHtml(qstn.answer));

        // Because rows are recycled, every other row must hide the bar and drop the listener, or a
        // reused last-row view would stay visible and clickable. With 5 items, only position 4
        // shows the bar.
        if (position == listItems.size() - 1) {
            listItemView.servToTel.setVisibility(View.VISIBLE);
            listItemView.servToTel.setOnClickListener(telClickListener);
        } else {
            listItemView.servToTel.setVisibility(View.GONE);
            listItemView.servToTel.setOnClickListener(null);
        }

        return convertView;
    }

}
