/*
 * Lets the user recharge mobile data in three steps: typing a valid 11-digit number queries the
 * plans offered for it, the plans fill a selectable grid, and the recharge button submits the
 * chosen plan. Both network calls post their parsed response to one Handler, which closes the
 * progress dialog. For a plan query it fills the grid and stores the order number; for a recharge
 * it opens RechargeFailorSuccess with "rec" set to "1" or "2". The order number and the selected
 * plan type, kept in fields, link the query to the later recharge, so a recharge is sent only
 * after a successful plan query. Until then the grid shows six placeholder sizes.
 */
package com.dornenex.mobile.flowrecharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornenex.mobile.atuoview.MyGridLayout;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.RechargeBean;
import com.bramelin.okhttp.responseBean.RechargeItemBean;

import okhttp3.Call;

public class RechargeFlowActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes for the handler. LLRECHARGE_SUCCESS tags every recharge response whatever its
	 * outcome, and PHONE_RECHARGE_SUCC tags every plan-query response; the handler judges success
	 * from the response contents.
	 */
	protected static final int LLRECHARGE_SUCCESS = 0;
	protected static final int LLRECHARGE_FAIL = 1;
	protected static final int PHONE_RECHARGE_FAIL = 2;
	protected static final int PHONE_RECHARGE_SUCC = 3;
	private String[] rechargeMK;
	private Button bt_llcz;
	private TextView main_head_right_text, main_head_title, tx_phone_notice,
			tx_phone_notice1, tx_phone_notice2, tx_phone_eare,
			tx_phone_notice_gray1, tx_phone_notice_gray2;
	private EditText edt_phoneNo;
	private EditText id_ed_phonenm;
	private String phonenm;
	private ImageView main_head_back;
	private String price_after;
	private String price_before;
	private String supplier;
	private String mobile;
	private String order_no;
	private RechargeBean recargebean;
	private String showword;
	private String type;
	private MyGridLayout grid;
	/**
	 * The grid's original layout parameters, captured in initView so each redraw can undo the
	 * resize applied when three or fewer plans are shown.
	 */
	private ViewGroup.LayoutParams gridParams;
	private Button flow_btn;
	private String order;
	/**
	 * Type of the plan last tapped in the grid; it is sent as parValue and must be non-empty
	 * before the recharge button does anything.
	 */
	private String type_item;
	/**
	 * Static, so it is shared by every instance of this activity and kept across recreations, and
	 * the 3-second throttle in isFastDoubleClick carries over between them.
	 */
	private static long lastClickTime;
	private String recharge;
	private boolean isSending = false;

	/**
	 * disCripteState indexes this by grid position for discounted plans, wrapping around when the
	 * plan list is longer.
	 */
	int[] srcs = { R.drawable.icon_hui, R.drawable.icon_hui,
			R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui,
			R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui,};

	String[] titles = new String[] { "30M", "100M", "300M", "500M", "1000M",
			"2000M" };
	/**
	 * Labels for the placeholder cells shown before a number has been queried; their count sets
	 * how many placeholder cells appear.
	 */
	String[] titlesdefault = new String[] { "30M", "100M", "300M", "500M"
			, "1000M", "2000M" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_recharge);
		AppContext.LoginkeyType = "LLCZ";
		initView();
		// Editing the number resets the grid to placeholders, and completing a valid 11-digit
		// number starts a plan query.
		edt_phoneNo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 11 && Tools.isMobileNo(s.toString())) {
					if (Tools.isNetAvail(RechargeFlowActivity.this)) {
						Tools.showDialog(RechargeFlowActivity.this);
						requsetRecharge(s.toString());
					} else {
						Tools.showToast(RechargeFlowActivity.this,
								getString(R.string.network_not_connected));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// s is the text before the edit. For example, typing the eleventh digit sees ten
				// characters here and resets the grid, and then onTextChanged starts the query.
				if (s.length() <= 11) {
					showGridDefaultState();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		showGridDefaultState();
	}

	/**
	 * 查询用户手机号匹配流量产品
	 */
	private void requsetRecharge(String phone) {
		// Both the phone and the logged-in customer number are required; otherwise the dialog
		// opened by the caller is closed and a failure toast is shown.
		if (!TextUtils.isEmpty(phone)
				&& !TextUtils.isEmpty(AppContext.customerNo)) {
			AppLogger.info("手机号？？----" + phone);
			String url = "https://app.example/customerapp/vas/getDataPlan";
			OkHttpUtils.post().url(url).addParams("phone", phone)
					.addParams("customerNo", AppContext.customerNo).build()
					.execute(new GenericsCallback<RechargeBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							Tools.closeDialog();
							AppLogger.info("Exception--获取流量模块---" + e);
							if (!TextUtils.isEmpty(e.toString())) {
								Tools.showToast(RechargeFlowActivity.this,
										"获取数据异常");
							}
						}

						@Override
						public void onResponse(RechargeBean response, int id) {
							Tools.closeDialog();
							// A non-empty response is handed to the handler, which does all the
							// view updates for the plan query.
							if (!TextUtils.isEmpty(response.toString())) {
								UIHelper.sendMsgToHandler(handler,
										PHONE_RECHARGE_SUCC, response);
							} else {
								Tools.showToast(RechargeFlowActivity.this,
										"数据请求异常L02");
							}
						}

					});
		} else {
			Tools.closeDialog();
			Tools.showToast(RechargeFlowActivity.this, "获取数据失败");
		}
	}

	/**
	 * 正确状态不同显示
	 */
	private void disCripteState() {
		// Switches the screen from placeholders to the queried plans. It shows the carrier, the
		// notice text and the recharge button, hides the grey hints, and rebuilds the grid from
		// recargebean.data.list.
		tx_phone_eare.setText(supplier);
		flow_btn.setVisibility(View.VISIBLE);
		tx_phone_notice1.setVisibility(View.VISIBLE);
		tx_phone_notice.setVisibility(View.VISIBLE);
		tx_phone_notice2.setVisibility(View.VISIBLE);
		tx_phone_notice_gray1.setVisibility(View.GONE);
		tx_phone_notice_gray2.setVisibility(View.GONE);
		tx_phone_notice.setText(showword);
		// Restores the saved layout first, so a resize made for an earlier short list does not
		// carry over.
		grid.setLayoutParams(gridParams);
		if (grid.getChildCount() > 0)
			grid.removeAllViews();
		grid.setGridAdapter(new MyGridLayout.GridAdatper() {
			@Override
			public View getView(int index) {
				View view = getLayoutInflater().inflate(R.layout.actions_item,
						null);
				// With three or fewer plans, the grid is resized to the full screen width and a
				// height of a third of (width - 20); on a 1080-pixel screen that is 1080 by 353.
				// This runs inside getView, so it repeats once per cell with the same result.
				if (recargebean.data.list.size() <= 3){
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;
					int real_with = (screenWidth - 20) / 3;
					LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(
							screenWidth, real_with);
					grid.setLayoutParams(ly);
				}
				view.setBackgroundResource(R.drawable.flow_bg_recharge);
				ImageView iv = (ImageView) view.findViewById(R.id.iv);
				TextView tv = (TextView) view.findViewById(R.id.tv);
				TextView tv_xu = (TextView) view.findViewById(R.id.tv_xu);
				TextView tv_real = (TextView) view.findViewById(R.id.tv_real);
				TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
				tv.setText(recargebean.data.list.get(index).type);
				// A price_before that differs from price marks a discount: the old price is struck
				// through in red next to the new one and the badge icon is shown, e.g. "10元"
				// crossed out beside "8元". Equal prices show only the single price.
				if (!recargebean.data.list.get(index).price_before
						.equals(recargebean.data.list.get(index).price)) {
					tv_xu.getPaint().setColor(Color.RED);
					tv_xu.getPaint().setAntiAlias(true);
					tv_xu.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
					tv_xu.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
							| Paint.ANTI_ALIAS_FLAG);
					iv.setImageResource(srcs[index % srcs.length]);
					tv_xu.setText(recargebean.data.list.get(index).price_before + "元");
					tv_real.setText(recargebean.data.list.get(index).price + "元");
					tv_money.setVisibility(View.INVISIBLE);
				} else {
					tv_xu.setVisibility(View.INVISIBLE);
					tv_real.setVisibility(View.INVISIBLE);
					tv_money.setText(recargebean.data.list.get(index).price + "元");
				}

				return view;
			}

			@Override
			public int getCount() {
				return recargebean.data.list.size();
			}
		});

		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int index) {
				// Records the tapped plan and keeps a single highlighted cell by greying every
				// cell before marking this one red.
				type_item = recargebean.data.list.get(index).type;
				AppLogger.info("点击后的type值是什么？----" + type_item);
				for (int i = 0; i < grid.getChildCount(); i++) {
					grid.getChildAt(i).setBackgroundResource(
							R.drawable.flow_rectangle_gray);
				}
				v.setBackgroundResource(R.drawable.flow_rectangle_red);
			}
		});
		// Clicks the first cell so that the first plan starts out selected.
		grid.getChildAt(0).performClick();
	}

	/**
	 * 默认状态
	 */
	private void showGridDefaultState() {
		// Returns the screen to its idle look: no carrier, no recharge button, the grey hints
		// shown, and the placeholder cells.
		tx_phone_eare.setText("");
		flow_btn.setVisibility(View.GONE);
		tx_phone_notice.setVisibility(View.GONE);
		tx_phone_notice1.setVisibility(View.GONE);
		tx_phone_notice2.setVisibility(View.GONE);
		tx_phone_notice_gray1.setVisibility(View.VISIBLE);
		tx_phone_notice_gray2.setVisibility(View.VISIBLE);
		grid.setLayoutParams(gridParams);
		if (grid.getChildCount() > 0)
			grid.removeAllViews();
		grid.setGridAdapter(new MyGridLayout.GridAdatper() {
			@Override
			public View getView(int index) {
				View view = getLayoutInflater().inflate(R.layout.actions_item_default, null);
				TextView tv = (TextView) view.findViewById(R.id.tv_dfut);
				tv.setText(titlesdefault[index]);
				return view;
			}

			@Override
			public int getCount() {
				return titlesdefault.length;
			}
		});

		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int index) {

			}
		});
	}

	private void initView() {
		grid = (MyGridLayout) findViewById(R.id.list);
		// Captured once here, before any resize, and reused by both grid-drawing methods.
		gridParams = grid.getLayoutParams();
		tx_phone_notice1 = (TextView) findViewById(R.id.phone_notice1);
		tx_phone_notice2 = (TextView) findViewById(R.id.phone_notice2);
		tx_phone_notice_gray1 = (TextView) findViewById(R.id.phone_notice_gray1);
		tx_phone_notice_gray2 = (TextView) findViewById(R.id.phone_notice_gray2);
		tx_phone_eare = (TextView) findViewById(R.id.phone_eare);
		tx_phone_notice = (TextView) findViewById(R.id.phone_notice);
		edt_phoneNo = (EditText) findViewById(R.id.id_ed_phonenm);
		flow_btn = (Button) findViewById(R.id.bt_llcz);
		bt_llcz = (Button) findViewById(R.id.bt_llcz);
		id_ed_phonenm = (EditText) findViewById(R.id.id_ed_phonenm);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("流量充值");
		main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
		main_head_right_text.setText("历史");
		main_head_right_text.setVisibility(View.VISIBLE);

		bt_llcz.setOnClickListener(this);
		main_head_right_text.setOnClickListener(this);
		main_head_back.setOnClickListener(this);
	}

	/**
	 * 点击事件:流量充值，/获取数据
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_llcz:
			phonenm = id_ed_phonenm.getText().toString();
			if (id_ed_phonenm.getText() != null || id_ed_phonenm.getText().equals("")) {
				// Checks run in order: a plan is selected, the network is up, the number is a
				// valid mobile number, and no recharge was started in the last three seconds. The
				// first check that fails shows its toast and stops.
				if (!TextUtils.isEmpty(type_item)) {
					if (Tools.isNetAvail(this)) {
						if (Tools.isMobileNo(phonenm)) {
							if (isFastDoubleClick()) {
								Tools.showDialog(RechargeFlowActivity.this);
								// getLlCzOk sends only if a plan query has already supplied
								// order_no; otherwise it just closes this dialog.
								getLlCzOk();
							} else {
								Tools.showToast(RechargeFlowActivity.this,
										"正在充值请稍候...");
							}
						} else {
							Tools.showToast(RechargeFlowActivity.this,
									"请输入正确的手机号码");
						}
					} else {
						Tools.showToast(RechargeFlowActivity.this,
								"请求数据异常,L01");
					}
				} else {
					Tools.showToast(RechargeFlowActivity.this, "手机号不能为空");
				}
			}
			break;
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			AppLogger.info("跳转历史");
			Intent intentHistory = new Intent(RechargeFlowActivity.this,
					RechargeHistoryList.class);
			startActivity(intentHistory);
			break;
		}
	}

	/**
	 * 处理充值结果与流量产品查询结果
	 */
	private Handler handler = new Handler() {
		// Every message first closes the progress dialog, whichever request produced it.
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending= false;
			switch (msg.what) {
				//充值
				case LLRECHARGE_SUCCESS:
					BaseResponseBean llrechar = (BaseResponseBean) msg.obj;
					String fail_word = llrechar != null ? llrechar.reason : null;
					// A success of "true" opens the result screen with "rec" "1", and "false"
					// opens it with "2" and the server's reason; any other value leaves this
					// screen as it is. In both cases this screen then finishes, so going back from
					// the result skips the form.
					if (llrechar != null && "true".equals(llrechar.success)) {
						recharge = "1";
						Intent intentsuccess = new Intent(
								RechargeFlowActivity.this,
								RechargeFailorSuccess.class);
						intentsuccess.putExtra("rec", recharge);
						startActivity(intentsuccess);
						finish();
					} else if (llrechar != null
							&& "false".equals(llrechar.success)) {
						recharge = "2";
						Intent intentsuccess = new Intent(
								RechargeFlowActivity.this,
								RechargeFailorSuccess.class);
						intentsuccess.putExtra("rec", recharge);
						intentsuccess.putExtra("fail_word", fail_word);
						startActivity(intentsuccess);
						finish();
					}
					break;
				case PHONE_RECHARGE_SUCC:
					recargebean = (RechargeBean) msg.obj;
					if (recargebean.equals("")
							&& recargebean == null) {
						Tools.showToast(RechargeFlowActivity.this,
								recargebean.reason);
					} else if (!TextUtils.isEmpty(recargebean.success)) {
						// The plan query counts as good only when success is "true" and resultCode
						// is "00". Otherwise resultMsg, reason or errMsg is shown, depending on
						// which check failed.
						if (recargebean.success.equals("true")) {
							if (recargebean.data.resultCode.equals("00")) {
								// The order_no from this response is what getLlCzOk later sends as
								// orderNo.
								mobile = recargebean.data.mobile;
								order_no = recargebean.data.orderNo;
								supplier = recargebean.data.supplier;
								showword = recargebean.data.showWord;
								// Each pass copies one plan into the price and type fields and
								// rebuilds the grid, so afterwards those fields hold the last
								// plan's values.
								for (RechargeItemBean itemlist : recargebean.data.list) {
									price_after = itemlist.price;
									price_before = itemlist.price_before;
									type = itemlist.type;
									disCripteState();
									AppLogger.info("price_after---"	+ price_after + "----price_before---"
													+ price_before+ "---type---" + type);
								}
								AppLogger.info("mobile---" + mobile
										+ "----order_no---" + order_no
										+ "---supplier---" + supplier
										+ "----showword-----" + showword);
							} else {
								Tools.showToast(
										RechargeFlowActivity.this,
										recargebean.data.resultMsg);
							}
						} else {
							Tools.showToast(RechargeFlowActivity.this,
									recargebean.reason);
						}
					} else {
						Tools.showToast(RechargeFlowActivity.this,
								recargebean.errMsg);
					}
					break;
			}
		};
	};

	private void getLlCzOk() {
		AppLogger.info("流量充值了！" + order_no);
		// All four values must be present, and order_no comes only from a successful plan query.
		// If any is empty, the dialog is closed with no request and no message.
		if (!TextUtils.isEmpty(AppContext.customerNo)
				&& !TextUtils.isEmpty(id_ed_phonenm.getText().toString())
				&& !TextUtils.isEmpty(type_item)
				&& !TextUtils.isEmpty(order_no)) {
			String url = "https://app.example/customerapp/vas/rechargeData";
			OkHttpUtils.post().url(url).addParams("orderNo", order_no)
					.addParams("customerNo", AppContext.customerNo)
					.addParams("phone", id_ed_phonenm.getText().toString())
					.addParams("parValue", type_item).build()
					.execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							Tools.closeDialog();
							AppLogger.info("流量充值开始---" + e);
							if (!TextUtils.isEmpty(e.toString())) {
								Tools.showToast(RechargeFlowActivity.this,
										"获取数据失败");
							}
						}

						@Override
						public void onResponse(BaseResponseBean response, int id) {
							Tools.closeDialog();
							AppLogger.info("liuliang-----"
									+ response.success);
							if (!TextUtils.isEmpty(response.toString())) {
								UIHelper.sendMsgToHandler(handler,LLRECHARGE_SUCCESS, response);
							}
						}

					});
		} else {
			Tools.closeDialog();
		}
	}
	/**
	 * Returns true and records the time when 3000 ms or more have passed since the last accepted
	 * call, or when the difference is zero or negative. Within 3000 ms it returns false and keeps
	 * the old time, so repeated taps do not extend the wait. For example, after a call accepted at
	 * 10000, a tap at 12000 is refused and one at 13000 is accepted.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 3000) {
			return false;
		}
		lastClickTime = time;
		return true;
	}


}
