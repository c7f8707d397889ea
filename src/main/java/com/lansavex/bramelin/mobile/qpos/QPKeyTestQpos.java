/*
 * Runs a card-reader test screen that loads IC public keys or AID parameters from the host into
 * the reader, updates reader firmware from a bundled raw resource, and shows device info and
 * Bluetooth link state. A key or AID run goes button, then reader user data for the batch number,
 * then a query thread, then one download thread per index entry, then a reader clear-or-add
 * callback, then a final finish message to the host. Every worker thread and reader callback
 * reports through the one handler, which shows results on the UI thread and starts the next step.
 * currBusiness and the index and data fields are shared between those threads and the handler, and
 * the query must fill the index fields before any download reads them.
 */
package com.lansavex.bramelin.mobile.qpos;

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

public class QPKeyTestQpos extends Activity implements View.OnClickListener
{
	/**
	 * Set by the button click before each run and read on worker threads and in the handler; it
	 * decides which network codes are sent and whether downloaded data goes to processICPK or
	 * processICParam.
	 */
	private int currBusiness = 0; // 0---pk, 1---aid

	/**
	 * Index entries and downloaded key data for the current run, one slot per key, three to start
	 * with, walked by currPKindex.
	 */
	private String[] indexICPK = new String[3];
	/**
	 * Slot i holds the key downloaded for indexICPK[i], with its two-character prefix removed; it
	 * is always resized together with indexICPK so both arrays keep the same length.
	 */
	private String[] icPK = new String[3];
	private int currPKindex = 0;
	/**
	 * Sorted AID index entries, each starting with "9F06"; each download takes and removes the
	 * smallest, so the set empties as the run goes on, and an entry returned twice across several
	 * queries is kept once.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * Holds only the latest downloaded AID; each download overwrites it just before processICParam
	 * reads it.
	 */
	private String icParam;
	/**
	 * 0 until the reader's AID list has been cleared in this run, then 1 so later AIDs are added
	 * without clearing again.
	 */
	private int currParamIndex = 0;

	/**
	 * Query results: success starts the first download, continue asks the host again, failure
	 * shows a toast.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;

	/**
	 * Download results: success loads the data into the reader, failure shows a toast and resets
	 * the run.
	 */
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;

	/**
	 * Firmware update codes; the in-progress message carries current and total in arg1 and arg2,
	 * which the handler turns into a percentage.
	 */
	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Negative codes are shared by the query, download and finish steps for timeouts and the two
	 * kinds of MAC check failure.
	 */
	private static final int TIME_OUT = -1;
	private static final int MAC_ERROR_PHONE = -2;
	private static final int MAC_ERROR_MSG8583 = -3;

	/**
	 * Puts the run back to its start so the next button press uses fresh three-slot arrays and
	 * clears the reader again; currBusiness is kept, so the handler can still choose the key or
	 * AID text after calling this.
	 */
	private void resetData()
	{
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];

		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;

	}

	private TextView resultShow;
	private TextView prgsText;
	private ProgressBar progressBar;
	/**
	 * True while a firmware update is running; the back key then shows a wait toast instead of
	 * closing. The handler clears it on every message and the progress message sets it again.
	 */
	private boolean isKeyAction = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);
		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");

		resultShow = (TextView) findViewById(R.id.result_show_01);
		// Lets the multi-line device info text scroll inside the view.
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		// When the reader is not linked the search screen is opened on top; this screen is not
		// finished and stays underneath.
		if (!MeTools.checkBtLink(MeDevizeType.M35))
		{
			startActivity(new Intent(this, QPBtSearchQpos.class));
		}

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);
		findViewById(R.id.remote_update_btn).setOnClickListener(this);
		findViewById(R.id.read_version_btn).setOnClickListener(this);
		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}

	/**
	 * Runs on the UI thread from the handler and turns the current slot's key into bytes. For slot
	 * 0 the reader's key list is cleared first and the add runs in the clear callback, so later
	 * slots add onto what this run has already loaded; a failed clear ends the run as a download
	 * failure.
	 */
	private void processICPK()
	{
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);
		if(currPKindex == 0)
		{
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				
				@Override
				public void onError(int code, String desc)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E17"));					
				}
				
				@Override
				public void onClearPubKeysSucc()
				{
					addPKey(data);
				}
			});
		}
		else
		{
			addPKey(data);
		}
	}
	
	/**
	 * Passes one key to the reader; on success the index moves on and either the next download or
	 * the finish message starts, and on error the run ends as a download failure.
	 */
	private void addPKey(final byte[] data)
	{
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			
			@Override
			public void onError(int errCode, String errDesc)
			{
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddPubKeySucc()
			{
				// One key per filled slot makes a run. After the last successful add, the host is
				// told the download is finished.
				currPKindex++;
				// With two index entries the arrays are length 3 and slot 2 is null, so after slot
				// 1 is added currPKindex is 2 and the finish message is sent; with four entries
				// the arrays are length 4 and the check on length ends the run after slot 3.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null)
				{
					downloadICPKorParams();
				}
				else
				{
					finishDnlodICPKorParam();
				}				
			}
		});
	}
	
	/**
	 * Same clear-then-add pattern as processICPK, but for the single AID held in icParam;
	 * currParamIndex, not the set size, decides whether the reader list is cleared first.
	 */
	private void processICParam()
	{
		final byte[] data = MeTools.toByteArray(icParam);
		if (currParamIndex == 0)
		{
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				
				@Override
				public void onError(int errCode, String errDesc)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E18#") + errCode);					
				}
				
				@Override
				public void onClearAidsSucc()
				{
					addParam(data);
					// Marks the list as cleared so later AIDs in this run skip the clear step.
					currParamIndex = 1;
				}
			});
		}
		else
		{
			addParam(data);
		}
	}
	
	/**
	 * The download step has already removed the current entry from the set, so an empty set after
	 * a successful add means the last AID is loaded and the finish message goes out.
	 */
	private void addParam(final byte[] data)
	{
		AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			
			@Override
			public void onError(int errCode, String errDesc)
			{							
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddAidSucc()
			{			
				if (!indexICParams.isEmpty())
				{
					downloadICPKorParams();
				}
				else
				{
					finishDnlodICPKorParam();
				}
			}
		});
	}

	/**
	 * Sends one finish message to the host on a worker thread and posts the outcome to the
	 * handler. The reply is checked twice: first the transport responseCode, then the responseCode
	 * of the decoded message; only "00" at both levels counts as success.
	 */
	private void finishDnlodICPKorParam()
	{
		new Thread()
		{

			public void run()
			{
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				// Only this network code depends on currBusiness; the query and download steps
				// send their own pair of codes.
				if (currBusiness == 0)
				{
					unionPayBean.setNetMngInfoCode("371");
				}
				else
				{
					unionPayBean.setNetMngInfoCode("381");
				}

				extendPayBean.setUnionPayBean(unionPayBean);

				try
				{
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					// Transport codes "01" and "02" are shown with the phone MAC error text; any
					// other non-"00" code gets the generic error text.
					if ("00".equals(responseTransBean.responseCode))
					{
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode))
						{
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						}
						else
						{
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					}
					else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode))
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
					}
				}
				catch (TimeOutException e)
				{
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				}
				catch (MacCheckException e)
				{
					// errorType 1 is reported as a phone-side MAC error and any other type as an
					// 8583 message MAC error.
					if (1 == e.errorType)
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
				}
			};

		}.start();
	}

	/**
	 * Downloads the data for one index entry per call on a worker thread. On the key side the
	 * entry at currPKindex is sent and left in place, since addPKey moves the index; on the AID
	 * side the smallest entry is taken out of the set before sending. On success the data goes to
	 * icPK or icParam and the handler passes it to the reader.
	 */
	private void downloadICPKorParams()
	{
		new Thread()
		{

			public void run()
			{
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0)
				{
					unionPayBean.setNetMngInfoCode("370");
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				}
				else
				{
					unionPayBean.setNetMngInfoCode("380");
					// With no AID entries left the run fails with "no aid." before anything is
					// sent to the host.
					if (indexICParams.isEmpty())
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					String index = indexICParams.first();
					unionPayBean.setSwitchingData(index);
					indexICParams.remove(index);
				}

				extendPayBean.setUnionPayBean(unionPayBean);

				try
				{
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode))
					{
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode))
						{
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (null != keyinfo)
							{
								if (currBusiness == 0)
								{
									// Only a reply starting with "31" carries data; for "31ABCD"
									// the stored value is "ABCD".
									if (keyinfo.startsWith("31"))
									{
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									}
									else
									{
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								}
								else
								{
									if (keyinfo.startsWith("31"))
									{
										icParam = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									}
									else
									{
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								}
							}
							else
							{
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
							}
						}
						else
						{
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					}
					else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode))
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
					}
				}
				catch (TimeOutException e)
				{
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				}
				catch (MacCheckException e)
				{
					if (1 == e.errorType)
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}

				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Reads reader user data area 0, with 6000 passed as the last argument, and keeps its first
	 * six characters as the batch number that every later host message carries; user data shorter
	 * than six characters makes substring throw inside the callback.
	 */
	private void startPublicKeyTrans()
	{		
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			
			@Override
			public void onError(int errCode, String errDesc)
			{
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E20#") + errCode);
			}
			
			@Override
			public void onGetUserDataSucc(String userData)
			{
				AppContext.batchNo = userData.substring(0, 6);
				// This thread only calls icPKorParamsQuery, which starts its own thread, so the
				// request runs on a second worker thread and this one ends at once.
				new Thread()
				{
					public void run()
					{
						icPKorParamsQuery();
					};
				}.start();				
			}
		}, 6000);		
	}

	/**
	 * Asks the host for the list of key or AID index entries, always with the same fixed switching
	 * data. For keys only a "31" reply is accepted. For AIDs a "31" or "33" reply stores the
	 * entries and starts downloading, while "32" stores them and asks again, so entries build up
	 * in the set over several queries.
	 */
	private void icPKorParamsQuery()
	{
		new Thread()
		{

			public void run()
			{
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0)
				{
					unionPayBean.setNetMngInfoCode("372");
				}
				else
				{
					unionPayBean.setNetMngInfoCode("382");
				}

				unionPayBean.setSwitchingData("313030");

				extendPayBean.setUnionPayBean(unionPayBean);

				try
				{
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode))
					{
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode))
						{
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (null != keyinfo)
							{
								if (currBusiness == 0)
								{
									if (keyinfo.startsWith("31"))
									{
										processICPKindex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									}
									else
									{
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								}
								else
								{
									// An AID reply with any other prefix posts no message, so the
									// run stops there with no toast.
									if (keyinfo.startsWith("31") || keyinfo.startsWith("33"))
									{
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									}
									else if (keyinfo.startsWith("32"))
									{
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									}
								}
							}
							else
							{
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						}
						else
						{
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + resUnionPayBean.responseCode);
						}
					}
					else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode))
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
					}

				}
				catch (TimeOutException e)
				{
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				}
				catch (MacCheckException e)
				{
					if (1 == e.errorType)
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					}
					else
					{
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Builds one reader index entry for each 9F06 followed by a 9F22 in the TLV list after the
	 * two-character prefix. For example, 9F06 value A then 9F22 value B gives "9F0605" + A +
	 * "9F2201" + B. The length bytes are written as a fixed 05 and 01 whatever the value length.
	 * Each entry past the third grows indexICPK and icPK by one slot; addPKey walks through the
	 * filled ones.
	 */
	private void processICPKindex(String keyinfo)
	{
		List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));

		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (TlvModel tm : list)
		{
			// A 9F06 stays in the builder until a 9F22 arrives, so two 9F06 tags in a row both end
			// up in the next entry, a 9F22 with no 9F06 before it gives an entry with only its own
			// part, and a 9F06 at the end of the list is dropped.
			if ("9F06".equals(tm.getTag()))
			{
				sb.append("9F0605");
				sb.append(tm.getValue());
			}

			if ("9F22".equals(tm.getTag()))
			{
				sb.append("9F2201");
				sb.append(tm.getValue());

				// For a fourth pair i is 3, equal to the length 3, so both arrays are copied to
				// length 4 and the new icPK slot starts as null until its download.
				if (i >= indexICPK.length)
				{
					indexICPK = Arrays.copyOf(indexICPK, i + 1);
					icPK = Arrays.copyOf(icPK, i + 1);
				}
				indexICPK[i] = sb.toString();
				i++;

				sb = new StringBuilder();
			}
		}
	}

	/**
	 * Splits the reply after its two-character prefix on "9F06" and puts the tag back in front of
	 * each piece, so "9F06A9F06B" gives "9F06A" and "9F06B". The empty piece from a leading "9F06"
	 * is skipped, as is any piece that contains the literal 11223344; text before the first "9F06"
	 * also becomes an entry with the tag in front.
	 */
	private void processICParamIndex(String paramInfo)
	{
		String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");
		for (int i = 0; i < values.length; i++)
		{
			if (!"".equals(values[i]) && null != values[i] && !values[i].contains("11223344"))
			{
				indexICParams.add("9F06" + values[i]);
			}

		}
	}

	/**
	 * The result and the error both go to READ_DEVICE_RESULT, so either one replaces the text in
	 * the result view.
	 */
	private void fetchDeviceInfos()
	{		
		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			
			@Override
			public void onError(int errCode, String errDesc)
			{
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E21#") + errCode);
			}
			
			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo)
			{
			   UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(deviceInfo));
			}
		});
	}

	/**
	 * Writes one "name:value" per line, with a comma before each line break and none after the
	 * last field.
	 */
	private String makeDeviceInfo(MPosDeviceInfo mPosDeviceInfo)
	{				
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:");
		sb.append(mPosDeviceInfo.userSoftVer);
		sb.append(",\n");
		sb.append("bootSoftVer:");
		sb.append(mPosDeviceInfo.bootSoftVer);
		sb.append(",\n");
		sb.append("clientSN:");
		sb.append(mPosDeviceInfo.clientSN);
		sb.append(",\n");
		sb.append("ctrlSoftVer:");
		sb.append(mPosDeviceInfo.ctrlSoftVer);
		sb.append(",\n");
		sb.append("deviceSN:");
		sb.append(mPosDeviceInfo.deviceSN);
		sb.append(",\n");
		sb.append("filesysSoftVer:");
		sb.append(mPosDeviceInfo.filesysSoftVer);
		sb.append(",\n");
		sb.append("hardwareSN:");
		sb.append(mPosDeviceInfo.hardwareSN);
		sb.append(",\n");
		sb.append("hardwareVer:");
		sb.append(mPosDeviceInfo.hardwareVer);
		sb.append(",\n");
		sb.append("pinpadSN:");
		sb.append(mPosDeviceInfo.pinpadSN);
		sb.append(",\n");
		sb.append("productModel:");
		sb.append(mPosDeviceInfo.productModel);
		sb.append(",\n");
		sb.append("productType:");
		sb.append(mPosDeviceInfo.productType);
		return sb.toString();
	}

	/**
	 * The firmware file is copied first, on the calling thread; an empty path stops before the
	 * reader is asked to enter update mode. The write starts only inside the enter-mode callback,
	 * and its progress, error and completion each post a message that drives the progress bar and
	 * the result text.
	 */
	private void remoteUpdate()
	{
		final String path = copyResToSdcard(getApplicationContext());				
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}

		AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			
			@Override
			public void onError(int errCode, String errDesc)
			{
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E22#") + errCode);
			}
			
			@Override
			public void onEnterFirmwareUpdateModeSucc()
			{
				AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
					
					@Override
					public void onDownloadProgress(int current, int total)
					{
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
					}
					
					@Override
					public void onDownloadError(int errCode)
					{
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E23#") + errCode);
					}
					
					@Override
					public void onDownloadComplete()
					{
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
					}
				});
			}
		});						
	}

	/**
	 * Finds the one raw resource with the matching name by reflection, copies it to the SD card
	 * folder and returns the file path. If no name matches or the copy fails, the path is empty.
	 */
	public static String copyResToSdcard(Context context)
	{
		String path = "";
		Field[] fields = R.raw.class.getFields();
		for (Field field : fields)
		{
			try
			{
				// The identifier is looked up for every raw field, but only the field with the
				// matching name is copied.
				int id = context.getResources().getIdentifier(field.getName(), "raw", context.getPackageName());
				if (field.getName().equals("d010lefum35x01_071_20140725"))
				{
					// FileOutputStream replaces any file already at this path, so each update
					// writes a fresh copy.
					path = AppConfig.SDCARD_FOLDER + "/" + field.getName() + ".bin";
					// Try-with-resources closes both streams even when the copy throws.
					try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream inputStream = new BufferedInputStream(context.getResources().openRawResource(id))) {
						int len = 0;
						byte[] buffer = new byte[20480];
						// read returns -1 at the end of the resource; the loop also stops on a
						// read of 0.
						while ((len = inputStream.read(buffer)) > 0)
						{
							output.write(buffer, 0, len);
						}
						output.flush();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		return path;

	}
	
	/**
	 * Asks the reader object directly, so the answer is shown at once in onClick without going
	 * through the handler.
	 */
	private boolean checkBtLink()
	{
		return AppContext.landiMPOS.isConnected();
	}
	
	/**
	 * The key and AID buttons share startPublicKeyTrans and differ only in the currBusiness value
	 * set first; both need a network connection. Exceptions thrown before any callback is reached
	 * are reported through the handler with their own error strings. The firmware button asks for
	 * confirmation first.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.add_pk_btn:
			currBusiness = 0;
			if (MeTools.isNetAvail(this))
			{		
				try
				{
					startPublicKeyTrans();
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			}
			else
			{
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.add_aid_btn:
			currBusiness = 1;
			if (MeTools.isNetAvail(this))
			{	
				try
				{
					startPublicKeyTrans();
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			}
			else
			{
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.read_version_btn:
			try
			{
				fetchDeviceInfos();
			}
			catch (Exception e)
			{
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.remote_update_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Set before the update starts so the back key is blocked while the file
						// is copied and the reader is switched; it is cleared again if the call
						// throws.
						isKeyAction = true;
						remoteUpdate();
					}
					catch (Exception e)
					{		
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));						
					}					
				}
			});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try
			{
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
			}
			catch (Exception e)
			{
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		case R.id.main_head_back:			
			// The navigation page is set before finishing so the previous screen knows which page
			// to show.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;			
		default:
			break;
		}

	}

	/**
	 * Created with the activity on the UI thread, so every message is handled there even when it
	 * comes from a worker thread or a reader callback. Success codes start the next step of a run;
	 * failure codes show a toast or text.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Cleared for every message; only the progress case sets it back, so any firmware
			// result lets the back key close the screen again.
			isKeyAction = false;
			switch (msg.what)
			{
			case TIME_OUT:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_msg_8583_mac));
				break;
			case IC_PK_PARAM_QUERY_SUCCESS:
				// The first download uses slot 0 on the key side, or the smallest entry in the set
				// on the AID side.
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(QPKeyTestQpos.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
				break;
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0)
				{
					processICPK();
				}
				else
				{
					processICParam();
				}
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				MeTools.showToast(QPKeyTestQpos.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
				// Resets the run so the next press starts at slot 0 and clears the reader list
				// again.
				resetData();
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0)
				{
					MeTools.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_SUCCESS");
				}
				else
				{
					MeTools.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0)
				{
					MeTools.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
				}
				else
				{
					MeTools.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
				}
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				int prgrs = msg.arg1;
				progressBar.setProgress(prgrs);
				progressBar.setMax(msg.arg2);
				// The product is divided as integers before the cast, so fractions are dropped:
				// current 512 of total 2048 gives 512*100/2048 = 25 and shows "25 %".
				int result = (int) (((float) (msg.arg1*100 / msg.arg2)));
				prgsText.setText(result + " " + '%');
				break;
			case KERNAL_UPDATE_SUCCESS:
				// The bar itself is left where the last progress message put it; only the text is
				// set to 100%.
				prgsText.setText("100" + '%');
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + (String) msg.obj);
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Volume keys are consumed and do nothing. Back closes the screen unless a firmware update is
	 * running, and returns true either way; all other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean state = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return state;
		}
		else if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (isKeyAction)
			{
				MeTools.showToast(this, getString(R.string.waiting));
			}
			else
			{
				finish();
			}
		}
		else
		{
			state = super.onKeyDown(keyCode, event);
		}
		return state;
	}

	protected void onDestroy()
	{
		// The handler field is set to null before the activity is torn down.
		handler = null;
		super.onDestroy();
	};
}
