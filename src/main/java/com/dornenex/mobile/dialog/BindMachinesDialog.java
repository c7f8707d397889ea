/*
 * Builds a non-cancelable prompt from a Builder: a title, a message, two hint lines, an expandable
 * reason area and up to two buttons. The Builder's setters only store strings and listeners.
 * create() inflates the layout, copies them into views, hides each view whose text is null, and
 * wires click callbacks that pass the dialog back. A static reference to the positive button is
 * shared by every instance: create() points it at the newest dialog, onStart() fills it if empty,
 * onStop() clears it, and the builder's setPositiveText() writes through it.
 */
package com.dornenex.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 绑定弹出框
 */
public class BindMachinesDialog extends Dialog {
    //====UI============================================
    private static TextView mBtnPositive;
    /**
     * 弹窗样式，全屏
     *
     * @param context
     * @param theme
     */
    public BindMachinesDialog(Context context, int theme) {
        // Used by create(): both setCancelable(false) and setCanceledOnTouchOutside(false) are
        // applied, so the back key does not cancel it and only a button listener or code closes
        // it.
        super(context, theme);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Only setCancelable(false) is applied here; unlike the themed constructor,
     * setCanceledOnTouchOutside is not called.
     */
    public BindMachinesDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refills the shared button reference from this dialog's own layout only when it is empty,
        // for example after an onStop() cleared it. A reference that is already set, even to
        // another dialog's button, is kept.
        if (mBtnPositive == null) mBtnPositive = (TextView) findViewById(R.id.positiveButton);
    }

    @Override
    protected void onStop() {
        // Clears the shared reference only while it still points at this dialog's button, so
        // stopping an older dialog leaves a newer dialog's button reachable through
        // setPositiveText().
        if (mBtnPositive != null && findViewById(R.id.positiveButton) == mBtnPositive)
            mBtnPositive = null;
        super.onStop();
    }

    /**
     * Collects texts and listeners through chained setters. Each int overload resolves a string
     * resource through the Activity at call time. create() builds the dialog but does not show it.
     */
    public static class Builder {

        private Activity context;

        private OnClickListener positiveButtonClickListener;

        private String positiveButtonText;

        private OnClickListener negativeButtonClickListener;

        private String negativeButtonText;

        private String message;

        private String hint, hint1;

        /**
         * These view fields are overwritten by each create() and keep pointing at the views of
         * this builder's most recent dialog.
         */
        private TextView mHint, mHint1;

        private String title, reason;

        private TextView mReason;

        private View contentView;

        private OnClickListener mHintClickListener, mCloseClickListener;

        private String positiveText;

        private ScrollView mScrollView;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHint(int hint) {
            this.hint = (String) context.getText(hint);
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setHint1(int hint1) {
            this.hint1 = (String) context.getText(hint1);
            return this;
        }

        public Builder setHint1(String hint1) {
            this.hint1 = hint1;
            return this;
        }

        public Builder setReason(int reason) {
            this.reason = (String) context.getText(reason);
            return this;
        }

        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Acts on the static button of whichever dialog was created last, from any builder. Before
         * the first create(), or while that dialog is stopped, it does nothing.
         */
        public void setPositiveText(String positivetext) {
            if (mBtnPositive != null) mBtnPositive.setText(positivetext);
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setCloseButton(OnClickListener listener) {
            this.mCloseClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Writes the same hint1 field as setHint1, so whichever of the two is called last decides
         * the hint1 text.
         */
        public Builder setHintButton(int hint1, OnClickListener listener) {
            this.hint1 = (String) context.getText(hint1);
            this.mHintClickListener = listener;
            return this;
        }

        public Builder setHintButton(String hint1, OnClickListener listener) {
            this.hint1 = hint1;
            this.mHintClickListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog and new views from the builder's stored strings and
         * listeners, so one builder can produce several alike dialogs. A set message takes
         * precedence: contentView goes into the content area only when message is null.
         */
        public BindMachinesDialog create() {
            final BindMachinesDialog dialog;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new BindMachinesDialog(context, R.style.Dialog);
            // instantiate the dialog with the custom Theme
            View layout = inflater.inflate(R.layout.dialog_machines_hint, null);
            dialog.addContentView(layout, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            // set the title and message
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            ImageView mIVclose = (ImageView) layout.findViewById(R.id.iv_guanbi);
            mHint = (TextView) layout.findViewById(R.id.hint);
            mHint.setText(hint);
            // Only a hint equal to this exact literal is recolored with major_text; any other hint
            // keeps the layout's color.
            if ("继续使用该设备请点击确认键".equals(hint))
                mHint.setTextColor(context.getResources().getColor(
                        R.color.major_text));
            mHint1 = (TextView) layout.findViewById(R.id.hint1);
            mHint1.setText(hint1);
            mReason = (TextView) layout.findViewById(R.id.reason);
            mReason.setText(reason);
            mScrollView = (ScrollView) layout.findViewById(R.id.sl_reason);
            TextView btnNegative = (TextView) layout.findViewById(R.id.negativeButton);
            // Overwrites the static reference, so setPositiveText() from any builder now targets
            // this dialog's button, even while an earlier dialog is still showing.
            mBtnPositive = (TextView) layout.findViewById(R.id.positiveButton);
            // Only null hides a view: an empty string leaves the reason area, hint or hint1
            // visible with no text.
            if (reason == null)
                mScrollView.setVisibility(View.GONE);
            if (hint == null)
                mHint.setVisibility(View.GONE);
            if (hint1 == null)
                mHint1.setVisibility(View.GONE);
            // set the texts_confirm button
            if (positiveButtonText != null) {
                mBtnPositive.setText(positiveButtonText);
                // A listener is attached only when both the text and the listener are set. The
                // click does not dismiss the dialog, so the listener must call dismiss() on the
                // DialogInterface it receives if the dialog should close.
                if (positiveButtonClickListener != null) {
                    mBtnPositive
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no texts_confirm button just set the visibility to GONE
                mBtnPositive.setVisibility(View.GONE);
            }

            // set the cancel button
            if (negativeButtonText != null) {
                btnNegative.setText(negativeButtonText);
                // Same rule as the positive button; the listener receives BUTTON_NEGATIVE as
                // which.
                if (negativeButtonClickListener != null) {
                    btnNegative
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                btnNegative.setVisibility(View.GONE);
            }
            // Without a listener the close icon does nothing. With one, it passes BUTTON_POSITIVE
            // as which, the same value the positive button sends, and it does not dismiss on its
            // own.
            if (mCloseClickListener != null) {
                mIVclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mCloseClickListener.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            if (hint1 != null) {
                mHint1.setText(hint1);
                // Tapping hint1 makes the reason area visible, which changes the screen only when
                // reason was null and the area was hidden above. The listener reads the builder's
                // mScrollView when clicked, so it acts on the scroll view from this builder's
                // latest create().
                mHint1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mScrollView.setVisibility(View.VISIBLE);
                    }
                });
            } else
                mHint1.setVisibility(View.GONE);

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message))
                        .setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content))
                        .addView(contentView, new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.FILL_PARENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
