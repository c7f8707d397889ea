/*
 * Shows a paged list of questions matching the keyword typed into key_words_et, loaded ten at a
 * time from a server. Pressing send_key_001 with a keyword clears the list and starts a load,
 * which asks for page one; scrolling to the end calls onLoadMore again with the last shown qId.
 * loadLvData runs fetchData on a background thread and posts the outcome to the Handler built by
 * getLvHandler, which merges the data through handleLvData on the main thread. The isSending flag
 * is set before the thread starts and cleared only in that handler, so at most one request is in
 * flight.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.DroiderAdapter;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIDroider extends Activity implements View.OnClickListener,
    AutoRefreshListView.IAutoListListener {

  private DroiderAdapter lvQstnAdapter;
  private AutoRefreshListView lvQstn;
  private EditText keyWords;
  /**
   * Backing list shared with the adapter; handleLvData changes it in place, and onLoadMore reads
   * its last entry to build the next page request.
   */
  private List<QuestionVO> qstnList = new ArrayList<>();
  private Handler listDataHandler;
  /**
   * True from the moment loadLvData starts a thread until the handler receives its result; a load
   * asked for in between is dropped, not queued.
   */
  private boolean isSending = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.droider_ui);
    initViews();
    initListView();

  }

  private void initViews() {
    TextView title = (TextView) findViewById(R.id.main_head_title);
    title.setText(R.string.sc_online_service);
    findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
    findViewById(R.id.main_head_back).setOnClickListener(this);
    findViewById(R.id.send_key_001).setOnClickListener(this);
    keyWords = (EditText) findViewById(R.id.key_words_et);
  }

  private void initListView()
  {
    // The adapter gets the same qstnList instance, so notifyDataSetChanged after changing qstnList
    // is enough to redraw.
    lvQstnAdapter = new DroiderAdapter(this,qstnList,R.layout.droider_listitem);
    lvQstn=(AutoRefreshListView)findViewById(R.id.droider_listview);
    lvQstn.enablePullRefresh(false);
    lvQstn.enablePullLoad(true);
    lvQstn.setAdapter(lvQstnAdapter);
    lvQstn.setAutoListListener(this);
    // Page size 10 matches the length parameter sent by fetchData.
    lvQstn.setPageSize(10);

    // Built on the main thread in onCreate, so the no-argument Handler binds to the main looper
    // and handleMessage may touch views.
    listDataHandler = getLvHandler(lvQstn, lvQstnAdapter,
        10);
    // The list starts empty, so this fires onLoadMore once, which asks for the first page
    // (A.LISTVIEW_ACTION_REFRESH).
    if (qstnList.isEmpty())
    {
      // 首次进入，增加自动加载 更多
      lvQstn.startLoadMore(true);
    }

  }


  /**
   * indexId is "-1" for the first page or the qId of the last shown item; action is passed back in
   * arg1 so handleLvData knows whether to replace or append.
   */
  private void loadLvData(final String indexId, final Handler handler, final int action)
  {
    if(!isSending)
    {
      isSending=true;

      // The network call runs off the main thread. The result returns through the handler, with
      // the action in arg1: DROID_QUESTION_SUCCESS carries the list, HANDLE_ERR carries a WSError.
      new Thread() {
        public void run() {
          // 获取Message 对象，用于返回主线程执行结果：
          if (action == A.LISTVIEW_ACTION_REFRESH
              || action == A.LISTVIEW_ACTION_SCROLL
              || action == A.LISTVIEW_ACTION_INIT) {
            try {
              List<QuestionVO> qstnList = fetchData(indexId);
              UIHelper.sendMsgToHandler(handler, A.DROID_QUESTION_SUCCESS, action, qstnList);
            } catch (WSError e) {
              UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
            } catch (Exception e) {
              // Any error that is not a WSError is logged and reported as WSError(FINAL_ERR), so the
              // handler always gets a WSError.
              A.e("final err,", e);
              UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, new WSError(
                  A.FINAL_ERR));
            }
          }
        }
      }.start();
    }



  }

  private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
    return new Handler() {
      // Runs for both outcomes: it closes the dialog opened by startSend and clears isSending so
      // the next load can start.
      public void handleMessage(Message msg) {
        Tools.closeDialog();
        isSending=false;
        // DROID_QUESTION_SUCCESS: data loaded, HANDLE_ERR: error
        if (msg.what == A.DROID_QUESTION_SUCCESS) {
          int newDataSum = handleLvData(msg.obj, msg.arg1);
          // Receives the number of items fetched, not the number added after de-duplication; it is
          // 0 when the page came back empty.
          lvQstn.setResultSize(newDataSum);
          lv.stopLoadMore(getString(R.string.ptr_last_update_time)
              + new Date().toLocaleString());
        } else if (msg.what == A.HANDLE_ERR) {
          // -1 reports the failure to the list.
          lvQstn.setResultSize(-1);
          WSError err = (WSError) msg.obj;

          // Error code 833 goes to UIHelper.commErrProcess; other errors go to
          // Tools.showCommonErr, and the raw message is toasted only when that returns false.
          if (err.getErrCode() == 833) {
            UIHelper.commErrProcess(UIDroider.this, err);
          } else if (!Tools.showCommonErr(UIDroider.this, err)) {
            Tools.showToast(UIDroider.this,err.getMessage());
          }
        }
        lv.stopRefresh();
      }
    };
  }
  /**
   * msg.obj is the list posted by loadLvData. Example with SCROLL: the list holds qIds a,b and the
   * page returns b,c; b is skipped, c is appended and 2 is returned. An empty page leaves the list
   * unchanged and returns 0.
   */
  private int handleLvData(Object obj, int actiontype) {
    List<QuestionVO> newOrderList = (List<QuestionVO>) obj;
    int sum = 0;
    if (!newOrderList.isEmpty()) {
      sum = newOrderList.size();
      // A.LISTVIEW_ACTION_INIT/A.LISTVIEW_ACTION_REFRESH replace the list, A.LISTVIEW_ACTION_SCROLL
      // appends entries not yet shown
      switch (actiontype) {
        case A.LISTVIEW_ACTION_INIT:
          qstnList.clear();
          qstnList.addAll(newOrderList);
          break;
        case A.LISTVIEW_ACTION_REFRESH:
          qstnList.clear();
          qstnList.addAll(newOrderList);
          break;
        case A.LISTVIEW_ACTION_SCROLL:
          if (qstnList.size() > 0) {
            for (QuestionVO newOrder : newOrderList) {
              boolean exist = false;
              for (QuestionVO order : qstnList) {
                if (order.qId.equals(newOrder.qId)) {
                  exist = true;
                  break;
                }
              }
              if (!exist) {
                qstnList.add(newOrder);
              }
            }
          } else {
            qstnList.addAll(newOrderList);
          }
          break;
      }
    }
    return sum;
  }

  /**
   * Runs on the worker thread and throws WSError(NET_UNAVAILABLE) before any request when offline.
   * It posts the trimmed keyword, length 10 and, except for the first page, the cursor as qId,
   * signed with AppContext.getLtLoginKey, and returns the parsed qstnList.
   */
  private List<QuestionVO> fetchData(String questionId)  throws WSError {
    if (!Tools.isNetAvail(this)) {
      throw new WSError(A.NET_UNAVAILABLE);
    }
    Map<String, String> params = new HashMap<>();
    params.put("word", keyWords.getText().toString().trim());
    params.put("length",String.valueOf(10));
    if(!"-1".equals(questionId))
    {
      params.put("qId",questionId);
    }


    String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
        "https://v.example/mes/user/getquestion");

    return LefuTMsgParser.parseDroiderData(rev).qstnList;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.send_key_001:
        startSend();
        break;
      case R.id.main_head_back:
        finish();
        break;
      default:
        break;
    }
  }

  private void startSend()
  {
    // A blank or whitespace-only keyword only shows a hint and starts no request.
    if ("".equals(keyWords.getText().toString().trim())) {
      Tools.showToast(this,getString(R.string.os_btn_input_hint));
    } else {
      Tools.showDialog(this);
      // Clearing first makes onLoadMore request page one with action A.LISTVIEW_ACTION_REFRESH. The
      // dialog shown here is closed by the handler.
      qstnList.clear();
      // Redraw before startLoadMore so the old results disappear while page one loads.
      lvQstnAdapter.notifyDataSetChanged();
      lvQstn.startLoadMore(true);
    }

  }


  /**
   * The back key finishes the activity directly and reports the event as handled; other keys get
   * default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean flag;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      flag = true;
    } else {
      flag = super.onKeyDown(keyCode, event);
    }
    return flag;
  }



  @Override
  public void onRefresh() { }

  @Override
  public void onLoadMore() {
    if (qstnList.isEmpty())
    {
      loadLvData("-1", listDataHandler,
          A.LISTVIEW_ACTION_REFRESH);
    }
    else
    {
      // The last shown item's qId is handed to fetchData, which sends it as qId.
      String lastOrderId = qstnList.get(qstnList.size() - 1).qId;
      loadLvData(lastOrderId, listDataHandler,
          A.LISTVIEW_ACTION_SCROLL);
    }
  }
}
