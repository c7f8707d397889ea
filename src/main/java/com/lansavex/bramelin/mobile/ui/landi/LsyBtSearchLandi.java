/*
 * Lets the user find a Landi card reader over Bluetooth, connect to it and bring it to a ready
 * state before payment. A background search lists devices whose names start with M35 or LD18.
 * Tapping one stops the search and opens that reader, and the requestCode extra then decides
 * whether the screen just returns, hands back the reader's SN, or runs full setup. Setup fetches
 * terminal parameters from the server, may load a master key, signs in with an ISO 8583 message,
 * loads the returned MAC and PIN keys, and writes batch and trace numbers to the reader. Worker
 * threads and SDK callbacks mostly report outcomes as message codes to the UI handler, and
 * isLinking stops a second tap from starting a parallel connection.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.BusinessIshuaAPIParamInitImpl;
import com.lansavex.bramelin.mobile.client.bean.ishua.RequestIshuaAPIParamInitBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.ResponseIshuaAPIParamInitBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

public class LsyBtSearchLandi extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Message codes for handler: positive values mark progress or success and negative ones mark
	 * failures; updateArgs also posts -402, which has no named constant.
	 */
	private static final int OPERATE_SUCCESS = 500;

	private static final int FIND_ONE_DEVICE = 100;

	private static final int FIND_DEVICE_FINISH = 200;

	private static final int FIND_DEVICE_FAILED = -100;

	private static final int OPEN_DEVICE_SUCCESS = 300;

	private static final int OPEN_DEVICE_FAILED = -300;

	private static final int NEXT_STEP_SUCCESS = 400;

	private static final int NEXT_STEP_FAILED = -400;

	private static final int OPERATE_FAILED = -200;

	private static final int UPDATE_ARGS_FAILED = -1;

	private static final int SIGN_IN_FAILED = -2;

	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	private Button startSearch;

	private TextView toLinkBt;

	private ProgressBar progressBar;

	private ListView lvBluetooth;

	private BtAdapter bluetoothAdapter;

	private MeDevizeInfo chooseDevice;

	/**
	 * Counts master-key reloads asked for by sign-in and is never reset here. From 1 the
	 * SIGN_IN_FAILED_NEED_MK case takes it to 2, then 3, rerunning updateArgs each time; the next
	 * request makes it 4 and ends in failure.
	 */
	private int injectMkNum = 1;

	/**
	 * onDevOpen treats requestCode values 200 through 206 (this value plus 0 to 6) as callers that
	 * only need the reader reconnected.
	 */
	public static final int JUST_RECONN_DEV = 200;

	/**
	 * Result code used when the SN is handed back from getSn, and with null data when back is
	 * pressed under requestCode 904830.
	 */
	public static final int RESULT_CODE = 904831;

	/**
	 * Taken from the REQUEST_CODE extra, 0 when absent; onDevOpen, getSn and onKeyDown branch on
	 * it.
	 */
	private int requestCode;

	/**
	 * Makes the search button act as start or stop, and lets stopDev do nothing once the search
	 * has ended.
	 */
	private boolean isSearching = false;

	/**
	 * Set on a tap and cleared on most failure paths or when a flow ends, so the list can be
	 * tapped again after an error.
	 */
	private boolean isLinking = false;
	/**
	 * Written by the SDK's open callback thread and read by onKeyDown; once openSucc sets it, it
	 * stays true for this activity.
	 */
	private volatile boolean isOpened = false;

	private ImageView waitingForLink;
	/**
	 * Built while the activity is constructed, so it runs on the main thread; background threads
	 * and reader callbacks post here so views change and activities start on the UI thread.
	 * onDestroy sets the field to null.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case FIND_ONE_DEVICE:
				// Adds the entry the search thread sent with this message.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				// A message without a payload is shown as empty text.
				String msgString = msg.obj == null ? "" : (String) msg.obj;
				showFailed(msgString);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				String msgString1 = msg.obj == null ? "" : (String) msg.obj;
				showFailed(msgString1);
				break;
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();

				MeTools.showToast(LsyBtSearchLandi.this,
						getString(R.string.search_conn_succ));
				// Reached from getSn when the reader's SN matches the stored one and the last init
				// succeeded, so no new sign-in runs before moving on.
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
				// 通知订单列表更新数据
				AppContext.updateOrders = true;
				// Copying the incoming intent carries the caller's extras on to LDSwipAndPIN along
				// with the added ones.
				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("money", AppContext.lsyAmountForShow);
				intent.putExtra("searchflag", "yes");
				startActivity(intent);
				finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				String msg1 = (msg.obj == null) ? "" : (String) msg.obj;
				showFailed(msg1);
				break;
			case OPERATE_SUCCESS:
				MeTools.closeDialog();

				// Reached when the setup chain ends with the trace number written; unlike
				// NEXT_STEP_SUCCESS it adds no money extra and shows no toast.
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
				MeA.i("终端初始化成功－－－");
				// 通知订单列表更新数据
				AppContext.updateOrders = true;
				Intent intent2 = new Intent(getIntent());
				intent2.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
				intent2.putExtra("businessType", 91);
				intent2.putExtra("searchflag", "yes");
				startActivity(intent2);
				finish();
				break;
			// The reader stays open here; only the init flag and isLinking are reset, so another
			// device can be tapped.
			case OPERATE_FAILED:
				MeTools.closeDialog();
				String msg2 = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
				isLinking = false;
				MeA.i("初始化失败-----");
				MeTools.showToast(LsyBtSearchLandi.this, msg2);

				break;
			case UPDATE_ARGS_FAILED:
				MeTools.closeDialog();
				String msg6 = (String) msg.obj;
				// A master-key load failure clears both setup flags so the next connection fetches
				// parameters again, stores a fresh M35 Bluetooth device record and closes the
				// reader.
				AppContext.setLsyUpdateArgsSucc(LsyBtSearchLandi.this, false);
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);

				MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.M35,
						MeDevizeMode.BLUETOOTH);
				AppContext.setMeDeviceInfo(true, devizeInfo,
						LsyBtSearchLandi.this);

				closeDev();
				isLinking = false;
				MeTools.showToast(LsyBtSearchLandi.this, msg6);
				break;

			case SIGN_IN_FAILED:
				MeTools.closeDialog();
				isLinking = false;
				String msg7 = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
				MeTools.showToast(LsyBtSearchLandi.this, msg7);
				break;

			case SIGN_IN_FAILED_NEED_MK:
				// Once the count passes 3 the retry turns into a SIGN_IN_FAILED carrying the text
				// R1; otherwise parameters are fetched again with master-key loading switched on.
				injectMkNum++;
				if (injectMkNum > 3)
				{
					// Drops any queued copy of this message so no further reload starts after the
					// final failure.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg3 = new Message();
					msg3.what = SIGN_IN_FAILED;
					msg3.obj = "R1";
					handler.sendMessage(msg3);
				} else
				{
					redoUpdateArgs();
				}
				break;
			// Carries parameter-update errors: closes the dialog and shows the text as a toast.
			case -402:
				MeTools.closeDialog();
				isLinking = false;
				String msgError = (String) msg.obj;
				MeTools.showToast(LsyBtSearchLandi.this, msgError);
				break;
			default:
				break;
			}
		}
	};

	private Handler handler2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("初始化界面！");
		setContentView(R.layout.me_lsy_search_bt_conn);
		TextView head_header = (TextView) this
				.findViewById(R.id.main_head_title);
		head_header.setText(R.string.tab_title_btsearch);
		((ImageView) this.findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) this.findViewById(R.id.main_head_back))
				.setOnClickListener(this);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		// Requested up front because onDevOpen, getSn and onKeyDown all read it.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// Starts with the stored M35 Bluetooth device; onItemClick replaces it with the tapped
		// entry.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M35,
				MeDevizeMode.BLUETOOTH);
		
		// Starting layout: list and search button visible, progress bar and waiting image hidden.
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);

		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);
	}

	/**
	 * Hides the list, progress bar, search button and waiting image and shows only the message in
	 * orange.
	 */
	private void showFailed(String msg)
	{
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	// 等待连接动画
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The waiting image's background must be an AnimationDrawable for this cast; the animation
		// runs only while the window has focus.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus)
			anim.start();
		else
			anim.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v)
	{
		// The same button starts a search or, while one runs, stops it.
		if (v.getId() == R.id.choose_blue_start)
		{
			if (!isSearching)
			{
				searchDevice();
			} else
			{
				stopDev();
			}
		}
		else if (v.getId() == R.id.main_head_back)
		{
			finish();
		}
	}

	/**
	 * 搜索设备
	 */
	private void searchDevice()
	{
		// The UI is switched to the searching state before the thread starts, so a second tap
		// already sees isSearching true.
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;

		// startSearchDev runs off the UI thread; each found device and the end of the search
		// arrive through the listener and are posted to handler.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					AppContext.landiMPOS
							.startSearchDev(
									new com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener()
									{
										public void discoverOneDevice(
												DeviceInfo oneDevice)
										{
											// Unnamed devices are skipped, and only names starting
											// with M35 or LD18 are listed.
											if (oneDevice != null
													&& oneDevice.getName() != null)
											{
												MeA.i(oneDevice
														.getName());
												// 仅M35和LD18
												if (oneDevice.getName()
														.startsWith("M35")
														|| oneDevice.getName()
																.startsWith(
																		"LD18"))
												{
													// Sets the reader-family tag to 1, then to 0 for
													// LD18, on each match, so after a search it reflects
													// the last device found; onDevOpen rewrites it for
													// the device actually chosen.
													AppContext
															.setLd18tag(
																	LsyBtSearchLandi.this,
																	"1");
													MeDevizeInfo found = new MeDevizeInfo(
															MeDevizeType.M35,
															MeDevizeMode.BLUETOOTH);
													if (oneDevice.getName()
															.startsWith("LD18"))

													{
														AppContext
																.setLd18tag(
																		LsyBtSearchLandi.this,
																		"0");
													}
													found.id = oneDevice
															.getIdentifier();
													found.name = oneDevice
															.getName();
													// Reads the field once so that onDestroy setting it
													// to null cannot slip in between the check and the
													// post.
													Handler h = handler;
													if (h != null)
													{
														h.obtainMessage(FIND_ONE_DEVICE,
																found).sendToTarget();
													}
												}
											}
										}

										public void discoverComplete()
										{
											UIHelper.sendMsgToHandler(handler,
													FIND_DEVICE_FINISH);
										}
									}, false, true, 10 * 1000L);
				} catch (Exception e)
				{
					// Any exception from starting the search ends in the failure screen with code
					// E00.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(
							handler,
							FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	/**
	 * 停止搜索
	 */
	private void stopDev()
	{
		// The flag is cleared at once without waiting for the SDK; if stopping throws,
		// OPEN_DEVICE_FAILED with E01 replaces the list with the failure text.
		if (isSearching)
		{
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						AppContext.landiMPOS.stopSearchDev();
					} catch (Exception e)
					{
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(
								handler,
								OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Ignores taps while a connection is in progress.
		if (isLinking)
			return;
		isLinking = true;

		chooseDevice = bluetoothAdapter.getDevizeInfo(position);
		MeA.i("index" + position + ",click device:"
				+ chooseDevice.name + ",mac:" + chooseDevice.id);
		MeTools.showDialog(LsyBtSearchLandi.this);
		stopDev();
		startOpenDev(chooseDevice);

	}

	/**
	 * 打开选择的设备
	 */
	private void startOpenDev(MeDevizeInfo di)
	{
		// Rebuilds the SDK's device descriptor from the chosen entry's id and name on the
		// Bluetooth channel.
		final DeviceInfo device = new DeviceInfo();
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		device.setIdentifier(di.id);
		device.setName(di.name);

		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Only exceptions thrown by openDevice itself land in this catch; a failed
					// open is reported through openFail.
					isLinking = true;
					MeA.i("打开设备！");
					openDev(device);

				} catch (Exception e)
				{
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(
							handler,
							OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	/**
	 * 打开设备
	 * 
	 * @param di
	 */
	private void openDev(DeviceInfo di)
	{
		MeA.i("open device..." + di.getName());
		// openSucc marks the reader open before posting OPEN_DEVICE_SUCCESS, so back pressed after
		// that closes it even if isLinking was cleared.
		AppContext.landiMPOS
				.openDevice(
						di,
						new com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener()
						{
							@Override
							public void openSucc()
							{
								MeA.i("open device success");
								isOpened = true;
								UIHelper.sendMsgToHandler(handler,
										OPEN_DEVICE_SUCCESS);
							}

							@Override
							public void openFail()
							{
								isLinking = false;
								MeA.i("open device failed");
								UIHelper.sendMsgToHandler(
										handler,
										OPEN_DEVICE_FAILED,
										getString(R.string.bt_conn_fail) + ":E03");
							}
						});
	}

	/**
	 * 打开设备成功后的处理
	 */
	private void onDevOpen()
	{
		// Sets the tag from the chosen device, since the search may have tagged it from a
		// different device found later.
		AppContext.setLd18tag(LsyBtSearchLandi.this,
				chooseDevice.name.startsWith("LD18") ? "0" : "1");
		// Example: requestCode 203 gives 3, so the screen returns RESULT_OK without reading the
		// SN; requestCode 0 gives -200 and the SN is read.
		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans == 0 || isComeFromTrans == 1
				|| isComeFromTrans == 2 || isComeFromTrans == 3
				|| isComeFromTrans == 4 || isComeFromTrans == 5
				|| isComeFromTrans == 6)
		{
			setResult(RESULT_OK);
			MeA.i("连接蓝牙后的处理！");
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			finish();
		} else
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						getSn();
					} catch (Exception e)
					{
						isLinking = false;
						UIHelper.sendMsgToHandler(
								handler,
								NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
	}

	/**
	 * 获取SN
	 */
	private void getSn()
	{
		// Reads user-data slot 1 as the SN; 6000 is passed as the SDK call's time limit argument.
		AppContext.landiMPOS
				.getUserData(
						1,
						new com.landicorp.mpos.reader.BasicReaderListeners.GetUserDataListener()
						{

							@Override
							public void onGetUserDataSucc(String sn)
							{
								MeA.i("获取sn succ:" + sn);
								// Callers using 904830 or 90483 only want the SN: it is stored and
								// returned as the sn extra under RESULT_CODE, and no setup runs.
								if (requestCode == 904830
										|| requestCode == 90483)
								{
									AppContext.setSn(LsyBtSearchLandi.this, sn);
									Intent data = getIntent();
									data.putExtra("sn", sn);
									setResult(RESULT_CODE, data);
									MeA.i("InitializationLandi---->BtSearch..");
									isLinking = false;
									finish();
								} else
								{
									// Setup is skipped only when the stored SN is not empty,
									// equals the one just read and the last init succeeded; a
									// reader with a different SN always goes through init.
									boolean needInit = true;
									if (!"".equals(AppContext.getSn())
											&& AppContext.getSn().equals(sn))
									{
										if (AppContext.isLsyInitSuccess())
										{
											needInit = false;
										}
									}
									// The SN is stored before init starts because updateArgs sends
									// it to the server.
									AppContext.setSn(LsyBtSearchLandi.this, sn);
									if (needInit)
									{
										// isLinking stays set while init runs, so back still
										// closes the reader.
										startInit();
									} else
									{
										UIHelper.sendMsgToHandler(handler,
												NEXT_STEP_SUCCESS);
										isLinking = false;
									}
								}
							}

							@Override
							public void onError(int errCode, String errDesc)
							{
								MeA.i("获取 sn ,errCode:"
										+ errCode + ",:errDesc" + errDesc);
								UIHelper.sendMsgToHandler(
										handler,
										NEXT_STEP_FAILED,
										getString(R.string.error_call_dev, ":E05#")
												+ errCode);
								isLinking = false;
							}
						}, 6000);
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back stops any search and, if a connection is in progress or the device is open,
			// closes the device before leaving.
			stopDev();
			MeA.i("停止搜索！");
			if (isLinking || isOpened)
			{
				closeDev();

			}

			// Only 904830 gets RESULT_CODE on back; the other SN request code, 90483, does not.
			if (requestCode == 904830)
			{
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closing runs on its own thread and callers do not wait; only success is logged.
	 */
	private void closeDev()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				AppContext.landiMPOS
						.closeDevice(new BasicReaderListeners.CloseDeviceListener()
						{

							@Override
							public void closeSucc()
							{
								MeA.i("close the M35 bluetooth --");
							}
						});
			}
		}.start();
	}

	/**
	 * 获取SN成功后调用 ,首先查询参数是否已经更新成功，如果没有更新，则发起参数更新流程，否则进行签到
	 */
	private void startInit()
	{
		// Parameters are fetched only until one fetch succeeds; after that each init goes straight
		// to sign-in.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					if (!AppContext.isLsyUpdateArgsSucc())
					{
						// With 1, processUpdateArgs signs in right away without loading a master
						// key.
						needUpdateMasterKey = "1";
						updateArgs();
					} else
					{
						startSignIn();
					}
				} catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * 参数更新
	 */
	private String encMasterMsg;
	/**
	 * Sent to the server with the SN and chooses the path in processUpdateArgs: 1 from startInit,
	 * 0 from redoUpdateArgs so the master key is loaded first.
	 */
	private String needUpdateMasterKey = "1";

	/**
	 * Runs the network call on the calling thread, so callers invoke it from worker threads. Each
	 * failure closes the reader and posts -402 with its own code text.
	 */
	private void updateArgs()
	{
		try
		{
			RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
			paramBean.field5 = AppContext.getDevUniqueID();
			paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2" + paramBean.toString());
			BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
			ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl
					.send(paramBean);
			// Response 00 is success; 02, 03 or 04 and any other code each map to a distinct error
			// text.
			if ("00".equals(backBean.responseCode))
			{
				// The master-key hex is kept for injectMasterKey; terminal and shop codes are
				// stored for the sign-in message.
				encMasterMsg = backBean.masterKeyValue;
				AppContext.setLsyTerminalCode(this, backBean.terminalCode);
				AppContext.setLsyStoreCode(this, backBean.shopCode);
				AppContext.setMerchantName(this, backBean.customerName);
				MeA.i("参数更新成功----");
				AppContext.setLsyUpdateArgsSucc(this, true);
				processUpdateArgs();
			} else if ("02".equals(backBean.responseCode))
			{
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
			} else if ("03".equals(backBean.responseCode)
					|| "04".equals(backBean.responseCode))
			{
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");

			} else
			{
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-"
						+ backBean.responseCode);
			}
		} catch (TimeOutException e)
		{
			// Timeout, MAC check and other failures are told apart as E010, E011 and E012.
			MeA.e("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");

		} catch (MacCheckException e)
		{
			MeA.e("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
		} catch (Exception e)
		{
			MeA.e("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
		}
	}

	/**
	 * 处理参数更新后发签到,注入主密钥等
	 */
	private void processUpdateArgs()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// With 0 the master key is loaded first and sign-in starts from its success
					// callback.
					if ("1".equals(needUpdateMasterKey))
					{
						startSignIn();
					} else
					{
						injectMasterKey();
					}
				} catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							"处理参数更新失败E013");
				}
				super.run();
			}
		}.start();
	}

	/**
	 * 签到
	 */
	private void startSignIn()
	{
		// Reads user-data slot 0, which holds the batch number and trace number joined together.
		AppContext.landiMPOS
				.getUserData(
						0,
						new com.landicorp.mpos.reader.BasicReaderListeners.GetUserDataListener()
						{
							@Override
							public void onGetUserDataSucc(String batchNoSystemNo)
							{
								MeA.i("读取批次号流水号成功"
										+ batchNoSystemNo);
								// Splits the string in half: 000001000123 gives batch 000001 and
								// trace 000123; with odd length the trace gets the extra
								// character.
								int middleIndex = batchNoSystemNo.length() / 2;
								AppContext.batchNo = batchNoSystemNo.substring(
										0, middleIndex);
								AppContext.systemTrackingNumber = batchNoSystemNo
										.substring(middleIndex,
												batchNoSystemNo.length());
								buildSigninData();
							}

							@Override
							public void onError(int errCode, String errDesc)
							{
								MeA.i("读取批次号失败errCode:"
										+ errCode + ",errDesc:" + errDesc);
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
										"签到失败E4#--" + errCode);
							}
						}, 6000);
	}

	/**
	 * 注入主密钥
	 */
	public void injectMasterKey()
	{
		// The key is padded by keyProcess and loaded into index 0; success goes on to sign-in,
		// failure posts UPDATE_ARGS_FAILED.
		byte[] mk = keyProcess(encMasterMsg);

		AppContext.landiMPOS
				.loadMasterKey(
						(byte) 0,
						mk,
						new com.landicorp.mpos.reader.BasicReaderListeners.LoadMasterKeyListener()
						{
							@Override
							public void onLoadMasterKeySucc()
							{
								startSignIn();
							}

							@Override
							public void onError(int errCode, String errDesc)
							{
								MeA.i("下载主密钥失败:" + errCode
										+ "," + errDesc);
								UIHelper.sendMsgToHandler(handler,
										UPDATE_ARGS_FAILED, "下载主密钥失败E3--"
												+ errCode);
							}
						});

	}

	/**
	 * Batch number from the sign-in response; processBatchNo compares it with the batch read from
	 * the reader.
	 */
	private String responseBatchNo;

	/**
	 * 构建签到报文
	 */
	public void buildSigninData()
	{
		// The sign-in exchange is a network round trip, so it runs on its own thread.
		new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// 消息类型为00

					ExtendPayBean extendPayBean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();

					// The sign-in message carries the trace and batch numbers read from the reader
					// and the terminal and shop codes stored by updateArgs.
					extendPayBean.setTransType(TransType.SIGN_IN);
					unionPayBean
							.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionPayBean.setCardAcceptorTerminalId(AppContext
							.getLsyTerminalCode());
					unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
					unionPayBean.setMsgTypeCode("00");
					unionPayBean.setBatchNo(AppContext.batchNo);
					unionPayBean.setNetMngInfoCode("001");
					unionPayBean.setOperator("01 ");
					extendPayBean.setUnionPayBean(unionPayBean);

					// The encoded ISO 8583 bytes are wrapped in a request tagged with the device's
					// unique id.
					byte[] reqData = PosMessageEncoder.encoding(extendPayBean,
							null);
					LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.setData(reqData, null, null);
					ResponseTransBean responseTransBean = businessIshuaAPITransImpl
							.send(requestTransBean);
					// Success needs two codes: 00 from the transport response and 00 inside the
					// decoded ISO 8583 reply.
					if ("00".equals(responseTransBean.responseCode))
					{
						byte[] resData = responseTransBean.msg8583;
						MeA.i("resData length:"
								+ resData.length);
						UnionPayBean resUnionPayBean = PosMessageDecoder
								.decoding(resData, null);

						if ("00".equals(resUnionPayBean.getResponseCode()))
						{
							responseBatchNo = resUnionPayBean.getBatchNo();
							String switchData = resUnionPayBean
									.getSwitchingData();
							// 工作密钥不写入日志
							MeA.i("switchData length:"
									+ switchData.length());
							// The switching data is split in half: first half PIN key, second half
							// MAC key; 80 characters give two 40-character keys.
							int lenLength = switchData.length() / 2;
							pinKey = switchData.substring(0, lenLength)
									.toString();
							macKey = switchData.substring(lenLength,
									switchData.length());

							startProcessSignIn();
						} else if ("97".equals(resUnionPayBean.getResponseCode())
								|| "96".equals(resUnionPayBean.getResponseCode()))
						{
							// Codes 97 and 96 ask for a master-key reload unless the counter has
							// already reached 3, in which case sign-in fails with E20.
							if (injectMkNum == 3)
							{
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
										"签到失败E20");
							} else
							{
								UIHelper.sendMsgToHandler(handler,
										SIGN_IN_FAILED_NEED_MK);
							}
						} else
						{
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#"
									+ resUnionPayBean.getResponseCode());
						}

					} else
					{
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#"
								+ responseTransBean.responseCode);
					}

				} catch (TimeOutException e)
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4,
							"签到失败,超时 E21");
				} catch (MacCheckException e)
				{
					MeA.e("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");

				} catch (Exception e)
				{
					MeA.e("sign failed", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");

				}
			}
		}.start();
	}

	/**
	 * 签到后 执行注入密钥 和批次号等操作
	 */
	private void startProcessSignIn()
	{
		// Turns anything thrown while starting the key loads, such as a key shorter than 16
		// characters in keyProcess, into OPERATE_FAILED with E016.
		try
		{
			processSignIn();
		} catch (Exception e)
		{
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "处理签到数据失败E016");
		}
	}

	/**
	 * 重新执行 更新参数 操作
	 */
	private void redoUpdateArgs()
	{

		// Sets needUpdateMasterKey to 0 and refetches parameters so processUpdateArgs loads the
		// master key before signing in again.
		new Thread()
		{
			@Override
			public void run()
			{
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();

	}

	/**
	 * Hex key strings split from the sign-in reply; processSignIn and injectPinkey pass them
	 * through keyProcess.
	 */
	private String pinKey, macKey;

	/**
	 * 签到后注入工作密钥
	 */
	protected void processSignIn()
	{
		// The MAC key is loaded first; the PIN key is loaded only from its success callback.
		byte[] mac = keyProcess(macKey);
		AppContext.landiMPOS
				.loadMacKey(
						(byte) 0,
						mac,
						new com.landicorp.mpos.reader.BasicReaderListeners.LoadMacKeyListener()
						{
							@Override
							public void onLoadMacKeySucc()
							{
								MeA.i("导入mac密钥成功");
								injectPinkey();
							}

							@Override
							public void onError(int errCode, String errDesc)
							{
								MeA.i("导入mac密钥失败:"
										+ errCode + "," + errDesc);

								// These three SDK error codes are handled as a request to reload
								// the master key; any other code is a plain sign-in failure.
								if ((51717 == errCode)
										|| (51714 == errCode)
										|| (36357 == errCode))
								{
									MeA.e("导入mac密钥失败"
											+ errDesc);
									UIHelper.sendMsgToHandler(handler,
											SIGN_IN_FAILED_NEED_MK);

								} else
								{
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											"注入主密钥失败E2" + errCode);
								}
							}
						});
	}

	/**
	 * 下载pinkey
	 */
	protected void injectPinkey()
	{
		byte[] pin = keyProcess(pinKey);
		AppContext.landiMPOS
				.loadPinKey(
						(byte) 0,
						pin,
						new com.landicorp.mpos.reader.BasicReaderListeners.LoadPinKeyListener()
						{
							@Override
							public void onLoadPinKeySucc()
							{
								MeA.i("导入Pin密钥成功");
								processBatchNo();
							}

							@Override
							public void onError(int errCode, String errDesc)
							{
								MeA.i("导入Pin密钥失败:"
										+ errCode + "," + errDesc);
								// Same three error codes and handling as for the MAC key.
								if ((51717 == errCode)
										|| (51714 == errCode)
										|| (36357 == errCode))
								{
									UIHelper.sendMsgToHandler(handler,
											SIGN_IN_FAILED_NEED_MK);
								} else
								{
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											"注入PIN密钥失败E7#" + errCode);
								}
							}
						});
	}

	/**
	 * 按签到返回的批次号更新批次号或流水号，并写入设备
	 */
	public void processBatchNo()
	{

		// A new batch from the server resets the trace to 000001 and writes both values, batch
		// first.
		if (!AppContext.batchNo.equals(responseBatchNo))
		{
			// 如果更新批次号，则流水号从1开始
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);

			// 批次号与返回一样
		} else
		{
			// With the same batch the trace read from the reader goes up by one, 000123 giving 124
			// before formatting, and only the trace is written.
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * 写批次号
	 * 
	 * @param formatBatchNo
	 */
	private void writeBatchNo(final String formatBatchNo)
	{
		// Slot 0 takes the batch number; on success the trace number is written next.
		AppContext.landiMPOS.setUserData(0,
				formatBatchNo,
				new com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener()
				{

					@Override
					public void onSetUserDataSucc()
					{
						MeA.i("保存批次号成功");
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String errDesc)
					{
						MeA.i("保存批次号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler,
								OPERATE_FAILED,
								"批次号更新失败E8#" + errCode);
					}
				}, 6000);
	}

	/**
	 * 写入流水号
	 * 
	 * @param systemNo
	 */
	private void writeSystemNo(String systemNo)
	{
		AppContext.landiMPOS.setUserData(1,
				systemNo,
				new com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener()
				{

					@Override
					public void onSetUserDataSucc()
					{
						MeA.i("1保存流水号成功");
						// Writing the trace number is the last step of setup and leads to
						// OPERATE_SUCCESS.
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc)
					{
						MeA.i("12保存流水号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								"保存流水号失败E9#" + errCode);
					}
				}, 6000);
	}

	/**
	 * Needs at least 16 characters or substring throws.
	 */
	private byte[] keyProcess(String rawKey)
	{

		// Inserts sixteen 0 characters after the first 16: a 40-character key becomes 56
		// characters, then 28 bytes.
		String s = rawKey.substring(0, 16) + "0000000000000000"
				+ rawKey.substring(16, rawKey.length());
		// 密钥不写入日志
		MeA.i("rawKey length:" + s.length());
		return MeTools.hexString2ByteArray(s);

	}

	@Override
	protected void onDestroy()
	{
		// Setting the field to null stops the search listener's device posts; the current device
		// type is reset to NULL.
		handler = null;
		AppContext.setMeCurrDevizeType(LsyBtSearchLandi.this, MeDevizeType.NULL);
		super.onDestroy();
	}

}
