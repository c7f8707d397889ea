/*
 * Turns the JSON text of server replies into result beans, with one static parser per kind of
 * reply. Most parsers first pass the text to checkMsg, and an object carrying errCode becomes a
 * WSError tagged with that parser's number. Otherwise the text is parsed again and fields are
 * copied across, with getString for keys that must be present and optString for keys that may be
 * absent. Four parsers return null on a business error instead of throwing.
 * parseBBbtUndoTransResult, paraTYResultT and parseImagePathResultCeshi skip checkMsg and never
 * throw WSError.
 */
package com.bramelin.mobile.client.message;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.lansavex.bramelin.mobile.client.bean.ishua.MerchantInfoBean;
import com.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
import com.bramelin.mobile.client.bean.ishua.T0ProgressData;
import com.bramelin.mobile.client.bean.lefut.AppUpdateResult;
import com.bramelin.mobile.client.bean.lefut.AutoCompletBean;
import com.bramelin.mobile.client.bean.lefut.AutoCompletList;
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.bramelin.mobile.client.bean.lefut.BBPOSTransResult;
import com.bramelin.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.bramelin.mobile.client.bean.lefut.CCPBResult;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
import com.bramelin.mobile.client.bean.lefut.DevStatcResult;
import com.bramelin.mobile.client.bean.lefut.DroiderResult;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.bramelin.mobile.client.bean.lefut.GetSignPicResult;
import com.bramelin.mobile.client.bean.lefut.HistoryBean;
import com.bramelin.mobile.client.bean.lefut.HistorylistResult;
import com.bramelin.mobile.client.bean.lefut.HqbAtRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.bramelin.mobile.client.bean.lefut.HqbGetBuyResult;
import com.bramelin.mobile.client.bean.lefut.HqbMainScreenResult;
import com.bramelin.mobile.client.bean.lefut.HqbProfitListResult;
import com.bramelin.mobile.client.bean.lefut.HqbProfitVO;
import com.bramelin.mobile.client.bean.lefut.HqbProtocolResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollInResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutListResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutVO;
import com.bramelin.mobile.client.bean.lefut.HqbRollinListResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollinVO;
import com.bramelin.mobile.client.bean.lefut.HqbSellResult;
import com.bramelin.mobile.client.bean.lefut.KJCardVO;
import com.bramelin.mobile.client.bean.lefut.KcRecorderResult;
import com.bramelin.mobile.client.bean.lefut.KjfkPayResult;
import com.bramelin.mobile.client.bean.lefut.KjskSetOderResult;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.bramelin.mobile.client.bean.lefut.LoginResult;
import com.bramelin.mobile.client.bean.lefut.MainScreenResult;
import com.bramelin.mobile.client.bean.lefut.NoticeResult;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;
import com.bramelin.mobile.client.bean.lefut.OwnDevResult;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;
import com.bramelin.mobile.client.bean.lefut.PayResult;
import com.bramelin.mobile.client.bean.lefut.PaymentVO;
import com.bramelin.mobile.client.bean.lefut.PlayerTransferBean;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;
import com.bramelin.mobile.client.bean.lefut.SettleCardResult;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;
import com.bramelin.mobile.client.bean.lefut.TYResult;
import com.bramelin.mobile.client.bean.lefut.TransDetailResult;
import com.bramelin.mobile.client.bean.lefut.TransOrderResult;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;
import com.bramelin.mobile.client.bean.lefut.TransSumResult;
import com.bramelin.mobile.client.bean.lefut.TransSumVO;
import com.bramelin.mobile.client.bean.lefut.UploadPicResult;
import com.bramelin.mobile.client.bean.lefut.Yhktype;
import com.bramelin.mobile.client.bean.plug.TokenBean;
import com.bramelin.mobile.client.bean.request.Imagepath;
import com.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.bramelin.mobile.http.facade.BusErr;
import com.bramelin.mobile.http.facade.LefuTUtils;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.okhttp.responseBean.AppUpdate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 消息解析器
 */
public class LefuTMsgParser {
	/**
	 * Every parser here is static and stateless except for path, which parseImagePathResultCeshi
	 * shares across all its calls. Business errors are tagged with a per-parser number in WSError.
	 * A malformed reply becomes SERVER_ERR with "E000" unless a method says otherwise.
	 */
	private static Imagepath path = new Imagepath();
    
	/**
	 * 所有json解析,先判断
	 */
    private static BusErr checkMsg(String msg) throws WSError{
        // Returns a BusErr only for an object that has errCode, and then errMsg must also be
        // present. If errMsg is missing, getString throws, the text is retried below as an array,
        // that retry fails, and the result is SERVER_ERR "E000". A top-level JSON array passes with null,
        // so a caller that then builds a JSONObject from it still fails with SERVER_ERR in its own catch.
        JSONObject obj ;
        BusErr err = null;
        try {
            obj = new JSONObject(msg);
            if (obj.has("errCode")) {
                // getString coerces non-string values, so a numeric errCode such as 5 is stored as
                // the text "5". errMsg is handled the same way.
                String errCode = obj.getString("errCode");
                String errMsg = obj.getString("errMsg");
                err = new BusErr(errCode, errMsg);
                }
        } catch (JSONException e) {
        	 // Control reaches here when the text is not a JSON object, or when the object has
        	 // errCode but no errMsg. The array probe below then decides between returning null
        	 // and throwing SERVER_ERR.
        	 LefuLogger.e("json err,", e);
            try {
                // The parsed array is discarded. Success only shows that the text was valid JSON,
                // so err stays null and the caller goes on to its own parsing.
                new JSONArray(msg);
            } catch (JSONException e1) {
            	 LefuLogger.e("json err,", e);
                 throw new WSError(A.SERVER_ERR, "E000");
            }
        }
      return err;
   }
    /**
     * 
     * parseHQBRollOutData:(活期宝赎回数据解析). <br/>
     */
    public static HqbRollOutResult parseHQBRollOutData(String msg) throws WSError {
    	HqbRollOutResult result = new HqbRollOutResult();

    	BusErr busErr = checkMsg(msg);
    	// This parser puts the server's errMsg text into the WSError. Every other parser here that
    	// throws on a business error passes errCode instead.
    	if(busErr!=null)
    		throw new WSError(848, busErr.errMsg);
    	
        JSONObject obj;
        try{
            obj = new JSONObject(msg);
            // result is required. A reply without it becomes SERVER_ERR even if reason is present.
            result.result = obj.getString("result");
            // Only "ERROR" reads reason, and reason must then exist. Any result other than "ERROR"
            // or "23", for example "SUCCESS", returns with reason set to null.
            if ("ERROR".equals(result.result)){
            	result.reason = obj.getString("reason");
            }else if ("23".equals(result.result)){
            	// WSError is not a JSONException, so this 1113 error for result "23" leaves the
            	// method as is instead of being turned into SERVER_ERR by the catch below.
            	throw new WSError(1113,result.result);
            } else {
            	result.reason = null;
            }
            return result;
        }catch(JSONException e){
            throw new WSError(A.SERVER_ERR, "E000");
        }
        
    }
    
    /**
     * 
     * parseHQBRollInData:(活期宝转入数据解析). <br/>
     */
    public static HqbRollInResult parseHQBRollInData(String msg) throws WSError {
    	
    	HqbRollInResult result = new HqbRollInResult();
    	
    	BusErr busErr = checkMsg(msg);
        // Business errors are tagged 840 and carry errCode rather than errMsg, unlike the roll-out
        // parser above.
        if(busErr!=null)
            throw new WSError(840, busErr.errCode);
        
        JSONObject obj;
        try {
        	obj = new JSONObject(msg);
            // The branching matches parseHQBRollOutData. "ERROR" requires reason, "23" throws 1113
            // carrying "23" past the JSONException catch, and anything else clears reason.
            result.result = obj.getString("result");
            if ("ERROR".equals(result.result)){
            	result.reason =  obj.getString("reason");
            }else if ("23".equals(result.result)){
            	throw new WSError(1113,result.result);
            }else{
            	result.reason = null;
            }
        } catch (JSONException e) {
       	  
        	LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        
    	return result;
    	
    }
    public static HqbMainScreenResult parseHQBMainScreenData(String msg)throws WSError{
    	// All ten keys are required, so a single missing one turns the whole reply into SERVER_ERR
    	// "E000". transitBalance is filled from the key "availableTransitBalance".
    	HqbMainScreenResult result = new HqbMainScreenResult();
    	BusErr busErr = checkMsg(msg);
    	if(busErr!= null){
    		// Tag 838 is used only by this parser.
    		throw new WSError(838, busErr.errCode);
    	}
    	JSONObject obj;
    	try {
    		obj = new JSONObject(msg);
    		result.totalAmount = obj.getString("totalAmount");
    		result.totalInterest = obj.getString("totalInterest");
    		result.yestodayInterest = obj.getString("yestodayInterest");
    		result.tenThousandToday = obj.getString("tenThousandToday");
    		result.incomeThisWeek = obj.getString("incomeThisWeek");
    		result.incomeThisMonth = obj.getString("incomeThisMonth");
    		result.transitBalance = obj.getString("availableTransitBalance");
    		result.investAmount = obj.getString("investAmount");
    		result.earningsTime = obj.getString("earningsTime");
    		result.autoStatus = obj.getString("autoStatus");
		} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return result;
    }
    
	/**
	 * parseUploadPic:(图片上传结果)<br/>
	 */
	public static UploadPicResult parseUploadPic(String msg) throws WSError {
		UploadPicResult result = new UploadPicResult();

		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			throw new WSError(825, busErr.errCode);
		}

		JSONObject obj;

		try {
			obj = new JSONObject(msg);
			// Only the msg key is read, and getString coerces it to text. A reply lacking msg
			// becomes SERVER_ERR even when it is otherwise a valid object.
			result.resultMsg = obj.getString("msg");
		} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}

		return result;
	}
    
    public static FindUsrNameResult parseFindUsrName(String msg) throws WSError{
        JSONObject obj ;
        FindUsrNameResult result = new FindUsrNameResult();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(823, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // The server keys returnKey and returnMsg are stored as resultCode and resultMsg. Both
            // are required.
            result.resultCode = obj.getString("returnKey");
            result.resultMsg = obj.getString("returnMsg");
            } catch (JSONException e) {
            	LefuLogger.e("json parse err,", e);
            	throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
    public static OwnDevResult parseOwnDevData(String msg) throws WSError{
        JSONObject obj ;
        OwnDevResult result = new OwnDevResult();
        ArrayList<OwnDeviceVO> devList = new ArrayList<OwnDeviceVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(817, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // posList is required. An empty array yields an empty devList rather than null, while
            // a missing key or a non-array value becomes SERVER_ERR.
            JSONArray childObject = obj.getJSONArray("posList");
            
            for (int i = 0; i < childObject.length(); i++) {
                // Each posList element must be a JSON object. Any other element makes the cast
                // throw ClassCastException, which this catch does not turn into SERVER_ERR.
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                OwnDeviceVO dev = new OwnDeviceVO();
                
                dev.setPosId(orderObj.getString("posId"));
                // The serial is stored with an "S/N:" prefix, so a posSn of "A1234" becomes
                // "S/N:A1234". Code that needs the bare serial must strip the prefix.
                dev.setPosSn("S/N:"+orderObj.getString("posSn"));
                dev.setType(orderObj.getString("type"));
                // bindPhoneNo is the only optional key per device. Its absence is stored as an
                // empty string, never null.
                if(orderObj.has("bindPhoneNo")){
                    dev.setBindPhoneNo(orderObj.getString("bindPhoneNo"));
                } else {
                    dev.setBindPhoneNo("");
                }
                
                devList.add(dev);
                
            }
            
            result.devList = devList;
           
            } catch (JSONException e) {
            	LefuLogger.e("json parse err,", e);
                throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
    static public GetSignPicResult parseSignPicData(InputStream is) throws WSError{
        GetSignPicResult signPicResult = new GetSignPicResult();
        // A null stream is rejected before any reading, with the same SERVER_ERR "E000" used for
        // parse failures.
        if (is == null){
            throw new WSError(A.SERVER_ERR, "E000");
        } 
        
        try {
            // The whole stream is read into memory before any decision is made. The catch below
            // handles any Exception thrown while reading or decoding.
            byte[] imagedata = LefuTUtils.streamToBytes(is);
            // The log copes with a null array, but if streamToBytes gives null the length check
            // below throws, and the catch turns that into SERVER_ERR "E000".
            LefuLogger.i("imagedata size:"+(imagedata!=null?imagedata.length:0));
            // A body shorter than 50 bytes is treated as a text reply. A 12-byte body, for
            // example, becomes errCode as a String built with the platform default charset, and
            // bitmap stays null. A body of 50 bytes or more is decoded as an image.
            if (imagedata.length < 50) {
                signPicResult.errCode = new String(imagedata);
                signPicResult.bitmap = null;
            } else {
                signPicResult.bitmap = null;
                // decodeByteArray returns null for bytes it cannot decode, and errCode is still
                // set to "succ" afterwards. A "succ" errCode can therefore come with a null
                // bitmap.
                signPicResult.bitmap = BitmapFactory.decodeByteArray(imagedata, 0,
                        imagedata.length, new BitmapFactory.Options());
                signPicResult.errCode = "succ";
            }

            return signPicResult;
        } catch (Exception e) {
        	LefuLogger.e("sign pic parse failed:", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
    
    public static SettleCardResult parseSettleCardData(String msg) throws WSError{
        JSONObject obj ;
        SettleCardResult result = new SettleCardResult();
        ArrayList<SettleCardVO> cardList = new ArrayList<SettleCardVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(805, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // settleAccountList is required, and bankAccountNo, openBankName and priority are
            // required in every entry. One incomplete entry fails the whole list.
            JSONArray childObject = obj.getJSONArray("settleAccountList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                SettleCardVO settle = new SettleCardVO();
                
                settle.bankAccountNo = orderObj.getString("bankAccountNo");
                settle.openBankName = orderObj.getString("openBankName");
                settle.priority = orderObj.getString("priority");
                // startSettleAmount is optional. When it is absent, the field keeps whatever value
                // SettleCardVO was constructed with.
                if(orderObj.has("startSettleAmount")){
                    settle.startSettleAmount = orderObj.getString("startSettleAmount"); 
                }
                cardList.add(settle);
                
                
            }
            
            // priority is compared as text, not as a number. "10" sorts before "2", so the
            // priorities "1", "10" and "2" stay in that order.
            Comparator<SettleCardVO> comparator = new Comparator<SettleCardVO>(){
                @Override
                public int compare(SettleCardVO s1, SettleCardVO s2) {
                    return s1.priority.compareTo(s2.priority);
                }
            };
            
            // Collections.sort is stable, so cards with equal priority keep the order the server
            // sent them in.
            Collections.sort(cardList,comparator);  
          
            // seq is assigned after sorting and starts at 1. Three cards get "1", "2" and "3" in
            // priority order, whatever their positions in the reply.
            for(int i=0;i<cardList.size();i++){
                SettleCardVO stt = cardList.get(i);
                stt.seq = String.valueOf(i+1);
            }
            
            result.cardList = cardList;
           
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
    public static TransSumResult parseTransSumData(String msg) throws WSError{
        JSONObject obj ;
        TransSumResult result = new TransSumResult();
        ArrayList<TransSumVO> sumList = new ArrayList<TransSumVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(807, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // tradeList must be present as an array. An empty array gives an empty sumList.
            JSONArray childObject = obj.getJSONArray("tradeList");
            // All five keys of each trade item are required. One item missing a key fails the
            // whole list with SERVER_ERR.
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                TransSumVO sum = new TransSumVO();
                
                sum.customerNo = orderObj.getString("customerNo");
                // Only transAmount passes through LefuTUtils.formatAmount. The count, time and
                // names are stored as received.
                sum.transAmount =  LefuTUtils.formatAmount(orderObj.getString("transAmount"));
                sum.transNum = orderObj.getString("transNum");
                sum.orderTime = orderObj.getString("orderTime");
                sum.customerName = orderObj.getString("customerName");
                
                sumList.add(sum);
                
            }
            result.sumList = sumList;
           
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    

    public static NoticeResult parseNoticeData(String msg) throws WSError{
        JSONObject obj ;
        NoticeResult result = new NoticeResult();
        ArrayList<NoticeVO> noticeList = new ArrayList<NoticeVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(776, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // bulletinList is required, and each bulletin needs bulletinId, title, effTime and
            // extTime.
            JSONArray childObject = obj.getJSONArray("bulletinList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                NoticeVO notice = new NoticeVO();
                
                notice.bulletinId = orderObj.getString("bulletinId");
                notice.title = orderObj.getString("title");
                notice.effTime = orderObj.getString("effTime");
                notice.extTime = orderObj.getString("extTime");
                // showSeq is the 1-based position in the reply, so the third bulletin gets "3".
                // Nothing is sorted here, unlike parseSettleCardData.
                notice.showSeq = String.valueOf(i+1);
                noticeList.add(notice);
                
            }
            result.noticeList = noticeList;
           
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
    public static PayResult parsePayOrderData(String msg) throws WSError{
        JSONObject obj ;
        PayResult result = new PayResult();
        ArrayList<PaymentVO> orderList = new ArrayList<PaymentVO>();
        BusErr busErr = checkMsg(msg);
        // Tag 788 is shared with parseCCPBData, so the number alone does not show which of the two
        // parsers failed.
        if(busErr!=null)
            throw new WSError(788, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            JSONArray childObject = obj.getJSONArray("settleList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                PaymentVO order = new PaymentVO();
                
                order.settleId = orderObj.getString("settleId");
                order.settleDate = orderObj.getString("settleDate");
                // settleAmount, settleFee and remitAmount go through formatAmount, and remitAmount
                // is stored as payAmount. settleStatus is stored as status.
                order.settleAmount = LefuTUtils.formatAmount(orderObj.getString("settleAmount"));
                order.settleFee = LefuTUtils.formatAmount(orderObj.getString("settleFee"));
                order.status = orderObj.getString("settleStatus");
                order.payAmount = LefuTUtils.formatAmount(orderObj.getString("remitAmount"));
                // failMessage is optional and is left unset when absent. Every other per-entry key
                // is required.
                if(orderObj.has("failMessage")){
                    order.failMessage = orderObj.getString("failMessage");
                }
                orderList.add(order);
                
            }
            result.orderList = orderList;
           
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    public static CCPBResult parseCCPBData(String msg) throws WSError{
        JSONObject obj ;
        CCPBResult result = new CCPBResult();
        ArrayList<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(788, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // paybackList is required. Each entry needs id, creditCardNo, paybackAmount,
            // createTime and status, and only paybackAmount goes through formatAmount.
            JSONArray childObject = obj.getJSONArray("paybackList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                CCPBVO ccpb = new CCPBVO();
                
                ccpb.id = orderObj.getString("id");
                ccpb.creditCardNo = orderObj.getString("creditCardNo");
                ccpb.paybackAmount = LefuTUtils.formatAmount(orderObj.getString("paybackAmount"));
                ccpb.createTime = orderObj.getString("createTime");
                ccpb.status = orderObj.getString("status");
                
                ccpbList.add(ccpb);
                
            }
            result.ccpbList = ccpbList;
           
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }

    public static TransOrderResult parseTransOrderData(String msg) throws WSError{
        JSONObject obj ;
        TransOrderResult result = new TransOrderResult();
        ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(786, busErr.errCode);
        
        try {
            obj = new JSONObject(msg);
            // orderList is required. Each entry needs seven string keys plus haveSignPic, so one
            // short entry fails the whole list.
            JSONArray childObject = obj.getJSONArray("orderList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                TransOrderVO order = new TransOrderVO();
                
                order.orderId = orderObj.getString("orderId");
                order.externalId = orderObj.getString("externalId");
                order.amount = orderObj.getString("amount");
                order.pan = orderObj.getString("pan");
                order.createTime = orderObj.getString("createTime");
                order.status = orderObj.getString("status");
                order.customerNo = orderObj.getString("customerNo");
                // Android's getBoolean also accepts the strings "true" and "false". Any other
                // value throws, and the whole list becomes SERVER_ERR.
                order.haveSignPic = orderObj.getBoolean("haveSignPic");
                // issuer is optional, and optString gives an empty string when it is absent.
                order.issuer = orderObj.optString("issuer");
                orderList.add(order);
                
            }
            result.orderList = orderList;
           
            } catch (JSONException e) {
            	LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }

    
    public static DroiderResult parseDroiderData(String msg) throws WSError{
        JSONObject obj ;
        DroiderResult result = new DroiderResult();
        ArrayList<QuestionVO> qstnList = new ArrayList<QuestionVO>();
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(833, busErr.errCode);
        try {
            obj = new JSONObject(msg);
            // questionList must be an array, and each question needs qId, question and answer. One
            // incomplete entry fails the whole list.
            JSONArray childObject = obj.getJSONArray("questionList");
            
            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject)childObject.opt(i);
                QuestionVO qstn = new QuestionVO();
                
                qstn.qId = orderObj.getString("qId");
                qstn.question = orderObj.getString("question");
                qstn.answer = orderObj.getString("answer");
                
                qstnList.add(qstn);
                
            }
            result.qstnList = qstnList;
           
            } catch (JSONException e) {
            	LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
    public static TransDetailResult parseTransDetailData(String msg) throws WSError{
        JSONObject obj ;
        TransDetailResult result = new TransDetailResult();
        
        BusErr busErr = checkMsg(msg);
        if(busErr!=null)
            throw new WSError(801, busErr.errCode);
        
        try {
            // Nineteen keys are required, from amount through responseMessage, and any one missing
            // becomes SERVER_ERR. haveSignPic is kept as text here, whereas parseTransOrderData
            // reads it as a boolean.
            obj = new JSONObject(msg);
            result.amount = obj.getString("amount");
            result.pan = obj.getString("pan");
            result.createTime = obj.getString("createTime");
            result.status = obj.getString("status");
            
            result.customerNo = obj.getString("customerNo");
            result.transType = obj.getString("transType");
            result.issuer = obj.getString("issuer");
            result.posCati = obj.getString("posCati");
            result.posBatch = obj.getString("posBatch");
            result.cardType = obj.getString("cardType");
            result.externalId = obj.getString("externalId");
            result.customerOrderCode = obj.getString("customerOrderCode");
            result.posRequestId = obj.getString("posRequestId");
            
            result.creditStatus = obj.getString("creditStatus");
            result.haveSignPic = obj.getString("haveSignPic");
            result.uploadSignPicType = obj.getString("uploadSignPicType");
            result.fee = obj.getString("customerFee");// 单笔交易手续费
            result.responseCode = obj.getString("responseCode");
            result.responseMessage = obj.getString("responseMessage");
            
            //authorizationCode
            if(obj.has("authorizationCode")){
                result.authorizationCode = obj.getString("authorizationCode");
            }else {
                result.authorizationCode = "";
            }
           
            
            } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
            }
        return result;
    }
    
	public static MainScreenResult parseMainScreenData(String msg)
			throws WSError {
		JSONObject obj;
		MainScreenResult result = new MainScreenResult();
		ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();
		BusErr busErr = checkMsg(msg);
		if (busErr != null)
			throw new WSError(774, busErr.errCode);

		try {
			obj = new JSONObject(msg);
			// All nine summary keys are required, and orderList must also be present as an array.
			result.customerShortName = obj.getString("customerShortName");
			result.customerNo = obj.getString("customerNo");
			result.unsettledAmount = obj.getString("unsettledAmount");
			result.transAmount = obj.getString("transAmount");
			result.transNum = obj.getString("transNum");
			result.settleInfo = obj.getString("settleInfo");
			result.settleDate = obj.getString("settleDate");
			result.totalAmount = obj.getString("totalAmount");
			result.lsyFeeAmount = obj.getString("lsyFeeAmount");

			JSONArray childObject = obj.getJSONArray("orderList");

			for (int i = 0; i < childObject.length(); i++) {
				JSONObject orderObj = (JSONObject) childObject.opt(i);
				TransOrderVO order = new TransOrderVO();

				// Entries reuse TransOrderVO but fill only amount (from orderAmount), createTime
				// and status. orderId, pan, haveSignPic and the other fields keep their
				// constructed values.
				order.amount = orderObj.getString("orderAmount");
				order.createTime = orderObj.getString("createTime");
				order.status = orderObj.getString("status");
				orderList.add(order);

			}
			result.orderList = orderList;

		} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return result;
	}
    
	public static boolean parseChgPwd(String msg) throws WSError{
		JSONObject obj ;
		
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(792, busErr.errCode);
		
		try {
			obj = new JSONObject(msg);
			// A msg value that is not a string throws ClassCastException, which passes through
			// uncaught. Anything other than "SUCCESS" gives SERVER_ERR "E001", and that WSError is not a
			// JSONException, so it escapes the catch. Parse failures give "E002" rather than the
			// usual "E000". The method returns only true.
			String result = (String) obj.get("msg");  
			if(!"SUCCESS".equals(result))
				throw new WSError(A.SERVER_ERR, "E001");
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E002");
		}
		return true;
	}
	
	public static boolean parseFindPwd(String msg) throws WSError{
		JSONObject obj ;
		
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(772, busErr.errCode);
		
		try {
			obj = new JSONObject(msg);
			// The rules of parseChgPwd apply here, with business errors tagged 772.
			String result = (String) obj.get("msg");  
			if(!"SUCCESS".equals(result))
				throw new WSError(A.SERVER_ERR, "E001");
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E002");
		}
		return true;
	}
	
	public static boolean parseLogout(String msg) throws WSError{
		JSONObject obj ;
		
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(790, busErr.errCode);
		
		try {
			obj = new JSONObject(msg);
			// The rules of parseChgPwd apply here, with business errors tagged 790.
			String result = (String) obj.get("msg");  
			if(!"SUCCESS".equals(result))
				throw new WSError(A.SERVER_ERR, "E001");
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E002");
		}
		return true;
	}
	

	public static LoginResult parseLogin(String msg) throws WSError{
		JSONObject obj ;
		LoginResult login = new LoginResult();
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(770, busErr.errCode);
	
		try {
			obj = new JSONObject(msg);
			// customerNo and loginKey are both required. A reply carrying only one of them becomes
			// SERVER_ERR and no bean is returned.
			login.customerNo = obj.getString("customerNo");  
			login.loginKey = obj.getString("loginKey");
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return login;
	}
	
	public static AppUpdateResult parseAppUpdate(String msg) throws WSError{
		JSONObject obj ;
		AppUpdateResult result = new AppUpdateResult();
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(803, busErr.errCode);
	
		try {
			obj = new JSONObject(msg);
			// Android's getInt also accepts a numeric string such as "2". A non-numeric value
			// becomes SERVER_ERR. The URL is read from the key spelled "updateURL".
			result.updateType = obj.getInt("updateType");  
			result.updateUrl = obj.getString("updateURL");
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return result;
	}
	
	public static DevStatcResult parseDevStatc(String msg) throws WSError{
		JSONObject obj ;
		DevStatcResult result = new DevStatcResult();
		BusErr busErr = checkMsg(msg);
		if(busErr!=null)
			throw new WSError(835, busErr.errCode);
		
		try {
			obj = new JSONObject(msg);
			// The server key result is stored as resultCode and is required. reason is optional
			// and becomes an empty string when absent, so errMsg is never null on success.
			result.resultCode = obj.getString("result");  
			if(obj.has("reason")){
   	           result.errMsg = obj.getString("reason");
       		}else
       			result.errMsg = "";
			} catch (JSONException e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return result;
	}
	
	 /**
     * 
     * praseHqbRollinListResult:(活期宝转入结果解析). <br/>
     */
	public static HqbRollinListResult praseHqbRollinListResult(String msg) throws WSError {
		HqbRollinListResult result = new HqbRollinListResult();
		ArrayList<HqbRollinVO> reList = new ArrayList<HqbRollinVO>();
		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			throw new WSError(1032, busErr.errCode);
		}
		
		JSONObject obj;
		try {
			obj = new JSONObject(msg);
			// incomeList is required. Each entry needs orderCode, createTime, amount, allowCancel
			// and orderStatus, and allowCancel is kept as text.
			JSONArray childObject = obj.getJSONArray("incomeList");
			
			for (int i = 0; i < childObject.length(); i++) {
				JSONObject object = (JSONObject) childObject.opt(i);
				HqbRollinVO depositVO = new HqbRollinVO();
				depositVO.orderCode = object.getString("orderCode");
				depositVO.createTime = object.getString("createTime");
				depositVO.amount = object.getString("amount");
				depositVO.allowCancel = object.getString("allowCancel");
				depositVO.orderStatus = object.getString("orderStatus");
				reList.add(depositVO);
			}
			result.orderList = reList;
		} catch (JSONException e) {

			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}

		return result;

	}
	
	 /**
     * 
     * praseHQBCancelOrder:(活期撤销订单解析). <br/>
     */
    public static HqbCancelOrderResult praseHQBCancelOrder(String msg) throws WSError {
        HqbCancelOrderResult result = new HqbCancelOrderResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1030, busErr.errCode);
        }
        JSONObject obj;
        try {
            obj = new JSONObject(msg);
            // Unlike the roll-in and roll-out parsers, "23" gets no special handling here. reason
            // is left unset for any result other than "ERROR".
            result.result = obj.getString("result");
            if ("ERROR".equals(result.result)){
                result.reason = obj.getString("reason");
            }
            return result;
        } catch (JSONException e) {
            LefuLogger.e("json parse err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
    }
	
	
	 /**
     * 
     * praseHQBRollOutlist:(活期赎回订单). <br/>
     */
    public static HqbRollOutListResult praseHQBRollOutlist(String msg) throws WSError {
    	HqbRollOutListResult hqbRollOutlistResult = new HqbRollOutListResult();
    	ArrayList<HqbRollOutVO> reList = new ArrayList<HqbRollOutVO>();
    	BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1040, busErr.errCode);
        }
        JSONObject obj;
        
        try {
            obj = new JSONObject(msg);
            // sellList is required, and each entry needs amount, createTime, orderCode and
            // orderStatus. The list is returned from inside the try.
            JSONArray childObject = obj.getJSONArray("sellList");
            for (int i = 0; i < childObject.length(); i++) {
            	JSONObject object = (JSONObject) childObject.opt(i);
            	HqbRollOutVO hqbRollOutVO = new HqbRollOutVO();
            	hqbRollOutVO.amount = object.getString("amount");
            	hqbRollOutVO.createTime = object.getString("createTime");
            	hqbRollOutVO.orderCode = object.getString("orderCode");
            	hqbRollOutVO.orderStatus = object.getString("orderStatus");
            	reList.add(hqbRollOutVO);
            }
            
            hqbRollOutlistResult.orderList = reList;
            return hqbRollOutlistResult;
        } catch (JSONException e) {
        	LefuLogger.e("json err,", e);
            throw new WSError(A.SERVER_ERR, "E000");
        }
        
    }
    
    /**
     * 
     * praseHqbProfitListResult:(解析历史收益数据). <br/>
     */
	public static HqbProfitListResult praseHqbProfitListResult(String msg) throws WSError {
		HqbProfitListResult historyResult = new HqbProfitListResult();
		ArrayList<HqbProfitVO> reList = new ArrayList<HqbProfitVO>();
		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			// Tag 1042 is shared by this parser and the protocol, automatic roll-in and immediate
			// roll-in parsers below.
			throw new WSError(1042, busErr.errCode);
		}
		JSONObject obj;
		try {
			obj = new JSONObject(msg);
			// The array key is the lower-case userprofitlist. Each entry needs incomeAmount and
			// incomeDate.
			JSONArray childObject = obj.getJSONArray("userprofitlist");
			
			
			for (int i = 0; i < childObject.length(); i++) {
				JSONObject object = (JSONObject) childObject.opt(i);
				HqbProfitVO historyVO = new HqbProfitVO();
				historyVO.incomeAmount = object.getString("incomeAmount");
				historyVO.incomeDate = object.getString("incomeDate");
				reList.add(historyVO);
			}
			historyResult.orderList = reList;
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
	
		return historyResult;
	}
	
	/**
    * 
    * praseHqbProtocolResult:(签订协议解析). <br/>
    */
    public static HqbProtocolResult praseHqbProtocolResult(String msg) throws WSError {
    	HqbProtocolResult result = new HqbProtocolResult();
		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			throw new WSError(1042, busErr.errCode);
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(msg);
			// result is required. reason is read, and is then required, only when result is
			// "ERROR". Otherwise reason keeps its constructed value.
			result.result = jsonObject.getString("result");
			if ("ERROR".equals(result.result)){
				result.reason = jsonObject.getString("reason");
			}
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return result;
	}
    
    
    /**
	    * 
	    * praseHqbAutomaticRollinResult:(自动转入解析). <br/>
	    */
    public static HqbAutomaticRollinResult praseHqbAutomaticRollinResult(String msg) throws WSError {
    	HqbAutomaticRollinResult result = new HqbAutomaticRollinResult();
		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			throw new WSError(1042, busErr.errCode);
		}
		JSONObject object;
		try {
			object = new JSONObject(msg);
			result.result = object.getString("result");
			// autoStatus is required even when result is "ERROR". A reply without it becomes SERVER_ERR
			// and its reason is lost.
			result.autoStatus = object.getString("autoStatus");
			if ("ERROR".equals(result.result)){
				result.reason = object.getString("reason");
			}
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return result;
	}
    
    /**
     * 
     * praseHqbAtRollinResult:(活期立即转入解析). <br/>
     */
    public static HqbAtRollinResult praseHqbAtRollinResult(String msg) throws WSError {
    	HqbAtRollinResult result = new HqbAtRollinResult();
		BusErr busErr = checkMsg(msg);
		if (busErr != null) {
			throw new WSError(1042, busErr.errCode);
		}
        JSONObject object;
        try {
			object = new JSONObject(msg);
			result.result = object.getString("result");
			// getString never returns null, so calling equals on result.result cannot fail once
			// the line above has succeeded.
			if (result.result.equals("ERROR")) {
				result.reason = object.getString("reason");
			}
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return result;
	}
    
    
    public static HqbGetBuyResult parseHQGetBuyResult(String msg) throws WSError {
    	HqbGetBuyResult buyResult = new HqbGetBuyResult();
    	BusErr busErr = checkMsg(msg);
    	if(busErr != null) {
    		throw new WSError(1074, busErr.errCode);
    	}
    	JSONObject object;
    	try {
			object = new JSONObject(msg);
			// This catch covers any Exception, not just JSONException, so every failure while
			// reading becomes SERVER_ERR.
			buyResult.availableTransitBalance = object.getString("availableTransitBalance");
			buyResult.earningsTime = object.getString("earningsTime");
		} catch (Exception e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return buyResult;
    }
    

    public static HqbSellResult parseHqbSellResult(String msg) throws WSError {
    	HqbSellResult sellResult = new HqbSellResult();
       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1076, busErr.errCode);
       	}
       	
       	JSONObject object;
       	try {
			object = new JSONObject(msg);
			// accountTime and investAmount are both required. As in parseHQGetBuyResult, the catch
			// handles any Exception.
			sellResult.accountTime = object.getString("accountTime");
			sellResult.investAmount = object.getString("investAmount");
		} catch (Exception e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	return sellResult;
    }

    /**
     * 
    * parseKjfkBankCardListResult:(快速付款银行卡解析). <br/>
    */
    public static String parseKjfkBankCardListResult(String msg) throws WSError {
    	BusErr busErr = checkMsg(msg);
    	if (busErr != null) {
    		throw new WSError(1078, busErr.errCode);
    	}
    	// Returns the cardList array as JSON text, or null when the array is empty. E.g. [] gives
    	// null, while a one-card array gives that array's text. A missing or non-array cardList
    	// gives SERVER_ERR.
    	String jsolist = null;
    	JSONObject jsonObject;
    	try {
    		jsonObject = new JSONObject(msg);
    		JSONArray childObject = jsonObject.getJSONArray("cardList");
    		if (childObject.length() > 0) {
    			// optString returns the array's JSON text here. A caller receives the card list as
    			// a String and must parse it again.
    			jsolist = jsonObject.optString("cardList");
    		}else {
    			jsolist = null;
    		}
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return jsolist;
    }
    
    public static KjskSetOderResult parseKjskSetOderResult(String msg) throws WSError {
    	KjskSetOderResult result = new KjskSetOderResult();
       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1090, busErr.errCode);
       	}
       	JSONObject jsonObject;
       	try {
			jsonObject = new JSONObject(msg);
			// handlerResult is optional. A missing value gives "", which matches neither branch,
			// so the bean returns with only handlerResult set.
			result.handlerResult = jsonObject.optString("handlerResult");
			// "SUCCESS" fills the two order identifiers and "FAILED" fills the two messages. Each
			// branch leaves the other branch's fields unset.
			if ("SUCCESS".equals(result.handlerResult)) {
				result.outOrderId = jsonObject.optString("outOrderId");
				result.tradeOrderCode = jsonObject.optString("tradeOrderCode");
			}else if ("FAILED".equals(result.handlerResult)) {
				result.responseMsg = jsonObject.optString("responseMsg");
				result.errorMsg = jsonObject.optString("errorMsg");
			}
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	return result;
    }
    
    public static String paraseObjectKey(String msg,String key) throws WSError {
    	String result = null;
    	// This parser reads one key chosen by the caller from a reply object. Tag 1092 is used
    	// only here.
    	BusErr busErr = checkMsg(msg);
    	if(busErr != null) {
    		throw new WSError(1092, busErr.errCode);
    	}
    	JSONObject object;
    	try {			
			object = new JSONObject(msg);
			// optString returns "" for a missing key and coerces other values to text, so a
			// successful parse never returns the initial null. For example, key "count" with value
			// 3 gives "3".
			result = object.optString(key);
		} catch (JSONException e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return result;
    }
    
    
    public static KjfkPayResult parseKjfkPayResult(String msg) throws WSError {
    	KjfkPayResult result = new KjfkPayResult();
       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		// Tag 1080 is shared with seven other parsers below, from parseKjskTransRecorderResult
       		// to parseResponseLogin.
       		throw new WSError(1080, busErr.errCode);
       	}
       	JSONObject jsonObject;
       	try {
			jsonObject = new JSONObject(msg);
			result.handlerResult = jsonObject.optString("handlerResult");
			// Only "FAILED" fills responseMsg and errorMsg. "SUCCESS" or any other value returns
			// just handlerResult.
			if ("FAILED".equals(result.handlerResult)) {
				result.responseMsg = jsonObject.optString("responseMsg");
				result.errorMsg = jsonObject.optString("errorMsg");
			}
		} catch (Exception e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	
       	return result;
    }
    
    public static KJCardVO parseKJCardVO(String msg) throws WSError {
    	KJCardVO resrult = new KJCardVO();
    	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1096, busErr.errCode);
       	}
       	JSONObject jsonObject;
      
    	try {
    		jsonObject = new JSONObject(msg);
			// bankCode and bankName are both optional and default to "", so any JSON object, even
			// an empty one, parses without error.
			resrult.bankCode = jsonObject.optString("bankCode");
			resrult.bankName = jsonObject.optString("bankName");
		} catch (Exception e) {
			// Failures here are not logged; any exception becomes SERVER_ERR "E000".
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	
       	return resrult;
    	
    }
    
    public static KjskTransRecorderResult parseKjskTransRecorderResult(String msg) throws WSError {
    	KjskTransRecorderResult recorderResult = new KjskTransRecorderResult();
    	ArrayList<KjskTransRecorderVO> reList = new ArrayList<KjskTransRecorderVO>();
       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1080, busErr.errCode);
       	}
       	JSONObject jsonObject;
      
    	try {
    		jsonObject = new JSONObject(msg);
    		// page is optional, and a numeric page such as 2 is coerced to the text "2".
    		recorderResult.page = jsonObject.optString("page");
    		// orderList is required, while page and every item field are optional and default to
    		// "". The catch covers Exception, so a non-object element also becomes SERVER_ERR.
    		JSONArray jsonArray = jsonObject.getJSONArray("orderList");
    		for (int i = 0 ; i < jsonArray.length() ; i++) {
    			JSONObject orderObj = (JSONObject)jsonArray.opt(i);
    			KjskTransRecorderVO vo = new KjskTransRecorderVO();
    			vo.amount = orderObj.optString("amount");
    			vo.bankCardNo = orderObj.optString("bankCardNo");
    			vo.createTime = orderObj.optString("createTime");
    			vo.status = orderObj.optString("status");
    			reList.add(vo);
    		}
    		recorderResult.list = reList;
		} catch (Exception e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return recorderResult;
    }
    
    public static ResponseKcBean parseResponseKcBean(String msg) throws WSError {
     	ResponseKcBean result = new ResponseKcBean();

       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		// Tag 1104 is shared with parseCCPBResultKCP and parseCCPBResultKCA.
       		throw new WSError(1104, busErr.errCode);
       	}
       	JSONObject jsonObject;
      
    	try {
    		jsonObject = new JSONObject(msg);
    		result.resultCode = jsonObject.optString("resultCode");
    		result.resultMsg = jsonObject.optString("resultMsg");
    		// All three keys are optional. If resultValue holds an object or an array, optString
    		// returns its JSON text rather than failing.
    		result.resultValue = jsonObject.optString("resultValue");
		} catch (Exception e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	
    	return result;
    }
    
    
    public static KcRecorderResult parseCCPBResultKCP(String msg) throws WSError {
    	KcRecorderResult result = new KcRecorderResult();
    	ArrayList<CCPBVO> reList = new ArrayList<CCPBVO>();
      	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1104, busErr.errCode);
       	}
       	JSONObject jsonObject;
      
    	try {
    		jsonObject = new JSONObject(msg);
    		result.resultCode = jsonObject.optString("resultCode");
    		result.resultMsg = jsonObject.optString("resultMsg");
    		// resultValue must be an object containing the totalObject array. resultCode,
    		// resultMsg and totalNum are optional.
    		JSONObject jsonObject2 = jsonObject.getJSONObject("resultValue");
    		result.totalNum = jsonObject2.optString("totalNum");
    		JSONArray jsonArray = jsonObject2.getJSONArray("totalObject");
    		for (int i = 0; i < jsonArray.length(); i++) {
    			JSONObject object = (JSONObject)jsonArray.opt(i);
    			CCPBVO VO = new CCPBVO();
    			// Server keys map onto the shared CCPBVO as follows: createDate to createTime,
    			// phone to creditCardNo, parValue to paybackAmount, and the capitalised Status to
    			// status. Amounts are not passed through formatAmount, unlike in parseCCPBData.
    			VO.createTime = object.optString("createDate");
    			VO.creditCardNo = object.optString("phone");
    			VO.paybackAmount = object.optString("parValue");
    			VO.status = object.optString("Status");
    			reList.add(VO);
    		}
    		
    		result.ccpbList = reList;
		} catch (Exception e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	return result;
    }
    
    
    public static KcRecorderResult parseCCPBResultKCA(String msg) throws WSError {
    	KcRecorderResult result = new KcRecorderResult();
    	ArrayList<CCPBVO> reList = new ArrayList<CCPBVO>();
       	BusErr busErr = checkMsg(msg);
       	if(busErr != null) {
       		throw new WSError(1104, busErr.errCode);
       	}
       	JSONObject jsonObject;
      
    	try {
    		jsonObject = new JSONObject(msg);
    		result.resultCode = jsonObject.optString("resultCode");
    		result.resultMsg = jsonObject.optString("resultMsg");
    		JSONObject jsonObject2 = jsonObject.getJSONObject("resultValue");
    		result.totalNum = jsonObject2.optString("totalNum");
    		JSONArray jsonArray = jsonObject2.getJSONArray("totalObject");
    		for (int i = 0; i < jsonArray.length(); i++) {
    			JSONObject object = (JSONObject)jsonArray.opt(i);
    			CCPBVO VO = new CCPBVO();
    			VO.createTime = object.optString("createDate");
    			// This differs from parseCCPBResultKCP only in its source keys: bankCard fills
    			// creditCardNo and amount fills paybackAmount.
    			VO.creditCardNo = object.optString("bankCard");
    			VO.paybackAmount = object.optString("amount");
    			VO.status = object.optString("Status");
    			reList.add(VO);
    		}
    		
    		result.ccpbList = reList;
		} catch (Exception e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
    	
    	return result;
    }
    
    public static BBPOSTransResult parseBBPOSTransResult(String msg) throws WSError {
       	BBPOSTransResult result = new BBPOSTransResult();
       	BusErr busErr = checkMsg(msg);
       	if (busErr != null) {
       		// Tag 1106 is shared with parseBBPOSInitializationResult.
       		throw new WSError(1106, busErr.errCode);
       	}
       	JSONObject jsonObject;
       	try {
			jsonObject = new JSONObject(msg); 
			result.resultcode = jsonObject.optString("resultCode");
			result.resultMsg = jsonObject.optString("resultMsg");
			// The nested result object is read only when resultCode is "00", and it must then
			// exist as an object or the whole reply becomes SERVER_ERR. Any other code returns
			// just resultcode and resultMsg.
			if ("00".equals(result.resultcode)) {
				JSONObject jsonObject2 = jsonObject.getJSONObject("result");
				result.externalId = jsonObject2.optString("externalId");
				result.responseCode = jsonObject2.optString("responseCode");
				result.TLV = jsonObject2.optString("TLV");
				// The server key settleData is stored as dateSettlement.
				result.dateSettlement = jsonObject2.optString("settleData");
				result.exCode = jsonObject2.optString("exCode");
			}
		
       		
		} catch (Exception e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	
       	return result;
    }
    
    public static BBPOSInitializationResult parseBBPOSInitializationResult(String msg) throws WSError {
    	BBPOSInitializationResult result = new BBPOSInitializationResult();
       	BusErr busErr = checkMsg(msg);
       	if (busErr != null) {
       		throw new WSError(1106, busErr.errCode);
       	}
       	
       	JSONObject jsonObject;
       	
       	try {
			jsonObject = new JSONObject(msg);
			result.resultCode = jsonObject.optString("resultCode");
			result.resultMsg = jsonObject.optString("resultMsg");
			if ("00".equals(result.resultCode)) {
				// optJSONObject returns null when result is missing or is not an object. A "00"
				// reply without it therefore succeeds with posCati and shopNo unset instead of
				// failing, unlike parseBBPOSTransResult.
				JSONObject jsonObject2 = jsonObject.optJSONObject("result");
				if (jsonObject2 != null) {
					result.posCati = jsonObject2.optString("posCati");
					result.shopNo = jsonObject2.optString("shopNo");
				} 
			}
		} catch (Exception e) {
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
       	
       	return result;
    }
    /**
     * 
    * parseBBbtUndoTransResult:(撤销解析). <br/>
    */
    public static BBbtUndoTransResult parseBBbtUndoTransResult(String msg) {
    	// This parser skips checkMsg and declares no WSError, so a reply carrying errCode is
    	// parsed like any other object.
    	BBbtUndoTransResult result = new BBbtUndoTransResult();
    	LefuLogger.i("BBpos-json撤销进来了");
    	JSONObject jsonObject;
    	try {
			jsonObject = new JSONObject(msg);
			//先解析返回码
			result.resultCode = jsonObject.optString("resultCode");
			// resultCode defaults to "". responseCode is read only from a nested result object and
			// otherwise keeps its constructed value.
			JSONObject jsonObject2 = jsonObject.optJSONObject("result");
			if (jsonObject2 != null) {
				result.responseCode = jsonObject2.optString("responseCode");
			}
			// The whole parsed reply is written to the log.
			LefuLogger.i("--jsonObject bbpos--"+jsonObject);
		} catch (JSONException e) {
			// A JSONException is only logged, so text that is not a JSON object returns an empty
			// bean instead of throwing.
			LefuLogger.e("-bb撤销-parseBBbtUndoTransResult--"+e);
		}
    	
    	return result;
    }
    
	public static Yhktype parseResponseYhktype(String msg)throws WSError {
		Yhktype bean = new Yhktype();
	       	BusErr busErr = checkMsg(msg);
	       	if(busErr != null) {
	       		throw new WSError(1080, busErr.errCode);
	       	}
	       	try {
	       		
	       		JSONObject jsonObject = new JSONObject(msg);
	       		
	       		// receiverBankName is required. A reply without it becomes SERVER_ERR even though it is
	       		// otherwise valid.
	       		bean.receiverBankName = jsonObject.getString("receiverBankName");
	       		
	       	}catch(Exception e){
	       		throw new WSError(A.SERVER_ERR,"E000");
	       	}
	       	
	       	return bean;
		
	}
	
	public static PlayerTransferBean parseResponsePlayer(String msg)throws WSError {
		PlayerTransferBean bean = new PlayerTransferBean();
	       	BusErr busErr = checkMsg(msg);
	       	if(busErr != null) {
	       		throw new WSError(1080, busErr.errCode);
	       	}
	       	try {
	       		
	       		JSONObject jsonObject = new JSONObject(msg);
	       		
	       		// Both keys are optional, so any JSON object parses.
	       		bean.resultCode = jsonObject.optString("resultCode");
	       		bean.resultMsg = jsonObject.optString("resultMsg");
	       		// The full reply goes both to standard output and to LefuLogger.
	       		System.out.println( jsonObject + "付款人信息返回参数" );
	       		LefuLogger.i( jsonObject + "付款人信息返回参数" );
	       	}catch(Exception e){
	       		throw new WSError(A.SERVER_ERR,"E000");
	       	}
	       	
	       	return bean;
		
	}
	
	public static HistorylistResult historyResponseYHlstype(String msg)throws WSError {
		HistorylistResult historylistResult = new HistorylistResult();
		ArrayList<HistoryBean> list = new ArrayList<HistoryBean>();
	       	BusErr ckMsg = checkMsg(msg);
	       	if(ckMsg != null) {
	       		throw new WSError(1080, ckMsg.errCode);
	       	}
	       	try {
	       		
	       		JSONObject jsonObject = new JSONObject(msg);
	       		historylistResult.totalNum = jsonObject.optString("totalNum");
	       		historylistResult.resultCode = jsonObject.optString("resultCode");
	       		
	       		// totalObject is required; everything else defaults to "". A non-object element
	       		// also becomes SERVER_ERR, since the catch covers Exception.
	       		JSONArray jsonArray =  jsonObject.getJSONArray("totalObject");
	       		for (int i = 0; i < jsonArray.length(); i++) {
	       			JSONObject orderObj = (JSONObject)jsonArray.opt(i);
	       			HistoryBean historyBean = new HistoryBean();
	       			historyBean.amount = orderObj.optString("amount");
	       			historyBean.result = orderObj.optString("result");
	       			historyBean.payerBankcardNo = orderObj.optString("payerBankcardNo");
	       			historyBean.receiverBankcardNo = orderObj.optString("receiverBankcardNo");
	       			historyBean.time = orderObj.optString("time");
	       			
	       			list.add(historyBean);
	       			
	       		}
	       		
	       		historylistResult.historylist = list;
	       		
	       	}catch(Exception e){
	       		LefuLogger.e("json err,", e);
	       		throw new WSError(A.SERVER_ERR,"E000");
	       	}
	       	
	       	return historylistResult;
		
	}
	
	public static AutoCompletList  AutoComple(String msg)throws WSError {
		AutoCompletList autoCompletList = new AutoCompletList();
		ArrayList<AutoCompletBean> autolist = new ArrayList<AutoCompletBean>();
	       	BusErr busErr = checkMsg(msg);
	       	if(busErr != null) {
	       		throw new WSError(1080, busErr.errCode);
	       	}
	       	try {
	       		
	       		JSONObject jsonObject = new JSONObject(msg);
	       		autoCompletList.totalNum = jsonObject.optString("totalNum");
	       		autoCompletList.resultCode = jsonObject.optString("resultCode");
	       		
	       		// totalObject is required, with the same shape rules as historyResponseYHlstype. A
	       		// missing or non-array value, or a non-object element, becomes SERVER_ERR, while
	       		// receiverName and receiverBankCard default to "".
	       		JSONArray autoarray = jsonObject.getJSONArray("totalObject");
	       		for (int i = 0; i < autoarray.length(); i++) {
	       			JSONObject autoObj = (JSONObject)autoarray.opt(i);
	       			AutoCompletBean autoCompletBean = new AutoCompletBean();
	       			
	       			autoCompletBean.receiverName = autoObj.optString("receiverName");
	       			autoCompletBean.receiverBankCard = autoObj.optString("receiverBankCard");
	       			
	       			autolist.add(autoCompletBean);
	       			
	       		}
	       		
	       		autoCompletList.autoCompletlist = autolist;
	       		
	       	}catch(Exception e){
	       		LefuLogger.e("json err,", e);
	       		throw new WSError(A.SERVER_ERR,"E000");
	       	}
	       	
	       	return autoCompletList;
		
	}
	
	
	
	
	/**
	 * 解析免费丰代提第一次数据
	 */
	public static CreditRzFirstData parseCreditRzFirstData(String rev)throws WSError{
		CreditRzFirstData creditRzFirstData = null;
		// A business error returns null instead of throwing, so callers must handle a null result
		// as well as WSError. The next three parsers follow the same pattern.
		BusErr busErr = checkMsg(rev);
		if(busErr != null)
			return null;
		try{
			creditRzFirstData = new CreditRzFirstData();
			JSONObject obj = new JSONObject(rev);
			String code = obj.optString("code");
			// TextUtils.equals compares by content, so only code "00" fills the full bean. Any
			// other code, including a missing one read as "", fills just code and msg. For
			// example, "01" leaves customerName and the three amounts unset.
			if(TextUtils.equals(code, "00")){
				creditRzFirstData.code = obj.optString("code");
				creditRzFirstData.msg = obj.optString("msg");
				creditRzFirstData.customerName = obj.optString("customerName");
				creditRzFirstData.expectProName = obj.optString("expectProName");
				creditRzFirstData.availableAmount = obj.optString("availableAmount");
				creditRzFirstData.posType = obj.optString("posType");
				creditRzFirstData.amount0 = obj.optString("amount0");
				creditRzFirstData.amount1 = obj.optString("amount1");
				creditRzFirstData.amount2 = obj.optString("amount2");
				creditRzFirstData.cardNo = obj.optString("cardNo");
				List<String> list = null;
				// supportBank stays null when supportbank is missing or "". An empty array gives
				// an empty list, not null. A present value that is not an array makes getJSONArray
				// throw, which becomes SERVER_ERR.
				if(!TextUtils.isEmpty(obj.optString("supportbank"))){
					JSONArray array = obj.getJSONArray("supportbank");
					list = new ArrayList<String>();
					for(int i = 0;i < array.length();i++){
						// optString turns each element into text, so a numeric bank entry 3 is
						// stored as "3".
						String supportbank = array.optString(i);
						list.add(supportbank);
					}
				}
				creditRzFirstData.supportBank = list;
			}else{
				creditRzFirstData.code = obj.optString("code");
				creditRzFirstData.msg = obj.optString("msg");
			}
		}catch(Exception e){
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return creditRzFirstData;
	}
	
	
	
	/**
	 * 解析T+0免费进度数据
	 */
	public static T0ProgressData parseT0ProcessData(String rev)throws WSError{
		T0ProgressData t0ProgressData= null;
		BusErr busErr = checkMsg(rev);
		if(busErr != null)
			return null;
		try{
			t0ProgressData = new T0ProgressData();
			JSONObject obj = new JSONObject(rev);
			// All five fields are optional and default to "". Unlike parseCreditRzFirstData, this
			// parser does not branch on code.
			t0ProgressData.code = obj.optString("code");
			t0ProgressData.msg = obj.optString("msg");
			t0ProgressData.resultCode = obj.optString("resultCode");
			t0ProgressData.posType = obj.optString("posType");
			t0ProgressData.hasProduct = obj.optString("hasProduct");
		}catch(Exception e){
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return t0ProgressData;
	}
	
	
	/**
	 * 解析商户信息
	 */
	public static MerchantInfoBean parseT0MerchantInfo(String rev)throws WSError{
		MerchantInfoBean merchantInfoBean = null;
		BusErr busErr = checkMsg(rev);
		if(busErr != null)
			return null;
		try{
			merchantInfoBean = new MerchantInfoBean();
			JSONObject obj = new JSONObject(rev);
			String code = obj.optString("code");
			// "00" fills customerName, identityCard and bankCode as well. Any other code fills
			// only code and msg.
			if(TextUtils.equals(code, "00")){
				merchantInfoBean.code = obj.optString("code");
				merchantInfoBean.msg = obj.optString("msg");
				merchantInfoBean.customerName = obj.optString("customerName");
				merchantInfoBean.identityCard = obj.optString("identityCard");
				merchantInfoBean.bankCode = obj.optString("bankCode");
			}else{
				merchantInfoBean.code = obj.optString("code");
				merchantInfoBean.msg = obj.optString("msg");
			}
			
		}catch(Exception e){
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return merchantInfoBean;
	}
	
	
	
	/**
	 * 解析T+0是否支持
	 */
	public static QueryIsSupportBean parseT0IsSupport(String rev)throws WSError{
		QueryIsSupportBean queryIsSupportBean = null;
		BusErr busErr = checkMsg(rev);
		if(busErr != null)
			return null;
		try{
			queryIsSupportBean = new QueryIsSupportBean();
			JSONObject jsonObject = new JSONObject(rev);
			// All three fields are optional, so any JSON object parses. A reply that is not an
			// object becomes SERVER_ERR.
			queryIsSupportBean.code = jsonObject.optString("code");
			queryIsSupportBean.msg = jsonObject.optString("msg");
			queryIsSupportBean.resultCode = jsonObject.optString("resultCode");
		}catch(Exception e){
			LefuLogger.e("json err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
		}
		return queryIsSupportBean;
	}

	
	/**
	 * 解析上送签名返回json数据
	 */

	public static List<Imagepath.ImageBean> parseImagePathResultCeshi(String msg) {
		// There is no checkMsg call and no WSError here. The reply must be a top-level array, and
		// every failure is logged and swallowed.
		try {
			JSONArray arry = new JSONArray(msg);
			// path is replaced only after the array has parsed. If new JSONArray fails, the catch
			// returns the listbean left by the previous call.
			path = new Imagepath();
			for (int i = 0; i < arry.length(); i++) {
				Imagepath.ImageBean imageBean = new Imagepath.ImageBean();
				// Each element must be an object with cm, pm, token and url. A failure stops the
				// loop before the bean being built is added, so the returned list holds only the
				// earlier elements.
				JSONObject obj = (JSONObject) arry.get(i);
				imageBean.cm = obj.getString("cm");
				JSONArray pm = obj.getJSONArray("pm");
				for (int j = 0; j < pm.length(); j++) {
					// Each pm entry is cast to String. A numeric entry throws ClassCastException,
					// which the catch below also swallows.
					imageBean.pm.add((String) pm.get(j));
				}

				imageBean.token = obj.getString("token");
				imageBean.url = obj.getString("url");
				path.listbean.add(imageBean);
			}
		} catch (Exception e) {
			LefuLogger.e("parseImagePathResult--err" + e);
		}
		return path.listbean;
	}
	/**
	 * 解析token值
	 * 
	 */
	public static TokenBean parseToken(String msg) throws WSError{
	       JSONObject obj ;
	       TokenBean tb = new TokenBean();
	       BusErr busErr = checkMsg(msg);
	       if(busErr != null) {
	       		throw new WSError(1080, busErr.errCode);
	       }
	       try {
	           obj = new JSONObject(msg);
	           // All three keys are optional, and customerNo is stored through setCustomerCode.
	           tb.setToken(obj.optString("token"));
	           tb.setCode(obj.optString("code"));
	           tb.setCustomerCode(obj.optString("customerNo"));
	           } catch (Exception e) {
	        	   	LefuLogger.e("json err,", e);
	        	   	throw new WSError(A.SERVER_ERR, "E000");
	           }
	       return tb;
	   }
	
	/**
	 * 登录结果解析
	 */
	public static ResponseLefuTongLoginBean parseResponseLogin(String msg)throws WSError {
		ResponseLefuTongLoginBean bean = new ResponseLefuTongLoginBean();
	       	BusErr busErr = checkMsg(msg);
	       	if(busErr != null) {
	       		throw new WSError(1080, busErr.errCode);
	       	}
	       	try {
	       		
	       		JSONObject jsonObject = new JSONObject(msg);
	       		// Short server keys map onto the bean as cn to customerNo, ilk to
	       		// lefuTongLoginKey, llk to loginKey, oc to operatorCode and mk to macKey. Each one
	       		// defaults to "" when absent.
	       		bean.customerNo = jsonObject.optString("cn");
	       		bean.lefuTongLoginKey = jsonObject.optString("ilk");
	       		bean.loginKey = jsonObject.optString("llk");
	       		bean.operatorCode = jsonObject.optString("oc");
	       		bean.macKey = jsonObject.optString("mk");
	       		bean.responseCode = jsonObject.optString("resultCode");
	       		bean.errorMsg = jsonObject.optString("resultMsg");
	       		// 只记录返回码, 不记录登录密钥
	   			LefuLogger.i(bean.responseCode + "登录接口返回");
	       	}catch(Exception e){
	       		// This catch does not log, so a parse failure here leaves no trace beyond the
	       		// WSError.
	       		throw new WSError(A.SERVER_ERR,"E000");
	       	}
	       	
	       	return bean;
		
	}
	
	
	
	
	
	public static TYResult paraTYResultT(String msg) {
		TYResult result = new TYResult();
		// There is no checkMsg call, and nothing is thrown. A failure is logged and the bean is
		// returned with whatever was set before it, so text that is not JSON gives an empty bean.
		try {
			JSONObject jsonObject = new JSONObject(msg);
			result.resultCode = jsonObject.optString("resultCode");
			result.resultMsg = jsonObject.optString("resultMsg");
		} catch (Exception e) {
			LefuLogger.e("paraTYResult－－－err==" + e);
		}
		return result;
	}
	
	
    /**
     * 
    * parseTransFee:(封装转账结果). <br/>
    */
    public static String  parseTransFee(String rev) throws WSError{
    	String s = "";
        JSONObject obj ;
        try {
        	// checkMsg runs inside the try. Its WSError, and the business-error WSError below,
        	// reach the WSError catch and are rethrown unchanged instead of becoming "E000".
        	BusErr busErr = checkMsg(rev);
        	if(busErr!=null)
        		throw new WSError(A.SERVER_ERR, busErr.errCode);
        	obj = new JSONObject(rev);
        	// resultCode is required, so a reply without it becomes SERVER_ERR "E000".
        	String resultCode = obj.getString("resultCode");
        	// On "00" the result array must exist, and its JSON text is returned, so an empty
        	// array gives "[]". Any other code is returned as is, for example "05", so callers
        	// tell the two cases apart by content.
        	if ("00".equals(resultCode)) {
        		//如果为00代表成功了,则有数组
        		JSONArray topObj = obj.getJSONArray("result");
        		String jsonArrayData = topObj.toString();//获取数组里面的内容(是String字符串)
        		s = jsonArrayData;
			}else{
				//代表转账失败,返回结果码
				s = resultCode;
			}
        } catch (WSError e) {
        	throw e;
        } catch (Exception e) {
			LefuLogger.e("json parse err,", e);
		        throw new WSError(A.SERVER_ERR, "E000");
        }
    	return s;
    	
    }
    
    //解析检查版本更新接口
    public static AppUpdate parseAppUpdateRev(String rev) throws WSError{
    	AppUpdate appUpdate = new AppUpdate();
        JSONObject obj ;
        try {
        	// A business error leaves as SERVER_ERR with its errCode. Every field defaults to "" when
        	// missing.
        	BusErr busErr = checkMsg(rev);
        	if(busErr!=null)
        		throw new WSError(A.SERVER_ERR, busErr.errCode);
        	obj = new JSONObject(rev);
        	appUpdate.appMD5 = obj.optString("appMD5");
        	appUpdate.appNewVer = obj.optString("appNewVer");
        	appUpdate.appUpdateContent = obj.optString("appUpdateContent");
        	appUpdate.appUpdateType = obj.optString("appUpdateType");
        	appUpdate.appUpdateURL = obj.optString("appUpdateURL");
        	appUpdate.key = obj.optString("key");
        	appUpdate.pageMD5 = obj.optString("pageMD5");
        	appUpdate.pageURL = obj.optString("pageURL");
        	appUpdate.pageVer = obj.optString("pageVer");
        	appUpdate.success = obj.optString("success");
        } catch (WSError e) {
        	throw e;
        }catch (Exception e) {
			LefuLogger.e("json parse err,", e);
			throw new WSError(A.SERVER_ERR, "E000");
        }
    	return appUpdate;
    	
    }
 
    
}
