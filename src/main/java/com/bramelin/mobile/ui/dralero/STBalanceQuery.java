/*
 * Runs a card balance query as a screen. startBusiness checks the network and the card reader
 * link, starts a 60-second countdown and, on a worker thread, builds an ISO 8583 balance request
 * from card data held in AppContext, sends it and decodes the reply. The worker reports each
 * outcome to the UI thread as a what code on handler, and the handler, guarded by the sending
 * flag, turns only the first outcome into the success or failure screen. For IC cards both paths
 * then tell the reader to end its PBOC flow, while generateMacWithPos asks the reader for a MAC
 * and polls until its callback answers.
 */
package com.bramelin.mobile.ui.dralero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessBSImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class STBalanceQuery extends Activity implements InteractWithPos,
    OnClickListener {

  /**
   * Message what codes posted to handler; TRADE_AFTER_FAILED is the only one still handled after
   * sending has been cleared.
   */
  private static final int TRADE_FAILED = -1;
  private static final int TRADE_SUCCESS = 0;
  private static final int TIME_OUT = -2;
  private static final int MAC_ERROR_PHONE = -6;
  private static final int MAC_ERROR_MSG8583 = -7;
  private static final int TRADE_AFTER_FAILED = -101;

  /**
   * Written by the worker thread just before TRADE_SUCCESS is posted, then read on the UI thread
   * by tradeSuccessStatus.
   */
  private String cardBalance;
  private TextView countDown;// 倒数读秒
  private Button resultBack;// 结果界面返回按钮
  private TextView transactionResult;// 交易结果
  private RelativeLayout balancingLayout;// 正在查询余额布局
  private RelativeLayout balanceResultLayout;// 查询余额结果界面
  private MyCountDown mc; // 一分钟倒数
  private String responseCode;// 余额查询返回码
  /**
   * Volatile because the reader callback writes these while the polling loop in generateMacWithPos
   * reads them on another thread.
   */
  private volatile String oldMac = null;
  private volatile boolean macFailed = false;
  private String mac = null;
  /**
   * True while a result is awaited; cleared by the first handled message, by the countdown
   * finishing, or by a failed start check, and it also blocks the back key.
   */
  private boolean sending = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.balance_query);
    // Views must be bound before the countdown starts, because onTick writes into countDown.
    setupView();
    startBusiness();
  }

  private void setupView() {
    balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
    balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
    countDown = (TextView) findViewById(R.id.second_change);
    transactionResult = (TextView) findViewById(R.id.transaction_result);
    resultBack = (Button) findViewById(R.id.result_back);
    resultBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void startBusiness() {
    if (Tools.isNetAvail(this)) {
      if (Tools.checkBtLink(DevizeType.C821)) {
        // 60,000 ms in total, ticking every 1,000 ms; if it runs out, onFinish fails the query.
        mc = new MyCountDown(60 * 1000, 1000);
        mc.start();
        sending = true;
        // The network call stays off the UI thread; results come back only through handler, and
        // anything thrown past requestTrxPurchase becomes a failure tagged ":E27".
        new Thread() {
          @Override
          public void run() {
            try {
              requestTrxPurchase();
            } catch (Exception e) {
              UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
            }
          }
        }.start();
      } else {
        // These paths call tradeFailedStatus rather than tradeFailedProcess because mc has not
        // been created yet and tradeFailedProcess cancels it.
        sending = false;
        tradeFailedStatus(getString(R.string.device_out));
      }
    } else {
      sending = false;
      tradeFailedStatus(getString(R.string.network_not_connected));
    }
  }

  /**
   * 余额查询请求8583报文，发送请求服务器获取服务器返回的8583报文
   */
  public void requestTrxPurchase() {
    // Magnetic cards get only entry mode and PIN fields, IC cards also get PAN, expiry, sequence
    // number and IC data, and any other cardType gets only the common fields below; a PIN block of
    // all F's is treated as no PIN entered.
    UnionPayBean unionPayBean = new UnionPayBean();
    if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
      if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
        // 域22：不支持PIN，pin为FFFFFFFFFFFFFFFF
        unionPayBean.setPosEntryModeCode("022");
      } else {
        // 域22：支持PIN
        unionPayBean.setPosEntryModeCode("021");
        // 域52：个人识别数据，密文pin
        unionPayBean.setPin(AppContext.pinBlock);
        // 域53：安全控制信息
        unionPayBean.setSecurityControlInfo("2000000000000000");
      }
    } else if ("IC_CARD".equals(AppContext.cardType)) {
      if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
        // 域22：不支持PIN
        unionPayBean.setPosEntryModeCode("052");
      } else {
        // 域22：支持PIN
        unionPayBean.setPosEntryModeCode("051");
        // 域26：终端可接受的PIN最大字符个数
        unionPayBean.setPosPinCaptureCode("12");
        // 域52：个人识别数据，密文pin
        unionPayBean.setPin(AppContext.pinBlock);
        // 域53：安全控制信息
        unionPayBean.setSecurityControlInfo("2000000000000000");
      }
      // 域2：主账号,卡号
      unionPayBean.setPan(AppContext.debitCardNoField2);
      // 卡片的有效期
      unionPayBean.setDateExpiration(AppContext.validity);
      // 域23：卡片序列号
      unionPayBean.setCardSequenceNumber(AppContext.panSerial);
      // 域55：IC卡数据
      unionPayBean.setICSystemRelated(AppContext.field55);
      // 网络管理信息码，000
      unionPayBean.setNetMngInfoCode("000");
      // 终端能力
      unionPayBean.setTerminalAbility("5");
      // 卡片状态代码，0正常卡
      unionPayBean.setCardConditionCode("0");
    }
    // 域3：交易处理码
    unionPayBean.setProcessCode("310000");
    // 域11：系统跟踪流水号
    unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
    // 域25：服务点条件码
    unionPayBean.setPosConditionCode("00");
    // 域35：第二磁道信息
    unionPayBean.setTrack2(AppContext.track2Data);
    // 域41：受卡方终端标识码
    unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
    // 域42：受卡方标识码
    unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
    // 域49：交易货币代码
    unionPayBean.setCurrencyCode("156");
    // 消息类型
    unionPayBean.setMsgTypeCode("01");
    // 批次号
    unionPayBean.setBatchNo(AppContext.batchNo);

    // 设置操作员号
    unionPayBean.setOperator("01 ");

    // TransType.BALANCE goes with the bean so the encoder knows which transaction it is packing.
    ExtendPayBean extendPayBean = new ExtendPayBean();
    extendPayBean.setUnionPayBean(unionPayBean);
    extendPayBean.setTransType(TransType.BALANCE);

    try {
      // 发送前8583封装
      byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
      // The encoded message travels with the device ID, login key, MAC key and operator code.
      RequestTransBean requestTransBean = new RequestTransBean();
      requestTransBean.field5 = AppContext.getDevUniqueID();
      requestTransBean.loginKey = AppContext.getLoginKey();
      requestTransBean.macKey = AppContext.getMacKey();
      requestTransBean.operatorCode = AppContext.getOperatorCode();
      requestTransBean.setData(data8583);
      BusinessBSImpl businessBSImpl = new BusinessBSImpl();
      // Blocks until the server answers; timeouts and MAC failures arrive as the exceptions caught
      // below.
      ResponseTransBean responseTransBean = businessBSImpl.send(requestTransBean);
      // 00-交易成功，01、02-mac校验错，10-交易超时
      if ("00".equals(responseTransBean.responseCode)) {
        // This activity is passed to the encoder and decoder as the InteractWithPos they work
        // with.
        UnionPayBean resBean = PosMessageDecoder.decoding(
            responseTransBean.msg8583, this);
        // 00-交易成功，其余为失败
        responseCode = resBean.getResponseCode();
        if ("00".equals(responseCode)) {
          cardBalance = formatBalance(resBean.getAdditionalAmount());
          UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
        } else {
          String errorMsg = AppContext.msgCodeMap.getByCode(
              responseCode, CodeType.BALANCE);
          UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
        }
      } else if ("01".equals(responseTransBean.responseCode)
          || "02".equals(responseTransBean.responseCode)) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
            getString(R.string.error_phone_mac));
      } else if ("10".equals(responseTransBean.responseCode)) {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
            getString(R.string.error_trade_time_out));
      } else {
        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
            getString(R.string.error_other_code));
      }
    } catch (TimeOutException e) {
      LefuLogger.error("Trading failed-2", e);
      UIHelper.sendMsgToHandler(handler, TIME_OUT);
    } catch (MacCheckException e) {
      LefuLogger.error("Trading failed-2", e);
      // errorType 1 maps to MAC_ERROR_PHONE; any other value maps to MAC_ERROR_MSG8583.
      if (1 == e.errorType) {
        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
      } else {
        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
      }
    } catch (Exception e) {
      LefuLogger.error("Trading failed-2", e);
      UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
          getString(R.string.error_other_code));
    }
  }

  /**
   * Runs on the UI thread from handler, after sending has already been cleared there.
   */
  private void tradeSuccessProcess() {
    sending = false;
    // 取消倒数读秒
    mc.cancel();
    // IC卡需通知设备结束PBOC流程
    if ("IC_CARD".equals(AppContext.cardType)) {
      processIcCard(true);
    }
    tradeSuccessStatus();
  }

  /**
   * endPBOC runs on its own thread. On success the callback shows one reader message or the other
   * according to success, and onError always shows the failure message. If endPBOC throws,
   * TRADE_AFTER_FAILED is posted; it passes the handler guard even though sending is false, so the
   * failure screen replaces an already shown success screen.
   */
  private void processIcCard(final boolean success) {
    new Thread() {
      @Override
      public void run() {
        try {
          LefuLogger.info("balance query, responseCode:" + responseCode);
          AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
              Tools.c821Show(getString(R.string.pos_show_warning_04),
                  getString(R.string.pos_show_warning_05), 3);
            }

            @Override
            public void onEndPBOCSuc() {
              if (success) {
                Tools.c821Show(getString(R.string.pos_show_warning_03),
                    getString(R.string.pos_show_warning_05), 3);
              } else {
                Tools.c821Show(getString(R.string.pos_show_warning_04),
                    getString(R.string.pos_show_warning_05), 3);
              }
            }
          });
        } catch (Exception e) {
          Tools.c821Show(getString(R.string.pos_show_warning_04),
              getString(R.string.pos_show_warning_05), 3);
          UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
              getString(R.string.error_call_dev, ":F60"));
          LefuLogger.error("onlineDataProcess error:", e);
        }
      }
    }.start();
  }

  /**
   * 成功查询余额
   */
  private void tradeSuccessStatus() {
    // 跳转至余额查询成功界面
    setContentView(R.layout.balance_query_result);
    // The whole layout is replaced, so the views bound in setupView are no longer on screen and
    // each field here is looked up fresh.
    TextView txt = (TextView) findViewById(R.id.main_head_title);
    txt.setText(getString(R.string.yecx_result_title));
    // 显示最终余额
    txt = (TextView) findViewById(R.id.balance);
    txt.setText(cardBalance);
    // The time shown is the phone's clock at display time, not a value taken from the reply.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date d = new Date();
    String str = sdf.format(d);// 当前系统时间
    txt = (TextView) findViewById(R.id.balance_time);
    txt.setText(str);
    txt = (TextView) findViewById(R.id.balance_cardno);
    txt.setText(AppContext.debitCardNoForShow);
    // 设置两个返回按钮的点击事件
    findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
    findViewById(R.id.main_head_back).setOnClickListener(this);
    findViewById(R.id.balance_return).setOnClickListener(this);
  }

  /**
   * 余额格式化，取末12位（单位分）转换为元
   */
  private String formatBalance(String balance) {
    // Takes the last 12 characters as an amount in fen, so the input needs at least 12 characters.
    // For example "D000000012345" gives "000000012345", 12345 / 100 = 123.45, and the 'D' just
    // before it makes the result "￥-123.45".
    String balance1 = balance.substring(balance.length() - 12,
        balance.length());
    LefuLogger.info("balance1=" + balance1);
    String cardBalance = String.format("%.2f",
        Double.parseDouble(balance1) / 100);
    // The sign check only runs when there is a 13th character counting from the end.
    if (balance.length() > 12 && balance.charAt(balance.length() - 13) == 'D') {
      cardBalance = "-" + cardBalance;
    }
    return "￥" + cardBalance;
  }

  /**
   * Shared by every failure path after the countdown has started; processIcCard(false) makes the
   * reader show its failure message.
   */
  private void tradeFailedProcess(String reason) {
    sending = false;
    // 取消倒数读秒
    mc.cancel();
    // IC卡需通知设备结束PBOC流程
    if ("IC_CARD".equals(AppContext.cardType)) {
      processIcCard(false);
    }
    tradeFailedStatus(reason);
  }

  /**
   * 余额查询失败
   */
  private void tradeFailedStatus(String reason) {
    // Re-inflates the query layout and rebinds the views, since the screen may have been replaced;
    // then it hides the progress part and shows the result part.
    setContentView(R.layout.balance_query);
    setupView();
    balancingLayout.setVisibility(View.INVISIBLE);
    balanceResultLayout.setVisibility(View.VISIBLE);
    // 显示交易失败原因
    String failedText = getResources().getString(R.string.balance_failed,
        reason);
    transactionResult.setText(failedText);
    transactionResult.setTextColor(getResources().getColor(
        R.color.black));
  }

  @Override
  public String generateMacWithPos(String macXORSource) {
    // Every result field is reset before calMac so the loop below waits only for this call's
    // answer.
    macFailed = false;
    // The MAC input arrives as a hex string; the reader returns the MAC as ASCII bytes, which are
    // kept as a String.
    byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
    oldMac = null;
    mac = null;
    AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
      @Override
      public void onCalMACSuc(byte[] mac) {
        try {
          oldMac = new String(mac, "US-ASCII");
        } catch (UnsupportedEncodingException e) {

        }
        LefuLogger.info("get mac:" + oldMac);
      }

      @Override
      public void onError(int errId, String errMsg) {
        macFailed = true;
        LefuLogger.info("计算mac失败:" + errId + "," + errMsg);
      }
    });

    // 等待设备回调返回新的mac，最多约100次轮询
    int i = 0;
    // Polls every 200 ms for up to 101 rounds, about 20 seconds, because calMac answers through a
    // callback. It stops only when the callback has stored a value. Both fields are cleared before
    // calMac, so a stale value is not reused. If none arrives, null is returned.
    while (i <= 100) {
      try {
        Thread.sleep(200);
        // A reported failure leaves the loop by throwing IllegalStateException out of
        // generateMacWithPos, since only InterruptedException is caught here.
        if (macFailed) {
          throw new IllegalStateException("MAC calculation failed");
        }
        LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
        // Clearing both fields before calMac keeps a value left over from an earlier call from
        // being taken as the new result.
        if (oldMac != null) {
          mac = oldMac;
          break;
        }
        ++i;
      } catch (InterruptedException e1) {

      }
    }
    // Null when neither success nor failure was reported within the polling rounds.
    LefuLogger.info("generate mac: " + mac);
    return mac;
  }

  @Override
  public void onClick(View v) {
    // Both return controls on the result screen simply close the activity.
    switch (v.getId()) {
      case R.id.main_head_back:
        finish();
        break;
      case R.id.balance_return:
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * 读秒
   */
  class MyCountDown extends CountDownTimer {
    public MyCountDown(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
      // 读秒为0后做倒数完成后的事情
      countDown.setText("0");
      // The timer has already stopped at this point. tradeFailedProcess clears sending, so a
      // server reply arriving later is dropped by the handler guard.
      if (mc != null) {
        mc.cancel();
      }
      tradeFailedProcess(getString(R.string.error_operator_timeout,
          getString(R.string.error_net)));
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Whole seconds left, rounded down: 59,400 ms shows "59".
      long leftTime = millisUntilFinished / 1000;
      countDown.setText(leftTime + "");
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only the first outcome is acted on, so a reply that arrives after a timeout or an earlier
      // failure is ignored; TRADE_AFTER_FAILED is exempt because it is always posted after sending
      // is cleared.
      if (!sending && msg.what != TRADE_AFTER_FAILED) {
        return;
      }
      sending = false;
      switch (msg.what) {
        case TRADE_SUCCESS:
          // 成功查询余额
          tradeSuccessProcess();
          break;
        case TRADE_FAILED:
          // 余额查询失败
          tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
          break;
        case TRADE_AFTER_FAILED:
          // 设备结束PBOC流程失败
          tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
          break;
        case TIME_OUT:
          // 服务器超时
          tradeFailedProcess(getString(R.string.balance_out));
          break;
        case MAC_ERROR_PHONE:
          // 手机端mac校验不通过
          tradeFailedProcess(getString(R.string.error_trade,
              getString(R.string.error_phone_mac)));
          break;
        case MAC_ERROR_MSG8583:
          // msg8583验证不通过
          tradeFailedProcess(getString(R.string.error_trade,
              getString(R.string.error_msg_8583_mac)));
          break;
      }
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the event, so volume keys do nothing and the back key is handled
    // here.
    boolean keydown = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
        // 屏蔽音量事件
        break;
      case KeyEvent.KEYCODE_BACK:
        // While a query is in flight, back only shows a toast and the screen stays open.
        if (sending) {
          Tools.showToast(this, getString(R.string.trading));
          break;
        }
        finish();
        break;
      default:
        keydown = super.onKeyDown(keyCode, event);
        break;
    }
    return keydown;
  }

  @Override
  protected void onDestroy() {
    // Cancelling mc stops onFinish from running tradeFailedProcess after the activity is gone.
    handler = null;
    if (mc != null) {
      mc.cancel();
    }
    super.onDestroy();
  }
}
