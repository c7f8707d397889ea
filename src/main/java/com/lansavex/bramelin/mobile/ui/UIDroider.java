/*
 * Displays a keyword-searchable, paged list of QuestionVO items and pages through it as the user
 * scrolls. Tapping send clears the list and starts a load. onLoadMore then picks a first-page
 * request or a next-page request that uses the last item's qId as the cursor. loadLvData runs
 * fetchData on a worker thread and posts the result or a WSError to a Handler, which merges the
 * data into qstnList through handleLvData. The isSending flag allows one request at a time: it is
 * set when a load starts and cleared in handleMessage.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.DroiderAdapter;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIDroider extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener{
    /**android线程同步对象*/
	private Handler listDataHandler;
    private AutoRefreshListView lvQstn;
    private DroiderAdapter lvQstnAdapter;
    /**
     * Backing list for the adapter; handleLvData and startSend both modify it.
     */
    private List<QuestionVO> qstnList = new ArrayList<QuestionVO>();
    /**
     * Set by loadLvData and reset in handleMessage, so overlapping load-more triggers are dropped
     * while a request is in flight.
     */
    private boolean isSending = false;
    private EditText keyWords;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_droider_ui);
        initViews();
        initListView();
    }
    
    /**
     * 初始化界面组件
     */
    private void initViews(){
	    ((TextView)findViewById(R.id.main_head_title)).setText(R.string.sc_online_service);
	    findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
	    findViewById(R.id.main_head_back).setOnClickListener(this);
	    findViewById(R.id.send_key_001).setOnClickListener(this);
	    keyWords = (EditText) findViewById(R.id.key_words_et);
    }
    
    /**
     * 初始化列表
     */
    private void initListView(){
    	lvQstnAdapter = new DroiderAdapter(UIDroider.this, qstnList, R.layout.me_droider_listitem);
		lvQstn = (AutoRefreshListView) findViewById(R.id.droider_listview);
		lvQstn.enablePullRefresh(false);
		lvQstn.enablePullLoad(true);
		lvQstn.setAdapter(lvQstnAdapter);
		lvQstn.setAutoListListener(UIDroider.this);
		lvQstn.setPageSize(10);
		// The page size of 10 matches setPageSize and the "length" parameter sent by fetchData.
		listDataHandler = getLvHandler(lvQstn, lvQstnAdapter, 10);
		// listDataHandler is assigned before this call, so the first load has a handler to post
		// to. That load sends whatever the search box holds, which at start is normally empty.
		if(qstnList.isEmpty()) lvQstn.startLoadMore(true);
    }
    
    /**
     * 异步加载列表数据
     * @param indexId 分页索引ID
     * @param handler android多线程同步组件
     * @param action 请求操作类型（MeA.LISTVIEW_ACTION_INIT、MeA.LISTVIEW_ACTION_REFRESH、MeA.LISTVIEW_ACTION_SCROLL）
     */
    private void loadLvData(final String indexId, final Handler handler, final int action){
        if(isSending ) return;
        isSending = true;
		new Thread(){
			public void run() {
				// Any other action value makes the thread do nothing and post no message.
				if(action == MeA.LISTVIEW_ACTION_REFRESH || 
				   action == MeA.LISTVIEW_ACTION_SCROLL ||
				   action == MeA.LISTVIEW_ACTION_INIT){
				    try {
				        // fetchData does network I/O here, off the UI thread.
				        List<QuestionVO> lst = fetchData(indexId);
				        // 832: 数据加载成功, HANDLE_ERR: 出错
				        UIHelper.sendMsgToHandler(handler, 832, action, lst);
				    } catch (WSError e) {
				    	UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
				    } catch (Exception e) {
				    	MeA.e("final err,", e);
				    	// Any other failure is wrapped as WSError(FINAL_ERR), so the handler can always
				    	// cast the error object to WSError.
				    	UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action,
				    			new WSError(MeA.FINAL_ERR));
				    }
				}
			}
		}.start();	    	    
    }
    
    /**
     * 返回与其他线程通讯的android组件
     * @param lv AutoRefreshListView
     * @param adapter Adapter
     * @param pageSize 每页的显示条目数
     * @return android组件Handler
     */
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize){
    	// A Handler built with no Looper binds to the creating thread, here the main thread from
    	// onCreate, so handleMessage can touch views.
    	return new Handler() {
			public void handleMessage(Message msg) {
			    MeTools.closeDialog();
			    isSending = false;
				if(msg.what == 832){
				    // For example, 10 fetched rows of which 2 were already shown still pass 10 to
				    // setResultSize, because the returned count is taken before duplicates are
				    // removed.
				    int newDataSum = handleLvData(msg.obj, msg.arg1);
				    lvQstn.setResultSize(newDataSum);
				    lv.stopLoadMore(UIDroider.this.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				}else if(msg.what == MeA.HANDLE_ERR){
				    lvQstn.setResultSize(-1);
				    WSError err = (WSError)msg.obj;
				    // Error code 833 goes to UIHelper.commErrProcess. Other errors try
				    // showCommonErr and fall back to a toast of the message.
				    if(err.getErrCode() == 833){
				    	UIHelper.commErrProcess(UIDroider.this, err);
				    } else {
				    	if(!MeTools.showCommonErr(UIDroider.this, err))
				    		MeTools.showToast(UIDroider.this, err.getMessage());
				    }
				}
				// Runs after every message, success or error.
				lv.stopRefresh();
			}
		};
    }
    
    /**
     * 对获取到的问题列表进行处理
     * @param obj
     * @param actiontype
     * @return int 解析后数据条目数
     */
    @SuppressWarnings("unchecked")
    private int handleLvData(Object obj, int actiontype){
    	int sum = 0;
    	List<QuestionVO> newOrderList = (List<QuestionVO>)obj;
        // An empty result leaves qstnList as it is and returns 0.
        if(!newOrderList.isEmpty()){
        	sum = newOrderList.size();
            switch (actiontype) {
                case MeA.LISTVIEW_ACTION_INIT:
                	qstnList.clear();
                	qstnList.addAll(newOrderList);
                    break;
                case MeA.LISTVIEW_ACTION_REFRESH:
                	qstnList.clear();
                	qstnList.addAll(newOrderList);
                    break;
                case MeA.LISTVIEW_ACTION_SCROLL:
                	if(qstnList.size() > 0){
                		for(QuestionVO newOrder : newOrderList){
                			boolean exist = false;
                			for(QuestionVO order : qstnList){
                				// Deduplication by qId. With shown qIds [a, b] and a new page [b,
                				// c], only c is appended. This is a linear scan per new item.
                				if(order.qId.equals(newOrder.qId)){
                					exist = true;
                					break;
                				}
                			}
                			if(!exist)
                				qstnList.add(newOrder);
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
     * 抓取接口中的数据
     * @param questionId 分页索引ID
     * @return List
     */
    private List<QuestionVO> fetchData(String questionId) throws WSError{
    	// Without a network, NET_UNAVAILABLE is raised before any request is built.
    	if(!MeTools.isNetAvail(this))
		    throw new WSError(MeA.NET_UNAVAILABLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("word", keyWords.getText().toString().trim());
		params.put("length", String.valueOf(10));
		// "-1" marks a first-page request, so no qId cursor is sent.
		if(!"-1".equals(questionId)) params.put("qId", questionId);
        // The request is authenticated with AppContext.getLtLoginKey(). Parse errors surface as
        // non-WSError exceptions and are wrapped as FINAL_ERR by loadLvData.
        String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://service.example/customerapp/user/getquestion");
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
		}
	}
	
	/**
	 * 开始文本搜索
	 */
    private void startSend(){
        // A blank keyword only shows a hint and starts no request.
        if("".equals(keyWords.getText().toString().trim())){
            MeTools.showToast(this, getString(R.string.os_btn_input_hint));
        } else {
            MeTools.showDialog(this);
            // The list is emptied before loading, so onLoadMore sends MeA.LISTVIEW_ACTION_REFRESH with
            // "-1" and fetches the first page for the new keyword.
            qstnList.clear();
            lvQstnAdapter.notifyDataSetChanged();
            // The dialog opened above is closed by closeDialog in handleMessage once the load
            // finishes.
            lvQstn.startLoadMore(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag = false;
        // Back finishes the activity and returns true, so the key is consumed. Other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            flag = true;
        } else flag = super.onKeyDown(keyCode, event);
        
        return flag;
    }

	@Override
	public void onLoadMore() {
		// An empty list means a new search or the first load, so a REFRESH with "-1" replaces any
		// content.
		if(qstnList.isEmpty()){
		    loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
		} else {
		    // Otherwise the last shown qId is the cursor for the next page, and SCROLL appends to
		    // the list.
		    String lastOrderId = qstnList.get(qstnList.size() - 1).qId;
		    loadLvData(lastOrderId, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL); 
		}
	}

	@Override
	public void onRefresh() {
		
	}

}
