/*
 * Drives a card reader linked over Bluetooth from a test screen. It loads IC card public keys or
 * IC card parameters fetched from a payment host, reads the device's info, checks the link and
 * pushes a firmware file. Each load runs as a chain: startPublicKeyTrans reads the batch number
 * from the reader, icPKorParamsQuery asks the host for the index list, downloadICPKorParams
 * fetches one entry at a time, processICPK or processICParam writes it to the reader, and
 * finishDnlodICPKorParam reports completion. Host requests run on worker threads and reader calls
 * answer through listeners, and each step posts a message code to handler, which starts the next
 * step or shows the result. currBusiness picks the key or parameter flow for the whole chain and
 * the index fields carry progress between steps, so resetData must run before a chain starts.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestLandi extends Activity implements View.OnClickListener{

    /**
     * Message codes posted to handler. The 1xx codes step the key and parameter chains, with 199
     * asking for another query page. The 2xx codes and 300 belong to the firmware update and
     * device info, and none of those end a chain.
     */
    private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
    private static final int IC_PK_PARAM_QUERY_FAILED = 101;
    private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

    private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
    private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
    private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
    private static final int IC_PK_PARAM_FINISH_FAILED = 121;

    private static final int READ_DEVICE_RESULT = 300;
    private static final int KERNAL_UPDATE_ING = 200;
    private static final int KERNAL_UPDATE_SUCCESS = 201;
    private static final int KERNAL_UPDATE_FAILED = 202;

    /**
     * Negative codes report failures shared by the three host steps: a TimeOutException, or a
     * MacCheckException split by its errorType, where 1 gives MAC_ERROR_PHONE and any other value
     * gives MAC_ERROR_MSG8583. Any of them ends a running chain in handler.
     */
    private static final int TIME_OUT = -1;
    private static final int MAC_ERROR_PHONE = -2;
    private static final int MAC_ERROR_MSG8583 = -3;

    private int currBusiness = 0;// 0:pk,1:icparam
    /**
     * True from a start button press until the chain reports a final result.
     */
    private boolean isChainRunning = false;

    private TextView resultShow;
    /**
     * Blocks the back key in onKeyDown while a firmware update runs. It is set when the update is
     * confirmed and again by each progress message.
     */
    private boolean isKeyAction = false;

    private ProgressBar progressBar;
    private TextView prgsText;

    /**
     * Only binds views and listeners, and opens the search screen when no reader is linked;
     * nothing is sent to the reader until a button is pressed.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);
		TextView headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText("KEY TEST");

		// 声明控件
        resultShow = (TextView) findViewById(R.id.result_show_01);
        // Lets the result text scroll when the device info runs longer than the view.
        resultShow.setMovementMethod(ScrollingMovementMethod
                .getInstance());
        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");

		//启动时，去检查玩蓝牙连接没
		if (!MeTools.checkBtLink(MeDevizeType.M35)) {
			// The search screen opens on top of this one, which stays underneath and shows again
			// when that screen closes.
			Intent btintent = new Intent(KeyTestLandi.this, BtSearchLandi.class);
			startActivity(btintent);
		}

		// 事件监听
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);

		findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}

    // IC卡公钥
    private String[] indexICPK = new String[3];
    /**
     * icPK[n] holds the key data downloaded for the index entry indexICPK[n]. The two arrays are
     * grown together in processICPKindex and replaced together in resetData, so their lengths
     * match.
     */
    private String[] icPK = new String[3];
    /**
     * Shared between the download thread, which reads it to choose the request and to store the
     * reply, and the reader callbacks that write the key.
     */
    private int currPKindex = 0;
    // IC卡参数
    private TreeSet<String> indexICParams = new TreeSet<String>();
    /**
     * Holds only the one parameter entry being written, unlike the key flow's array.
     */
    private String icParam;
    /**
     * Used only as a flag: 0 makes processICParam clear the reader's AIDs first, and it becomes 1
     * once that clear succeeds.
     */
    private int currParamIndex = 0;


    /**
     * Created on the main thread while the activity is built, so its messages run on the main
     * looper. Worker threads and reader callbacks post here through UIHelper.sendMsgToHandler, and
     * the view updates for their results happen in handleMessage.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared for every message, including the final firmware result, which lets back work
            // again once the update ends; the progress case below sets it again.
            isKeyAction = false;
            // Only the chain's final results end it; the success steps in between keep it running.
            if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
                    && msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
                    && msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
                    && msg.what != READ_DEVICE_RESULT) {
                isChainRunning = false;
            }

            switch (msg.what) {
                // Comes from icPKorParamsQuery once indexICPK or indexICParams has been filled.
                // The download then starts from slot 0 or from the smallest set entry.
                case IC_PK_PARAM_QUERY_SUCCESS:
                    downloadICPKorParams();
                    break;
                case IC_PK_PARAM_QUERY_FAILED:
                    MeTools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
                    break;
                case IC_PK_PARAM_QUERY_CONTINUE:
                    icPKorParamsQuery();
                    break;
                // currBusiness decides which writer runs. The button press fixed it, so every step
                // of one chain takes the same branch.
                case IC_PK_PARAM_DNLOD_SUCCESS:
                    if (currBusiness == 0) {
                        processICPK();
                    } else {
                        processICParam();
                    }
                    break;
                // A failed download or reader write resets progress, so the next press starts from
                // the first slot and clears the reader again.
                case IC_PK_PARAM_DNLOD_FAILED:
                    MeTools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
                    resetData();
                    break;
                // resetData runs before the toast but leaves currBusiness as it is, so the message
                // still names the flow that just finished.
                case IC_PK_PARAM_FINISH_SUCCESS:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
                    } else {
                        MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
                    }
                    break;
                case IC_PK_PARAM_FINISH_FAILED:
                    resetData();
                    if (currBusiness == 0) {
                        MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
                    } else {
                        MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
                    }
                    break;
                // The timeout and MAC cases do not call resetData. The next start press still
                // begins clean because onClick calls it first.
                case TIME_OUT:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_net));
                    break;
                case MAC_ERROR_PHONE:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
                    break;
                case MAC_ERROR_MSG8583:
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
                    break;
                // The device info and its error text both arrive here and replace the shown
                // result.
                case READ_DEVICE_RESULT:
                    resultShow.setText((String) msg.obj);
                    break;
                case KERNAL_UPDATE_ING:
                    isKeyAction = true;
                    progressBar.setProgress(msg.arg1);
                    progressBar.setMax(msg.arg2);
                    // Percent is integer math on the reported counts. For example, arg1 3072 and
                    // arg2 12288 give 3072 * 100 / 12288 = 25, shown as "25 %".
                    int prgs = (msg.arg1 * 100) / msg.arg2;
                    prgsText.setText(prgs + " %");
                    break;
                case KERNAL_UPDATE_SUCCESS:
                    prgsText.setText("100%");
                    resultShow.setText("kernal update success");
                    resultShow.invalidate();
                    break;
                case KERNAL_UPDATE_FAILED:
                    resultShow.setText("kernal update failed, code:" + (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs when a button starts a run and when a download fails or the finish step ends. It puts
     * both flows back to their starting state, with three empty key slots and the clearing branch
     * armed again.
     */
    private void resetData(){
        currPKindex = 0;
        indexICPK = new String[3];
        icPK = new String[3];
        indexICParams.clear();
        icParam = "";
        currParamIndex = 0;
    }

    /**
     * Writes the key downloaded for slot currPKindex to the reader. The hex string is turned into
     * bytes before the clear call, so the clear callback can pass the same data on to addPKey.
     */
    private void processICPK() {
        MeA.i("write pk:" + icPK[currPKindex]);
        final byte[] data = MeTools.toByteArray(icPK[currPKindex]);

        // Only the first key clears the reader's public key store. Later keys are
        // added on top of it, so currPKindex must be 0 exactly when a new run begins.
        if (currPKindex == 0) {//第一个的时候清除
            // The add happens only inside the clear callback, so the first key is never written
            // before the store is cleared. A clear error ends the chain with E17 in the message.
            AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
                @Override
                public void onError(int code, String arg) {
                    MeA.e("清除公钥失败:errCode" + code + ",msg:" + arg);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E17"));
                }

                @Override
                public void onClearPubKeysSucc() {
                    MeA.i("清除公钥成功");
                    addPKey(data);
                }
            });
        } else {
        	addPKey(data);
		}

    }

    /**
     * Adds one key to the reader. A reader error ends the chain with E19 and the reader's code
     * appended, and success moves on to the next slot.
     */
    private void addPKey(byte[] data){
        AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
            @Override
            public void onError(int code, String arg) {
                MeA.e("添加公钥失败:errCode" + code + ",msg:" + arg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E19#")+code);
            }

            @Override
            public void onAddPubKeySucc() {
                MeA.i("添加公钥成功");
                // This is the only place the key index moves forward. Each filled slot of indexICPK
                // takes one download round trip, and passing the last sends the finish message instead.
                currPKindex = currPKindex + 1;
                // Example: a query that found two keys leaves indexICPK as [a, b, null]. After the
                // first add the index is 1 and slot 1 is set, so b is downloaded. After the second
                // add the index is 2 and slot 2 is null, so the finish step runs. The length check
                // ends runs whose grown array has no null tail.
                if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
                    downloadICPKorParams();
                } else {
                    finishDnlodICPKorParam();
                }
            }
        });
    }

    /**
     * Writes the current parameter entry. As in the key flow, only the first entry of a run clears
     * the reader's AID list, and later entries go straight to addParam.
     */
    private void processICParam() {
        MeA.i("write param:" + icParam);
        final byte[] data = MeTools.toByteArray(icParam);

        if (currParamIndex == 0) {//第一个的时候清除
            AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
                @Override
                public void onError(int code, String arg) {
                    MeA.e("清除aids失败:errCode" + code + ",msg:" + arg);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E18#")+code);

                }

                @Override
                public void onClearAidsSucc() {
                    MeA.i("清除aids成功");
                    addParam(data);
                    // Set in the same callback right after addParam is called, so the later
                    // entries of this run skip the clear.
                    currParamIndex = 1;
                }
            });
        }else{
        	addParam(data);
		}

    }

    /**
     * Adds one AID entry. downloadICPKorParams removes each entry from indexICParams as it
     * requests it, so an empty set here means the entry just written was the last.
     */
    private void addParam(byte[] data){
        AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
            @Override
            public void onError(int code, String arg) {
                MeA.e("添加AID失败:errCode" + code + ",msg:" + arg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + code);
            }

            @Override
            public void onAddAidSucc() {
                MeA.i("添加AID成功");
                if(!indexICParams.isEmpty()) {
                    downloadICPKorParams();
                }else{
                    finishDnlodICPKorParam();
                }
            }
        });
    }

    /**
     * Reports the end of the run to the host, on a new thread because the send blocks. The request
     * carries the same terminal, store and batch fields as the query and the download, with 371
     * for keys and 381 for parameters. The handler resets progress on either finish result.
     */
    private void finishDnlodICPKorParam() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();
                extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);

                unionPayBean
                        .setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端号
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户号
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);

                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("371");
                } else {
                    unionPayBean.setNetMngInfoCode("381");
                }

                extendPayBean.setUnionPayBean(unionPayBean);
                byte[] sendData;
                try {
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);
                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
                    MeA.i("debug-31 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);

                    // Results are checked on two levels. The transport responseCode comes first,
                    // and only on 00 is msg8583 decoded and its own responseCode, shown as f39,
                    // checked. A transport 01 or 02 is shown as the phone MAC error, and any other
                    // code as the generic error.
                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
                        } else {
                            MeA.i("debug-32 keyTest,field39:"+ resUnionPayBean.responseCode );
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
                        }
                    } else if ("01".equals(responseTransBean.responseCode) ||
                    		"02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					}else {
                    	MeA.e("debug-34 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                    }
                } catch (TimeOutException e) {
                	MeA.e("debug-35 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                	MeA.e("debug-36 keyTest",e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                	MeA.e("debug-37 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * Downloads one entry on a new thread. For keys it requests indexICPK[currPKindex] with 370
     * and stores the reply in icPK at the same index. For parameters it requests an entry from
     * indexICParams with 380 and stores the reply in icParam.
     */
    private void downloadICPKorParams() {
        new Thread() {
            @Override
            public void run() {

                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();
                extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);

                unionPayBean
                        .setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端号
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户号
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);
                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("370");
                    MeA.i("currPKindex:" + indexICPK[currPKindex]);
                    unionPayBean.setSwitchingData(indexICPK[currPKindex]);
                } else {
                    unionPayBean.setNetMngInfoCode("380");
                    // Takes the smallest remaining entry and removes it before the request is
                    // sent, so an entry whose download fails is not tried again. An empty set is
                    // reported as DNLOD_FAILED.
                    if (indexICParams.isEmpty()) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no param.");
                        return;
                    }
                    String currParamdIndex = indexICParams.first();
                    MeA.i("currParamdIndex:" + currParamdIndex);
                    unionPayBean.setSwitchingData(currParamdIndex);
                    indexICParams.remove(currParamdIndex);
                }
                extendPayBean.setUnionPayBean(unionPayBean);

                byte[] sendData;
                try {
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);

                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);

                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
                                responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                        	String keyinfo = resUnionPayBean.getSwitchingData();
                        	if(keyinfo!=null){
                        		if (currBusiness == 0) {
                        			if(keyinfo.startsWith("31")){// 31
                        				// substring(2) drops the two-character prefix, so "31ABCD"
                        				// stores "ABCD". The startsWith check above ensures the
                        				// string has at least two characters.
                        				icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                        			} else {
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                        			}
                        		} else{
                        			if(keyinfo.startsWith("31") ){
                        				icParam = keyinfo.substring(2, keyinfo.length());
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
                        			} else {
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
                        			}
                        		}
                        	} else {
                        		// A reply that succeeds on both levels but carries no switching
                        		// data counts as a failed download in both flows.
                        		UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
                        	}
                        } else {
                            MeA.i("debug-12 keyTest,field39:"+ resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
                        }
                    } else if ("01".equals(responseTransBean.responseCode) ||
                    		"02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
					} else {
                    	MeA.e("debug-14 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));

                    }
                } catch (TimeOutException e) {
                	MeA.e("debug-15 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                	MeA.e("debug-16 keyTest",e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                	MeA.e("debug-17 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    /**
     * First step of both chains. It reads user data slot 0 from the reader and keeps the first six
     * characters as the batch number used by every later request, then starts the query. A reader
     * error posts QUERY_FAILED with E20 and the reader's code.
     */
    private void startPublicKeyTrans() {
        AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onError(int code, String arg) {
                MeA.i("流水批次获取失败：code:" + code + "msg" + arg);
                UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E20#")+code);
            }
            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                // A returned string shorter than six characters makes substring throw
                // StringIndexOutOfBoundsException here.
                AppContext.batchNo = batchNoSystemNo.substring(0, 6);
                // The query starts from a new thread, and icPKorParamsQuery starts yet another
                // thread for its host request.
                new Thread() {
                    @Override
                    public void run() {
                        icPKorParamsQuery();
                    }
                }.start();
            }
        }, 6000);
    }

    /**
     * Asks the host which entries exist, with 372 for keys or 382 for parameters and the same
     * fixed switching data in both. Keys accept only a reply starting with 31 and fill indexICPK.
     * Parameters accept 31 or 33 as the last page and 32 as a page with more to follow.
     */
    private void icPKorParamsQuery() {
        new Thread() {
            @Override
            public void run() {
                ExtendPayBean extendPayBean = new ExtendPayBean();
                UnionPayBean unionPayBean = new UnionPayBean();
                extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);

                unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端号
                unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户号
                unionPayBean.setMsgTypeCode("00");
                unionPayBean.setBatchNo(AppContext.batchNo);

                if (currBusiness == 0) {
                    unionPayBean.setNetMngInfoCode("372");
                } else {
                    unionPayBean.setNetMngInfoCode("382");
                }
                unionPayBean.setSwitchingData("313030");
                extendPayBean.setUnionPayBean(unionPayBean);
                byte[] sendData;
                try {
                    sendData = PosMessageEncoder.encoding(extendPayBean, null);

                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.loginKey = AppContext.getLoginKey();
                    requestTransBean.macKey = AppContext.getMacKey();
                    requestTransBean.operatorCode = AppContext.getOperatorCode();
                    requestTransBean.setData(sendData);
                    BusinessTransImpl businessTransImpl = new BusinessTransImpl();
                    ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
                    MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);

                    if ("00".equals(responseTransBean.responseCode)) {
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
                        if ("00".equals(resUnionPayBean.responseCode)) {
                        	String keyinfo = resUnionPayBean.getSwitchingData();
                        	if(keyinfo!=null){
                        		if (currBusiness == 0) {
                        			if(keyinfo.startsWith("31")){// 31
                        				processICPKindex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);

                        			} else {
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
                        			}
                        		} else{
                        			// Parameter pages add up: indexICParams is not cleared between
                        			// pages, so the entries of every 32 page and of the last page
                        			// are merged, and repeats fold together in the TreeSet.
                        			if(keyinfo.startsWith("31") || keyinfo.startsWith("33")){
                        				processICParamIndex(keyinfo);
                                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
                        			}else if(keyinfo.startsWith("32")){// 32: 还有后续，继续查询
                        				// The handler answers CONTINUE by calling
                        				// icPKorParamsQuery again with the same request, so paging
                        				// goes on until the host stops answering with 32.
                        				processICParamIndex(keyinfo);
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
                        			} else {
                        				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
                        			}
                        		}
                        	}else{
                        		UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
                        	}
                        } else {
                            MeA.i("debug-2 keyTest,field39:"+ resUnionPayBean.responseCode);
                            UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + resUnionPayBean.responseCode );
                        }
                    } else if ("01".equals(responseTransBean.responseCode) ||
                    		"02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
					} else {
                        MeA.e("debug-4 keyTest");
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));

                    }
                } catch (TimeOutException e) {
                	MeA.e("debug-5 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, TIME_OUT);
                } catch (MacCheckException e) {
                	MeA.e("debug-6 keyTest",e);
                    if (1 == e.errorType) {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
                    } else {
                        UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
                    }

                } catch (Exception e) {
                	MeA.e("debug-7 keyTest",e);
                    UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
                }
            }
        }.start();
    }

    // 从TLV列表中取出每组9F06(AID)和9F22(公钥索引)，拼成下载用的索引
    private void processICPKindex(String keyinfo) {
        // The reply after its two-character prefix is parsed into a list of tag/value pairs, which
        // are walked in order.
        List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));
        // i counts the finished 9F22 entries and is the next slot to fill.
        int i=0;
        StringBuilder sb = new StringBuilder();
        // Each 9F06 part waits in sb until a 9F22 arrives, and then the pair is stored as one
        // index string. Example: tags 9F06=A, 9F22=B, 9F06=C, 9F22=D give slot 0 "9F0605A9F2201B"
        // and slot 1 "9F0605C9F2201D". A 9F06 at the end with no 9F22 after it is dropped, and a
        // 9F22 with no 9F06 before it is stored alone.
        for (TlvModel tm : list) {
            if ("9F06".equals(tm.getTag())) {
                sb.append("9F0605");
                sb.append(tm.getValue());
            }

            if ("9F22".equals(tm.getTag())) {
                sb.append("9F2201");
                sb.append(tm.getValue());
                // indexICPK starts with three slots and grows by one for each further 9F22. With
                // fewer than three, the later slots stay null.
                if (i >= indexICPK.length) {
                    // The arrays grow by one slot at a time, so with four or more keys there is no
                    // null tail, and the length check in addPKey ends the run.
                    indexICPK = Arrays.copyOf(indexICPK, i + 1);
                    icPK = Arrays.copyOf(icPK, i + 1);
                }
                indexICPK[i] = sb.toString();
                i++;
                sb = new StringBuilder();
            }
        }

        MeA.i("indexICPK[]:" + Arrays.toString(indexICPK));
    }

    // 按9F06拆分IC卡参数查询结果，跳过含11223344的项
    private void processICParamIndex(String messageinfo) {
        // Splitting on 9F06 removes the tag, so it is added back to each piece. Example: "32" +
        // "9F06AA9F06BB" splits into "", "AA" and "BB"; the leading empty piece is skipped,
        // leaving "9F06AA" and "9F06BB". Any text before the first 9F06 becomes an entry of its
        // own with 9F06 put in front.
        String[] spArray = messageinfo.substring(2, messageinfo.length()).split("9F06");
        for(int i=0;i<spArray.length;i++){
            if(!"".equals(spArray[i]) && spArray[i]!=null){
                if(!spArray[i].contains("11223344")){
                    // The TreeSet orders entries by string comparison, which sets the download
                    // order, and keeps one copy of a repeated entry.
                    indexICParams.add("9F06" + spArray[i]);
                }
            }
        }

        MeA.i("indexICParams[]:" + indexICParams.toString());
    }

    /*
     * 读取设备信息
     */
    private void fetchDeviceInfos() {
        // Both outcomes post READ_DEVICE_RESULT, which is not a chain code, so reading the info
        // during a load leaves isChainRunning as it is.
        AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
            @Override
            public void onError(int errorCode, String errorReason) {
                MeA.e("getDeviceInfo,errorcode:" + errorCode
                        + ",msg:" + errorReason);
                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, KeyTestLandi.this.getString(R.string.error_call_dev, ":E21#")+errorCode);

            }

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
                UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(info));

            }
        });
    }

    /**
     * 格式化设备信息
     */
    private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
        // Builds one "name:value" line per field. Each line ends with a comma and a newline except
        // the last.
        String i = "userSoftVer:" + deviceInfo.userSoftVer + ",\n"
                + "bootSoftVer:" + deviceInfo.bootSoftVer + ",\n" + "clientSN:"
                + deviceInfo.clientSN + ",\n" + "ctrlSoftVer:"
                + deviceInfo.ctrlSoftVer + ",\n" + "deviceSN:"
                + deviceInfo.deviceSN + ",\n" + "filesysSoftVer:"
                + deviceInfo.filesysSoftVer + ",\n" + "hardwareSN:"
                + deviceInfo.hardwareSN + ",\n" + "hardwareVer:"
                + deviceInfo.hardwareVer + ",\n" + "pinpadSN:"
                + deviceInfo.pinpadSN + ",\n" + "productModel:"
                + deviceInfo.productModel + ",\n" + "productType:"
                + deviceInfo.productType;

        return i;
    }

    /**
     * Copies the firmware file out of the raw resources first, and an empty path stops before the
     * reader is touched. The reader must enter update mode before updateFirmware is called with
     * the copied file. Its progress, error and completion callbacks map to KERNAL_UPDATE_ING,
     * KERNAL_UPDATE_FAILED and KERNAL_UPDATE_SUCCESS.
     */
    private void remoteUpdate() {
        final String path = copyResToSdcard(getApplicationContext());
        if ("".equals(path)) {
            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
            return;
        }

        AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {

            @Override
            public void onError(int errorCode, String errorReason) {
                MeA.e("enterFirmwareUpdateMode,errorcode:"
                        + errorCode + ",msg:" + errorReason);
                UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E22#")+errorCode);
            }

            @Override
            public void onEnterFirmwareUpdateModeSucc() {
                AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(int current, int total) {
                        // The handler reads current and total as arg1 and arg2, the bar's progress
                        // and maximum.
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
                    }

                    @Override
                    public void onDownloadError(int errCode) {
                        MeA.e("onDownloadError,errorcode:" + errCode);
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, KeyTestLandi.this.getString(R.string.error_call_dev, ":E23#")+errCode);
                    }

                    @Override
                    public void onDownloadComplete() {
                        MeA.i("onDownloadComplete...");
                        UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
                    }
                });
            }
        });
    }

    /**
     * Scans every raw resource by reflection and copies only the one named below to SDCARD_FOLDER
     * with a ".bin" suffix. The result is "" when that resource is absent or the copy throws.
     */
    public static String copyResToSdcard(final Context context) {
        // The public fields of R.raw are the raw resource names, and each one is looked up by name
        // to get its resource id.
        Field[] rawField = R.raw.class.getFields();
        String path = "";
        for (Field r : rawField) {
            try {
                int rawValue = context.getResources().getIdentifier(
                        r.getName(), "raw", context.getPackageName());
                // 找到固件资源后复制到SD卡
                if(r.getName().equals("d010lefum35x01_071_20140725")){
                    // An existing file at the path is overwritten. FileOutputStream throws if
                    // SDCARD_FOLDER does not exist, and the catch below then returns an empty
                    // path.
                    path = AppConfig.SDCARD_FOLDER + "/" + r.getName() + ".bin";
                    try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
                            BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(rawValue))) {
                        // Copies in 20 KB chunks, and try-with-resources closes both streams, also
                        // after a failed write.
                        byte[] buff = new byte[20 * 1024];
                        int len;
                        while ((len = VideoReader.read(buff)) > 0) {
                            bufEcrivain.write(buff, 0, len);
                        }

                        bufEcrivain.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        // Stays empty when no field has the matching name.
        return path;
    }

    /**
     * Asks the reader object for its connection state directly, unlike the MeTools.checkBtLink
     * check made in onCreate.
     */
    private boolean checkBtLink(){
        return AppContext.landiMPOS.isConnected();
    }

    /**
     * Each start button refuses to run while isChainRunning is set. Otherwise it picks the flow,
     * resets progress, and starts the chain only when a network is available.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_pk_btn:
                if (isChainRunning) {
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
                    break;
                }
                // currBusiness must be set before the chain starts, since every later step
                // branches on it. resetData also discards progress left by a chain that ended on a
                // timeout or a MAC error.
                currBusiness = 0;
                resetData();
                if (MeTools.isNetAvail(KeyTestLandi.this)) {
                    // Set before the call, so a synchronous exception below clears it again
                    // through the QUERY_FAILED message. Without a network it stays false and the
                    // button can be pressed again.
                    isChainRunning = true;
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    MeTools.toastNoNetWork(KeyTestLandi.this);
                }
                break;
            case R.id.add_aid_btn:
                if (isChainRunning) {
                    MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
                    break;
                }
                currBusiness = 1;
                resetData();
                if (MeTools.isNetAvail(KeyTestLandi.this)) {
                    isChainRunning = true;
                    try {
                        startPublicKeyTrans();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
                    }
                } else {
                    MeTools.toastNoNetWork(KeyTestLandi.this);
                }
                break;

            // The device info and link checks do not check isChainRunning and can run during a
            // load.
            case R.id.read_version_btn:
                try{
                    fetchDeviceInfos();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
                }
                break;
            case R.id.remote_update_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(KeyTestLandi.this);
                builder.setTitle("Are you sure?");
                // The update starts only from the positive button. The dialog has no negative
                // button, so dismissing it does nothing.
                builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before remoteUpdate, so back is blocked from the start. A
                            // synchronous failure clears it again before the failure message is
                            // posted.
                            isKeyAction = true;
                            remoteUpdate();
                        } catch (Exception e) {
                            isKeyAction = false;
                            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
                        }
                    }
                });
                builder.create();
                builder.show();

                break;
            case R.id.check_bt_link_status_btn:
                try{
                    boolean isLinked = checkBtLink();
                    resultShow.setText("BT is linked:" + isLinked);
                    MeA.i("BT is Linked:" + isLinked);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
                }
                break;

            // Sets the app-wide page marker to MERCHANT before closing, unlike the hardware back
            // key in onKeyDown, which only finishes.
            case R.id.main_head_back:
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();

                break;
		}
	}

    /**
     * Volume keys are consumed and do nothing on this screen. Back finishes only while isKeyAction
     * is clear and shows the waiting toast otherwise; it returns true either way, so the default
     * back handling never runs. All other keys go to Activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDown = true;
        if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode){
            return isDown;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(isKeyAction){
                MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
            }else{
                finish();
            }
        }else{
            isDown = super.onKeyDown(keyCode, event);
        }

        return isDown;
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }
}
