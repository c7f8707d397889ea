/*
 * Builds a non-cancelable success prompt whose text embeds the current rate as a percentage and
 * whose single OK button dismisses it. create() reads the rate from AppContext, turns it into a
 * percentage string, joins it between two string resources, and renders the result as HTML.
 */
package com.dornenex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;

import java.math.BigDecimal;

/**
 * 绑定成功後的弹出框
 */
public class BindSucDialog extends Dialog {

    /**
     * 弹窗样式，全屏
     *
     * @param context
     * @param theme
     */
    public BindSucDialog(Context context, int theme) {
        // Both cancel paths are turned off, so the OK button wired in create() is the dialog's own
        // way out.
        super(context, theme);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {

        private Activity context;

        private OnClickListener positiveButtonClickListener;

        private View contentView;

        private String rateStr;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Each call reads the rate again, so a rate that changes between calls shows up in the
         * next dialog.
         */
        public BindSucDialog create() {
            final BindSucDialog dialog;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new BindSucDialog(context, R.style.Dialog);
            // instantiate the dialog with the custom Theme
            View layout = inflater.inflate(R.layout.dialog_bind_suc_activity, null);
            dialog.addContentView(layout, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            // set the content message
            TextView mContent = (TextView) layout.findViewById(R.id.tv_bind_suc_content);
            String hintStart = mContent.getResources().getString(R.string.machines_activity_hint_red1);
            String rate = AppContext.getRate();
            // A null or non-numeric rate throws inside this try, is logged, and the text then
            // shows --- in place of the number.
            try {
                Double aDouble = Double.valueOf(rate);
                double v = aDouble * 100;
                //精确位，变第一个参数
                BigDecimal bd = new BigDecimal(v);
                // Half-up at two decimals. Example: 0.38000000000000006 becomes 0.38.
                double percent = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // doubleValue drops trailing zeros: a rate of 0.006 gives 0.6, which is scaled to
                // 0.60 and printed as 0.6%,.
                rateStr = percent + "%,";
            } catch (Exception e) {
                LefuLogger.e("format trans ex" + e);
                rateStr = "---,";
            }
            String hint = hintStart + rateStr + mContent.getResources().getString(R.string.machines_activity_hint_red2);
            // The joined string is parsed as HTML, so markup in either resource string is rendered
            // rather than shown as text.
            mContent.setText(Html.fromHtml(hint));
            TextView mBtnPositive = (TextView) layout.findViewById(R.id.botton_ok);
            mBtnPositive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
