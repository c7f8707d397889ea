/*
 * Drives a card-reader screen: it animates a card swipe, polls a connected reader on a background
 * thread for state changes, reads the card's track-2 data and then a PIN block, and passes the
 * results to later screens through static fields on AppContext. Worker threads and device
 * callbacks do not touch views; they post message codes to the handler field, which on the main
 * thread switches animations, starts the batch and trace-number read and write, and handles
 * errors. The business type from the launching intent picks the labels shown, whether a PIN is
 * read, and which screen follows. The volatile listenerIsAlive flag ends the polling loop and is
 * cleared by the success, cancel and destroy paths.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.bramelin.mobile.ui.UIPayerActivity;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;

public class N38SwipAndPIN extends Activity implements View.OnClickListener {
    /**
     * Message codes posted to the handler. handleMessage switches on them, so they only need to
     * differ from one another. SWIP_SUCCESS also carries a marker in arg1.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int PIN_SUCCESS = 200;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int CHG_PWD_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;

    private TextView cardNumber;
    private TextView pageTitle;
    private ImageView pos;
    private ImageView magneticCard;
    private ImageView hand;
    /**
     * Read from the intent in setupView, with a default of 21. It later decides which follow-up
     * screen opens on success and on cancel.
     */
    private int currentBusinessType;
    /**
     * Volatile because the main thread, the polling thread and the device callbacks all read or
     * clear it. Setting it false is the only thing that stops the loop in startDevListener.
     */
    private volatile boolean listenerIsAlive;
    /**
     * Set only for type 81, from the serializable "bean" extra. It fills the transfer labels and
     * is passed on to UIPayerActivity after the PIN is read.
     */
    private UIMoneyBean extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        // setupView must run before startSwip, because startSwip uses the magneticCard and hand
        // views that setupView looks up.
        setupView();
        startSwip(Animation.INFINITE);
        startListenDev();
    }

    private void setupView() {
        // Hides the chip-card image, so that only the magnetic card and the hand image take part
        // in the animations.
        findViewById(R.id.ic_card_img).setVisibility(View.GONE);
        pos = (ImageView) findViewById(R.id.pos_icon);
        pos.setImageResource(R.drawable.pos_icon);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.card);
        hand = (ImageView) findViewById(R.id.hand);

        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // Every branch below relabels the same layout. Types 21 and 92 share the consume labels,
        // and a type matched by no branch keeps the layout's default text.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
        	smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);

			// An intent flag value of exactly 12345 selects a card-number-only mode. The amount
			// area is hidden here, no PIN is read, and readTrack2 stores the card as
			// creditCardNoField48. The screen then closes through cancelOperate with no toast and
			// no follow-up screen.
			int flags = getIntent().getFlags();
			if (12345 == flags) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
        } else if(currentBusinessType == 61){
        	smallTitle.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			
			TextView realAmountTitle = (TextView) findViewById(R.id.card_title);
			realAmountTitle.setVisibility(View.VISIBLE);
			realAmountTitle.setText(R.string.acturl_amount_title);
			
			TextView realAmount = (TextView) findViewById(R.id.card_number);
			realAmount.setVisibility(View.VISIBLE);
			realAmount.setText(AppContext.amountForShow);
        }else if (currentBusinessType == 71){
        	smallTitle.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        }
        else if (currentBusinessType == 81){
        	// Type 81 relies on the "bean" extra being present, since its amount and receiver card
        	// are read from it straight away.
        	extra = (UIMoneyBean)getIntent().getSerializableExtra("bean");
        	((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
        	amountTitle.setText("转账金额:");
        	LefuLogger.info(extra+"-----------");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			
			TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
		    TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
        }
    }

    /**
     * Slides the card image horizontally from -0.9 to +1 of its own width, taking 2000 ms per pass
     * and restarting from the start on each repeat. onCreate passes INFINITE, so it runs until
     * changeToPWDAnim or STOP_ALL_ANIM clears it. The hand is hidden because it belongs to the PIN
     * stage.
     */
    private void startSwip(int repeatCount) {
        LefuLogger.info("startSwip.....");
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                -0.9f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(2000);
        translateAnimation.setRepeatCount(repeatCount);
        translateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation);
        hand.clearAnimation();
        hand.setVisibility(View.GONE);
    }

    /**
     * Switches from the swipe stage to the PIN stage. It stops and hides the card image and sets a
     * 10 px top margin on the POS icon. It then moves the hand diagonally, by half its width and
     * 0.4 of its height, in an endless 2000 ms loop.
     */
    private void changeToPWDAnim() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.GONE);

        ((RelativeLayout.LayoutParams) pos.getLayoutParams()).setMargins(0, 10, 0, 0);

        hand.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.4f);
        translateAnimation.setDuration(2000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation);
    }

    /**
     * The polling loop blocks with sleeps, so it runs on its own thread. An exception that escapes
     * it posts DEV_INTERACT_ERR with ":N22" as the toast text. When no POS is connected, only a
     * toast is shown, and the swipe animation keeps running with nothing listening.
     */
    private void startListenDev() {
        if (AppContext.posExist) {
            new Thread() {
                public void run() {
                    try {
                        startDevListener();
                    } catch (final Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":N22");
                    }
                }
            }.start();
        }
        else{
        	Tools.showToast(this,getString(R.string.connect_device_tips));
        }
    }

    /**
     * These guards make repeated reports of the same status across polls start at most one track
     * read and one PIN read. isReadingTrack is reset if the loop fails, and both guards are reset
     * in onDestroy.
     */
    private boolean isReadingPIN;
    private boolean isReadingTrack;
    private void startDevListener() {
        listenerIsAlive = true;
        // offlineConsume stays true for the lifetime of this activity and is cleared in onDestroy.
        AppContext.offlineConsume = true;

        LefuLogger.info("^^^wait swip card^^^");
        // Each pass registers a fresh state listener and then sleeps 100 ms. The loop ends only
        // when some path sets listenerIsAlive to false.
        while (listenerIsAlive) {
            try {
                AppContext.deviceDao.queryDeviceStateListener(new EventListener.DeviceStateListener() {
                    @Override
                    public void getDeviceState(int status) {
                        switch (status) {
                            case 2:
                                //刷卡成功
                                if (!isReadingTrack) {
                                    LefuLogger.info("^^^wait input pin^^^");
                                    isReadingTrack = true;
                                    // readTrack2 stores the card data and posts SWIP_SUCCESS. The
                                    // PIN stage starts only after the handler receives that
                                    // message.
                                    readTrack2();
                                }
                                break;
                            case 3:
                                LefuLogger.info("---swipe card fail---");
                                //刷卡失败
                                swipeFailed();
                                break;
                            case 4:
                                //用户取消
                                if (listenerIsAlive) {
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.user_cancle));
                                    listenerIsAlive = false;
                                }
                                LefuLogger.info("--#user cancel#--");
                                break;
                            case 5:
                                //设备电量低
                                if (listenerIsAlive) {
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.device_low_power));
                                    listenerIsAlive = false;
                                }
                                break;
                            case 6:
                                //设备失效
                                if (listenerIsAlive) {
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.device_void));
                                    listenerIsAlive = false;
                                }
                                LefuLogger.info("--#device void#--");
                                break;
                            case 7:
                                //缺少可用密钥
                                if (listenerIsAlive) {
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.master_key_lost));
                                    listenerIsAlive = false;
                                }
                                break;
                            case 0:
                                //输入密码完成
                                if (!isReadingPIN) {
                                    isReadingPIN = true;
                                    int flags = getIntent().getFlags();
                                    if(12345 != flags){
                                    	readPinBlock();
                                    }
                                }
                                LefuLogger.info("---input pin finish---");
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void isTimeout(boolean isTimeOut) {
                        // A timeout here posts an error without clearing listenerIsAlive itself.
                        // The loop stops when the handler runs cancelOperate.
                        if (isTimeOut) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                    getString(R.string.error_device_out));
                        }
                    }
                });
                Thread.sleep(100);
            } catch (Exception e) {
                // Any exception from the query or the sleep ends the loop and allows a later track
                // read. It posts the ":N23" error, which closes the screen.
                isReadingTrack = false;
                listenerIsAlive = false;
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                        getString(R.string.error_call_dev, ":N23"));
            }
        }
    }

    /**
     * The response is split at its first '='. The card number is everything before it, and the
     * validity is the four characters after it. For example, "1234567890123456=2612101" gives
     * cardNo "1234567890123456" and validity "2612".
     */
    private void readTrack2() {
        AppContext.deviceDao.getTrack2(new EventListener.Track2Listener() {
            @Override
            public void getTrack2(String response) {
    			
                String cardNo = response.substring(0, response.indexOf("="));
                String validity = "";
                int track2_indexOf = response.indexOf("=");
                validity = response.substring(track2_indexOf+1, track2_indexOf+5);
                
                // For type 31 the swiped card must end in the same four digits as
                // debitCardNoForShow. On a mismatch only an error is posted, and the stored card
                // data are not replaced.
                if(currentBusinessType == 31){
                	//卡号最后4位
                	int len = cardNo.length();
                	// Only the last four digits are compared, so the masked debitCardNoForShow
                	// only needs its final four characters in the clear. For example, a swiped
                	// card ending in 3456 matches a stored "****3456".
                	String cardNoLast4 = cardNo.substring(len-4,len);
                	int len2 = AppContext.debitCardNoForShow.length();
                	String cardNo2Last4 = AppContext.debitCardNoForShow.substring(len2-4, len2);
                	
                	if(!cardNoLast4.equals(cardNo2Last4)){
                		UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                getString(R.string.plz_swipe_err));
                	}else{
                		AppContext.track2Data = response;
                		AppContext.validity = validity;
                		AppContext.debitCardNoField2 = cardNo;
	                	AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
	                    // An arg1 of 555 tells the handler to go on to the PIN prompt. Any other
	                    // value, such as -555 below, makes it call cancelOperate.
	                    UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, 555);
                	}
                }else{
                	// These three fields are filled before the mode check, so both branches below
                	// leave the track data, card number and validity stored.
                	AppContext.track2Data = response;
                	AppContext.debitCardNoField2 = cardNo;
                	AppContext.validity = validity;
                	int flags = getIntent().getFlags();
                	if(12345 == flags){
                		AppContext.creditCardNoField48 = cardNo;
						AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
						// The -555 marker closes the screen after the card is recorded. It does
						// not prompt for a PIN.
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, -555);
                	}else{
						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, 555);
                	}
				}
            }

            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_device_out));
                }
            }
        });
    }

    //读取的PinBlock
    private void readPinBlock() {
        // The progress dialog opened here is closed by the handler on STOP_ALL_ANIM or
        // DEV_INTERACT_ERR. The PIN request runs on its own thread.
        Tools.showDialog(this);
        new Thread() {
            public void run() {
                try {
                    AppContext.deviceDao.getPINBlock(new EventListener.PINListener() {
                        @Override
                        public void getPin(String pinBlock) {
                            AppContext.pinBlock = pinBlock;
                            LefuLogger.info("pinBlock received");
                            // Clearing the flag before posting PIN_SUCCESS ends the polling loop,
                            // so no further status changes are acted on once the PIN block is
                            // stored.
                            listenerIsAlive = false;
                            UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                        }
                        @Override
                        public void isTimeout(boolean isTimeOut) {
                            if (isTimeOut) {
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                        getString(R.string.error_device_out));
                            }
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":N24"));
                }
            }
        }.start();
    }
    /**
     * The result of the head reset is ignored. Only a timeout from that call is turned into an
     * error.
     */
    private void swipeFailed() {
        Tools.showToast(this,getString(R.string.swipe_failure));
        AppContext.deviceDao.resetMagHeadListener(new EventListener.MagHeadListener() {
            @Override
            public void resetMagHeadResult(boolean isSuccess) {
            }
            @Override
            public void isTimeout(boolean isTimeOut) {
                if (isTimeOut) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_device_out));
                }
            }
        });
    }

    /**
     * Created while the activity is being constructed on the main thread, so its messages run
     * there. This is what allows the background threads and device callbacks to reach the views
     * through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHG_PWD_ANIM:
                    changeToPWDAnim();
                    break;
                case SWIP_SUCCESS:
                    // 555 comes from a normal swipe that is going on to the PIN stage. Every other
                    // value, in practice -555 from the 12345 mode, closes the screen.
                    if (555 == msg.arg1) {
                        chgeEnterPIN();
                    } else {
                        cancelOperate("");
                    }
                    break;
                case PIN_SUCCESS:
                    LefuLogger.info("N38刷卡已经成功请指示！！！");
                    // Type 81 skips the batch and trace-number step. It marks kkpinbloctype as
                    // "1", hands the bean to UIPayerActivity, resets the reader and closes this
                    // screen.
                    if(currentBusinessType==81){
                    	AppContext.kkpinbloctype = "1";
                    	Intent intent = new Intent(N38SwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
         				startActivity(intent);
         				Tools.resetDevice(DevizeType.N38);
         				finish();
         				return;
                    }
                    // For every other type the chain is readBatchNoSysNo, then updateSysNoToPOS,
                    // then nextBusiness. Each step starts the next one from a device callback.
                    readBatchNoSysNo();
                    break;
                case STOP_ALL_ANIM:
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    // This also closes the dialog opened in readPinBlock, so the success and
                    // cancel paths both remove it.
                    Tools.closeDialog();
                    break;
                case DEV_INTERACT_ERR:
                    // msg.obj is used as the toast text, and a missing obj shows an empty toast.
                    // Codes such as ":N22" and ":N23" arrive this way.
                    cancelOperate((msg.obj==null)?"":(String) msg.obj);
                    Tools.closeDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The animation change is posted rather than called directly, so it runs on a later pass of
     * the handler. The masked card number goes to a slot that depends on the type. Type 51 uses
     * card_number, because card_number1 already holds the credit card. Type 61 uses ext_data,
     * because both card_number views hold amounts.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, CHG_PWD_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
			TextView creditCardTitle = (TextView) findViewById(R.id.card_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			
			TextView creditNumber = (TextView) findViewById(R.id.card_number);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
        }else if (currentBusinessType == 61) {
         	TextView creditCardTitle = (TextView) findViewById(R.id.ext_data_title);
 			creditCardTitle.setVisibility(View.VISIBLE);
 			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
 			
 			TextView creditNumber = (TextView) findViewById(R.id.ext_data);
 			creditNumber.setVisibility(View.VISIBLE);
 			creditNumber.setText(AppContext.debitCardNoForShow);
       }else{
			cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }
    /**
     * The terminal data are read as one string. The first six characters become batchNo and the
     * next six become systemTrackingNumber. For example, "000123000045" gives batch "000123" and
     * trace "000045". A null result posts ":N25", and a thrown exception posts ":N26".
     */
    private void readBatchNoSysNo() {
        new Thread() {
            public void run() {
                try {
                   AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
                       @Override
                       public void readData(int result, String batchNo) {
                           if (batchNo != null) {
                               AppContext.batchNo = batchNo.substring(0,6);
                               AppContext.systemTrackingNumber = batchNo.substring(6,12) ;
                               updateSysNoToPOS();
                           } else {
                               UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N25"));
                               return;
                           }
                       }
                       @Override
                       public void isTimeout(boolean isTimeOut) {
                           if (isTimeOut) {
                               UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_device_out));
                           }
                       }
                   });
                }
                catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N26"));
                }
            }
        }.start();
    }

    /**
     * Increments the trace number and writes the batch and trace back to the terminal. For
     * example, "000045" is parsed as 45, becomes 46, and is reformatted by
     * Tools.formatSystemTrackingNo. The new value is kept in AppContext before the write is
     * confirmed.
     */
    private void updateSysNoToPOS() {
        new Thread() {
            public void run() {
                try {
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
                    String newBathchNOAndId = AppContext.batchNo + AppContext.systemTrackingNumber;
		            AppContext.deviceDao.writeDataToTerminal(0, newBathchNOAndId, new EventListener.WriteDataListener(){
                        @Override
                        public void writeBytes(int len) {
                            // A length of -1 means the write failed. The ":N27" error closes the
                            // screen, and any other length moves on to the next screen.
                            if (len != -1) {
                                LefuLogger.info(" write system tracking number and batch number to pos successfully ! ");
                                nextBusiness();
                            }
                            else {
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N27"));
                                return;
                            }
                        }
                        @Override
                        public void isTimeout(boolean isTimeOut) {
                            if (isTimeOut) {
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_device_out));
                            }
                        }
                    });
                }
                catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N28"));
                }
            }
        }.start();
    }

    /**
     * Resets the reader and ends polling before opening the screen for this type. A type with no
     * branch here simply finishes. STOP_ALL_ANIM stops the animations and closes the PIN dialog.
     */
    private void nextBusiness() {
        Tools.resetDevice(DevizeType.N38);
        listenerIsAlive = false;
        if (currentBusinessType == 21) {
            startActivity(new Intent(this, N38Trading.class));
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(this, N38UndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(this, N38BalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(this, N38CCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(this, N38MRTrading.class));
        }
        else if (currentBusinessType == 71) {
            startActivity(new Intent(this, N38KcTrading.class));
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * The shared exit for errors, the back button, the back key and the 12345 mode. It stops
     * polling, optionally shows the message, resets the reader, and may open a return screen
     * before finishing.
     */
    private void cancelOperate(String message) {
        listenerIsAlive = false;
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        int flags = getIntent().getFlags();
    	// In the 12345 mode no toast is shown. The same check below skips the return screen, so
    	// that mode just finishes.
    	if (12345 != flags){
			Tools.showToast(this, message);
    	}
        boolean resetDevice = Tools.resetDevice(DevizeType.N38);
        LefuLogger.info("N38SwipAndPIN device reset:" + resetDevice);
        if (12345 != flags) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(this, OrderScreen.class));
            } else if (currentBusinessType == 21) {
                // A VIP flag of "S" or "Y" sends a type-21 cancel to the VIP consume screen,
                // together with the VIP content. Any other flag, including null, goes to the plain
                // consume screen.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 41) {

            } else if (currentBusinessType == 51) {

            } else if (currentBusinessType == 61) {

            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate(getString(R.string.user_cancle));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed and do nothing. The back key cancels through cancelOperate,
        // the same way as the header back button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate(getString(R.string.user_cancle));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference and clears the flags, which ends the polling loop and resets
        // both read guards. It also clears offlineConsume, which startDevListener set.
        handler = null;
        listenerIsAlive = false;
        isReadingTrack = false;
        isReadingPIN = false;
        AppContext.offlineConsume = false;
        super.onDestroy();
    }
}
