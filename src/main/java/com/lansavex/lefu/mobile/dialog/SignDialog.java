/*
 * Non-cancelable dialog built through a nested Builder. The caller stores texts and listeners on
 * the builder, and create then inflates me_dialog_sign and fills a message view and three buttons
 * from them. The positive and negative buttons are hidden when no text was set. The certify button
 * falls back to opening the authentication screen when AppContext.isAuthentication is NOW_OPEN or
 * NO_PASS. Each listener receives the dialog and a DialogInterface button constant, so the
 * listener decides whether to dismiss.
 */
package com.lansavex.lefu.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.UIRziShuaNoLimit;
import com.tendcloud.tenddata.TCAgent;

/**
 * dialog样式
 */
public class SignDialog extends Dialog {
    /**
     * Event id sent with TCAgent.onEvent when the built-in certify action is tapped.
     */
    private static String talkingDataHomeEvenTId = "签名界面";

    public SignDialog(Context context) {
        super(context);
        // The back key cannot cancel this dialog, so it closes only through code such as a
        // listener calling dismiss.
        setCancelable(false);
    }

    public SignDialog(Context context, int theme) {
        super(context, theme);
        setCancelable(false);
    }

    /**
     * Holds texts and listeners until create. An Activity rather than a plain Context is needed
     * because the built-in certify action starts a screen from it and then finishes it.
     */
    public static class Builder {
        private Activity context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private String goCertify;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnClickListener goCertifyClickListener;
        private View contentView;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * getText returns a CharSequence, so the String cast throws ClassCastException if the
         * resource resolves to styled text.
         */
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

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * The int overload resolves the text right away through the Activity; the listener may be
         * null, which leaves a visible button that does nothing.
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
        /**
         * Setting certify text, even with a null listener, replaces the status-based fallback in
         * create completely.
         */
        public Builder setGoCertify(int goCertify,
                                         DialogInterface.OnClickListener listener) {
            this.goCertify = (String) context
                    .getText(goCertify);
            this.goCertifyClickListener = listener;
            return this;
        }
        public Builder setGoCertify(String goCertify,
                                    DialogInterface.OnClickListener listener) {
            this.goCertify = goCertify;
            this.goCertifyClickListener = listener;
            return this;
        }
        /**
         * Each call inflates a new layout and returns a new dialog, so one builder can produce
         * several independent dialogs.
         */
        public SignDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SignDialog dialog = new SignDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.me_dialog_sign, null);
            // Attached with full-width, full-height params; the lookups below search this inflated
            // layout directly.
            dialog.addContentView(layout, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            TextView tvMessage = (TextView) layout
                    .findViewById(R.id.message);
            TextView btnNegativeButton = (TextView) layout
                    .findViewById(R.id.negativeButton);
            TextView btnGoCertify = (TextView) layout
                    .findViewById(R.id.gocertify);
            TextView btnPositiveButton = (TextView) layout
                    .findViewById(R.id.positiveButton);
            // A null text hides the button. Text with a null listener shows it, but tapping it
            // does nothing.
            if (positiveButtonText != null) {
                btnPositiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    btnPositiveButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Passes the dialog so the listener can dismiss it;
                                    // BUTTON_POSITIVE lets one listener shared by several buttons
                                    // tell them apart.
                                    positiveButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                btnPositiveButton.setVisibility(View.GONE);
            }
            if (negativeButtonText != null) {
                btnNegativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    btnNegativeButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                btnNegativeButton.setVisibility(View.GONE);
            }
            // Explicit certify text wins. Otherwise the authentication status picks between the
            // built-in action and hiding the button.
            if (goCertify != null) {
                btnGoCertify.setText(goCertify);
                if (goCertifyClickListener != null) {
                    btnGoCertify
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The certify button reports BUTTON_NEUTRAL, since the
                                    // positive and negative constants are already taken.
                                    goCertifyClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_NEUTRAL);
                                }
                            });
                }
            } else if ("NOW_OPEN".equals(AppContext.isAuthentication)||"NO_PASS".equals(AppContext.isAuthentication)) {
                // In this branch the button keeps whatever text the layout gives it.
                btnGoCertify.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Logs the tap, opens UIRziShuaNoLimit and finishes the hosting Activity;
                        // dismiss is not called here.
                        TCAgent.onEvent(context, talkingDataHomeEvenTId, "马上认证");
                        context.startActivity(new Intent(context, UIRziShuaNoLimit.class));
                        context.finish();
                    }
                });
            } else {
                // Any other status, including null, hides the certify button and puts
                // R.string.finish_hint in the message view; a message set on the builder wins.
                btnGoCertify.setVisibility(View.GONE);
                tvMessage.setText(R.string.finish_hint);
            }
            if (message != null) {
                tvMessage.setText(message);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
