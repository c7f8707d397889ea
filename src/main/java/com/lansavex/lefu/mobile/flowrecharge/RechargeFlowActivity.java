/*
 * Drives a mobile-data top-up screen in two network steps that share state through fields. Typing
 * an 11-digit number that MeTools.isMobileNo accepts posts it with AppContext.customerNo to fetch
 * packages. The reply goes through handler, which stores order_no, supplier and showword and
 * rebuilds the grid with one tile per package. Tapping a tile stores its type in type_item, and
 * the top-up button (at most once per three seconds) posts order_no, phone and type_item. The
 * handler then opens RechargeFailorSuccess and finishes, and getLlCzOk refuses to post until a
 * lookup has set order_no.
 */
package com.lansavex.lefu.mobile.flowrecharge;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.dornenex.mobile.atuoview.MyGridLayout;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.BaseResponseBean;
import com.lansavex.bramelin.okhttp.responseBean.RechargeBean;
import com.lansavex.bramelin.okhttp.responseBean.RechargeItemBean;

import okhttp3.Call;

/**
 * 流量充值页面：输入手机号后获取可充值档位，选择档位后发起充值
 */

public class RechargeFlowActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Both buttons are bound to the same view in initView: flow_btn is shown or hidden, and
	 * bt_llcz carries the click listener.
	 */
	private Button bt_llcz, flow_btn;
	/**
	 * Both fields are bound to the same input view; edt_phoneNo gets the text watcher and
	 * id_ed_phonenm is read on recharge.
	 */
	private EditText id_ed_phonenm, edt_phoneNo;
	/**
	 * 成功返回0
	 */
	protected static final int LLRECHARGE_SUCCESS = 0;
	protected static final int PHONE_RECHARGE_FAIL =2;
	/**
	 * What handler does with each reply: PHONE_RECHARGE_SUCC carries the package lookup reply, and
	 * LLRECHARGE_SUCCESS carries the recharge reply whatever its outcome.
	 */
	protected static final int PHONE_RECHARGE_SUCC =3;
	/**
	 * 失败返回1
	 */
	protected static final int LLRECHARGE_FAIL = 1;

	private ImageView main_head_back;
	private TextView main_head_title, main_head_right_text, tx_phone_eare,
			tx_phone_notice, tx_phone_notice1, tx_phone_notice2,
			tx_phone_notice_gray1, tx_phone_notice_gray2;

	/**
	 * mobile, order_no, supplier and showword come from the lookup reply; the price and type
	 * fields end up holding the last list item; type_item is set by a tile click and sent as
	 * parValue.
	 */
	private String order_no, recharge, phonenm, price_after, price_before,
			supplier, showword, type, mobile, type_item, order;
	/**
	 * Latest lookup reply; the grid adapter and click listener read data.list from this field when
	 * they run, so a new reply changes what the current grid callbacks return.
	 */
	private RechargeBean recargebean;
	private MyGridLayout grid;
	private ViewGroup.LayoutParams gridParams;
	// 图片
	int[] srcs = { R.drawable.icon_hui, R.drawable.icon_hui,
			R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui,
			R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui };
	/* 文字标题 */
	String[] titles = { "30M", "100M", "300M", "500M", "1000M", "2000M" };
	/* 文字标题 */
	String[] titlesdefault = { "30M", "100M", "300M", "500M", "1000M", "2000M" };
	private String[] rechargeMK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_flow_recharge);
		AppContext.LoginkeyType = "LLCZ";
		initView();
		edt_phoneNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The lookup fires only at exactly 11 characters that MeTools.isMobileNo accepts.
				// For example, typing the 11th digit starts one request, and its dialog is closed
				// by the callback or the handler.
				if (s.length() == 11) {
					if (MeTools.isMobileNo(s.toString())) {
						// 发送请求
						if (MeTools.isNetAvail(RechargeFlowActivity.this)) {
							MeTools.showDialog(RechargeFlowActivity.this);
							requsetRecharge(s.toString());

						} else {
							MeTools.showToast(RechargeFlowActivity.this,
									getString(R.string.network_not_connected));
						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Gets the text before the edit, so any edit of a number of 11 or fewer characters
				// resets the grid. For example, deleting a digit from a complete number hides the
				// earlier packages before any new lookup.
				if (s.length() <= 11) {
					// 页面默认状态
					showGridDefaultState();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Must follow initView, since showGridDefaultState uses the views bound there.
		showGridDefaultState();

	}

	private boolean isSending = false;
	/**
	 * Every message closes the progress dialog and clears isSending before branching on msg.what.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			BaseResponseBean llrechar;
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case LLRECHARGE_SUCCESS:
				llrechar = (BaseResponseBean) msg.obj;
				String fail_word = llrechar != null ? llrechar.reason : null;
				// A success value of "true" opens the result screen with rec "1", and "false"
				// opens it with rec "2" plus the reason as fail_word. Any other value, or a null
				// reply, leaves this screen open with only the dialog closed.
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
					MeTools.showToast(RechargeFlowActivity.this,
							recargebean.reason);
					break;
				}
				// 请求返回值
				if (!TextUtils.isEmpty(recargebean.success)) {

					// Packages are shown only when success is "true" and data.resultCode is "00".
					// Otherwise the toast shows resultMsg, reason or errMsg, depending on which
					// check failed.
					if (recargebean.success.equals("true")) {

						// data 里面的数据
						if (recargebean.data.resultCode.equals("00")) {

							// 返回手机号
							mobile = (recargebean.data.mobile);
							order_no = recargebean.data.orderNo;
							supplier = recargebean.data.supplier;
							showword = recargebean.data.showWord;
							// Each pass overwrites the price fields and calls disCripteState,
							// which rebuilds the whole grid from recargebean, so three packages
							// build the grid three times. With an empty list the placeholder grid
							// stays, but order_no is still stored.
							for (RechargeItemBean itemlist : recargebean.data.list) {
								price_after = itemlist.price;
								price_before = itemlist.price_before;
								type = itemlist.type;
								disCripteState();
								MeA.i("price_after---" + price_after
										+ "----price_before---" + price_before
										+ "---type---" + type);
							}
							MeA.i("mobile---" + mobile + "----order_no---"
									+ order_no + "---supplier---" + supplier
									+ "----showword-----" + showword);

						} else {
							MeTools.showToast(RechargeFlowActivity.this,
									recargebean.data.resultMsg);
							break;
						}

					} else {
						MeTools.showToast(RechargeFlowActivity.this,
								recargebean.reason);

					}

				} else {
					MeTools.showToast(RechargeFlowActivity.this, recargebean.errMsg);
				}
				break;
			}
		};
	};

	/**
	 * Needs a non-empty phone and customer number; otherwise it closes the dialog and shows a
	 * toast. Both callbacks close the dialog, and a reply is forwarded to handler under
	 * PHONE_RECHARGE_SUCC for all parsing.
	 */
	private void requsetRecharge(final String phone) {
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(AppContext.customerNo)) {
			MeA.i("手机号？？----" + phone);
			String url = "https://v.recharge.example/customerapp/vas/getDataPlan";
			// 网络请求
			OkHttpUtils.post().url(url).addParams("phone", phone)
					.addParams("customerNo", AppContext.customerNo).build()
					.execute(new GenericsCallback<RechargeBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							MeA.i("Exception--获取流量模块---" + e);
							if (!TextUtils.isEmpty(e.toString())) {
								MeTools.showToast(RechargeFlowActivity.this, "获取数据异常");
							}
						}

						@Override
						public void onResponse(RechargeBean response, int id) {
							MeTools.closeDialog();

							// 数据是否为空
							if (!TextUtils.isEmpty(response.toString())) {

								UIHelper.sendMsgToHandler(handler, PHONE_RECHARGE_SUCC, response);
							} else {
								MeTools.showToast(RechargeFlowActivity.this, "数据请求异常L02");
							}
						}
					});
		} else {
            MeTools.closeDialog();
			MeTools.showToast(RechargeFlowActivity.this, "获取数据失败");
		}
	}

	/**
	 * Switches to the package view: shows supplier, the top-up button and notices, and hides the
	 * grey placeholders. It then restores the grid's original size before rebuilding its adapter
	 * from recargebean.data.list.
	 */
	private void disCripteState() {
		tx_phone_eare.setText(supplier);
		flow_btn.setVisibility(View.VISIBLE);
		tx_phone_notice1.setVisibility(View.VISIBLE);
		tx_phone_notice.setVisibility(View.VISIBLE);
		tx_phone_notice2.setVisibility(View.VISIBLE);
		tx_phone_notice_gray1.setVisibility(View.GONE);
		tx_phone_notice_gray2.setVisibility(View.GONE);
		tx_phone_notice.setText(showword);
		grid.setLayoutParams(gridParams);

		if (grid.getChildCount() > 0) {
			grid.removeAllViews();
		}
		grid.setGridAdapter(new MyGridLayout.GridAdatper() {
			@Override
			public View getView(int index) {

				// 用布局文件构建一个View
				View view = getLayoutInflater().inflate(
						R.layout.me_actions_item, null);

				// With three or fewer packages the grid is resized to the full screen width and a
				// height of (screenWidth - 20) / 3. For example, a 1080 px screen gives (1080 -
				// 20) / 3 = 353 px. This runs again inside getView for every tile.
				if (recargebean.data.list.size() <= 3) {
					// 获取屏幕的宽高
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;
					int real_with = (screenWidth - 20) / 3;
					LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(screenWidth,
							real_with);
					grid.setLayoutParams(ly);
				}
				view.setBackgroundResource(R.drawable.flow_bg_recharge);
				ImageView iv = (ImageView) view.findViewById(R.id.iv);
				TextView tv = (TextView) view.findViewById(R.id.tv);
				TextView tv_xu = (TextView) view.findViewById(R.id.tv_xu);
				TextView tv_real = (TextView) view.findViewById(R.id.tv_real);
				TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
				tv.setText(recargebean.data.list.get(index).type);
				// 原价与现价相同时只显示一个价格，否则显示划线原价和现价
				if (recargebean.data.list.get(index).price_before
						.equals(recargebean.data.list.get(index).price)) {
					tv_xu.setVisibility(View.INVISIBLE);
					tv_real.setVisibility(View.INVISIBLE);
					tv_money.setText(recargebean.data.list.get(index).price
							+ "元");

				} else {
					// The second setFlags replaces the first, leaving anti-alias plus
					// strike-through for the original price.
					tv_xu.getPaint().setColor(Color.RED);
					tv_xu.getPaint().setAntiAlias(true);// 抗锯齿
					tv_xu.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					tv_xu.getPaint().setFlags(
							Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
					// The icon is set only for discounted tiles; the modulo keeps the index within
					// the eight srcs entries.
					iv.setImageResource(srcs[index % srcs.length]);
					tv_xu.setText(recargebean.data.list.get(index).price_before
							+ "元");
					tv_real.setText(recargebean.data.list.get(index).price
							+ "元");
					tv_money.setVisibility(View.INVISIBLE);

				}
				return view;
			}

			@Override
			public int getCount() {
				return recargebean.data.list.size();
			}
		});

		// Resets every tile to gray and marks the tapped one red, so exactly one tile looks
		// selected while type_item holds its type. The first tile is clicked right after setup, so
		// type_item is never left empty once packages are shown.
		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int index) {
				type_item = recargebean.data.list.get(index).type;

				MeA.i("点击后的type值是什么？----" + type_item);
				for (int i = 0; i < grid.getChildCount(); i++) {
					grid.getChildAt(i).setBackgroundResource(
							R.drawable.flow_rectangle_gray);

				}
				v.setBackgroundResource(R.drawable.flow_rectangle_red);
			}
		});
		// 配置好网格之后设置选中第一个
		grid.getChildAt(0).performClick();
	}

	// 恢复默认的档位展示
	private void showGridDefaultState() {
		// Clears supplier text, hides the button and notices, and shows the grey hints. It
		// restores the original grid size and fills the grid with the six titlesdefault tiles. It
		// does not clear order_no or type_item.
		tx_phone_eare.setText("");
		flow_btn.setVisibility(View.GONE);
		tx_phone_notice.setVisibility(View.GONE);
		tx_phone_notice1.setVisibility(View.GONE);
		tx_phone_notice2.setVisibility(View.GONE);
		tx_phone_notice_gray1.setVisibility(View.VISIBLE);
		tx_phone_notice_gray2.setVisibility(View.VISIBLE);
		grid.setLayoutParams(gridParams);
		if (grid.getChildCount() > 0) {
			grid.removeAllViews();
		}
		grid.setGridAdapter(new MyGridLayout.GridAdatper() {
			@Override
			public View getView(int index) {

				// 用布局文件构建一个View
				View view = getLayoutInflater().inflate(
						R.layout.me_actions_item_default, null);
				TextView tv = (TextView) view.findViewById(R.id.tv_dfut);
				// index stays below titlesdefault.length because getCount returns that length.
				tv.setText(titlesdefault[index]);

				return view;

			}

			@Override
			public int getCount() {
				return titlesdefault.length;
			}
		});

		// A no-op listener replaces the package listener, so placeholder tiles cannot change
		// type_item.
		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int index) {
			}
		});

	}

	private void initView() {
		grid = (MyGridLayout) findViewById(R.id.list);
		// Captured once from the layout so both grid states can return to the original size after
		// the three-or-fewer case replaced it.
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
	 * Static, so the three-second throttle is shared by every instance of this screen; it starts
	 * at 0, so the first click passes.
	 */
	private static long lastClickTime;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_llcz:
			// 获取手机号
			phonenm = id_ed_phonenm.getText().toString();
			if (id_ed_phonenm.getText() == null
					&& !id_ed_phonenm.getText().equals("")) {
				break;
			}
			// The checks run in order: a package is selected, the network is up, the number is
			// valid, and the throttle allows it. Each failing check shows its own toast.
			if (!TextUtils.isEmpty(type_item)) {
				if (MeTools.isNetAvail(this)) {
					if (MeTools.isMobileNo(phonenm)) {
						// isFastDoubleClick returns true when the click is allowed, so a true
						// result starts the recharge.
						if (isFastDoubleClick()) {
							// 充值
							MeTools.showDialog(RechargeFlowActivity.this);
							getLlCzOk();
						}else{
							MeTools.showToast(this, "正在充值请稍候...");
						}
					} else {
						MeTools.showToast(this,
								"请输入正确的手机号码");
					}
				} else {
					MeTools.showToast(this, "请求数据异常,L01");
				}
			} else {
				MeTools.showToast(this, "手机号不能为空");

			}

			break;
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.main_head_right_text:

			MeA.i("跳转历史");
			Intent intentHistory = new Intent(this, RechargeHistoryList.class);
			startActivity(intentHistory);

			break;
		}
	}

	/**
	 * Posts only when customer number, phone, type_item and order_no are all non-empty; otherwise
	 * it closes the dialog and shows a toast. Any reply is forwarded to handler under
	 * LLRECHARGE_SUCCESS, which decides between success and failure.
	 */
	private void getLlCzOk() {

		MeA.i("流量充值了！" + order_no);
		if (!TextUtils.isEmpty(AppContext.customerNo)&&!TextUtils.isEmpty(id_ed_phonenm.getText().toString())&&!TextUtils.isEmpty(type_item)&&!TextUtils.isEmpty(order_no)) {
			String url = "https://v.recharge.example/customerapp/vas/rechargeData";

			OkHttpUtils.post().url(url).addParams("orderNo", order_no)
					.addParams("customerNo", AppContext.customerNo)
					.addParams("phone", id_ed_phonenm.getText().toString())
					.addParams("parValue", type_item).build()
					.execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							MeA.i("流量充值开始---" + e);
							if (!TextUtils.isEmpty(e.toString())) {
								MeTools.showToast(RechargeFlowActivity.this, "获取数据失败");
							}
						}

						@Override
						public void onResponse(BaseResponseBean response, int id) {
							MeTools.closeDialog();

							MeA.i("liuliang-----" + response.success);

							// 数据是否为空
							if (!TextUtils.isEmpty(response.toString())) {

								UIHelper.sendMsgToHandler(handler, LLRECHARGE_SUCCESS, response);
							} else {
								MeTools.showToast(RechargeFlowActivity.this, "获取数据失败！");
							}
						}
					});
		} else {
            MeTools.closeDialog();
			MeTools.showToast(RechargeFlowActivity.this, "获取数据失败");
		}
	}

	/**
	 * Accepts a click when 3000 ms or more have passed, or when the clock has not moved forward,
	 * and records its time; rejected clicks leave lastClickTime alone. For example, with the last
	 * accepted click at 10000, a click at 11500 is rejected and one at 13000 is accepted.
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
