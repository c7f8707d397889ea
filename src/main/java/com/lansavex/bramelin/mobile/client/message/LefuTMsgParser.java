/*
 * Turns server reply text, plus one raw image stream, into the app's result beans and a few plain
 * strings. A typical string parser first hands the text to checkMsg, which parses it once to find
 * an errCode/errMsg pair. It then parses the text again as a JSONObject and copies named keys into
 * a fresh bean, building one value object per array element for list replies. Failures reach
 * callers in one of three ways: a WSError; a null return (parseCreditRzFirstData and the three
 * parseT0 methods on a server error); or a partly filled result from parseBBbtUndoTransResult,
 * paraTYResultT and parseImagePathResultCeshi, which never throw. The only state kept between
 * calls is the static path used by parseImagePathResultCeshi.
 */
package com.lansavex.bramelin.mobile.client.message;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.lansavex.bramelin.mobile.client.bean.ishua.MerchantInfoBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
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
import com.lansavex.bramelin.mobile.client.bean.request.Imagepath;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.lansavex.bramelin.mobile.http.facade.BusErr;
import com.lansavex.bramelin.mobile.http.facade.LefuTUtils;
import com.lansavex.bramelin.mobile.http.facade.WSError;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static parsers that turn server reply text into result beans. Most call checkMsg first; when the
 * reply carries a server error they throw WSError with a method-specific first argument and the
 * server's errCode (errMsg in parseHQBRollOutData). Malformed JSON, or a missing key read with
 * getString or getJSONArray, becomes WSError(SERVER_ERR, "E000"). Keys read with optString or guarded by
 * has are optional.
 */
public class LefuTMsgParser {
    /**
     * Shared across calls. parseImagePathResultCeshi replaces it each time its input parses as an
     * array, and returns its list.
     */
    private static Imagepath path = new Imagepath();

    /**
     * Returns a bean whose result is the server's result text. reason is filled only for ERROR,
     * and the value "23" is turned into an exception instead of a returned bean.
     */
    public static HqbRollOutResult parseHQBRollOutData(String msg) throws WSError {

        HqbRollOutResult result = new HqbRollOutResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(848, busErr.errMsg);
        }
        try {

            JSONObject obj = new JSONObject(msg);
            // result is mandatory here, so a reply carrying only other keys never gets as far as
            // the three-way check below.
            result.result = obj.getString("result");

            // An ERROR result needs a reason key as well. For example, {"result":"ERROR"} alone
            // fails at the next line and ends as E000 rather than as a bean.
            if ("ERROR".equals(result.result)) {
                result.reason = obj.getString("reason");
            }else if("23".equals(result.result)){
                // The value "23" is reported as WSError(1113, "23") and no bean is returned. The
                // throw sits inside the try, but the catch below names only JSONException.
                throw new WSError(1113, result.result);
            } else {
                // For every result other than ERROR and "23", reason is set explicitly to null, so
                // a returned bean carries a reason only for ERROR.
                result.reason = null;
            }

        } catch (JSONException e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }


    /**
     * Handles result in the same three ways as parseHQBRollOutData (ERROR, "23", anything else). A
     * server error carries errCode under first argument 840, and JSON failures are logged before
     * E000 is thrown.
     */
    public static HqbRollInResult parseHQBRollInData(String msg) throws WSError {

        HqbRollInResult result = new HqbRollInResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(840, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);
            result.result = obj.getString("result");


            if ("ERROR".equals(result.result)) {
                result.reason = obj.getString("reason");
            }else if("23".equals(result.result)){
                throw new WSError(1113, result.result);
            } else

            {
                result.reason = null;
            }


        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }


        return result;


    }


    /**
     * Copies ten top-level keys into the bean as strings, all read with getString. If one is
     * missing, the values already copied are lost, because the bean is returned only after every
     * key has been read.
     */
    public static HqbMainScreenResult parseHQBMainScreenData(String msg) throws WSError {

        HqbMainScreenResult result = new HqbMainScreenResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(838, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);

            result.totalAmount = obj.getString("totalAmount");

            result.totalInterest = obj.getString("totalInterest");

            result.yestodayInterest = obj.getString("yestodayInterest");
            result.tenThousandToday = obj.getString("tenThousandToday");
            result.incomeThisWeek = obj.getString("incomeThisWeek");
            result.incomeThisMonth = obj.getString("incomeThisMonth");
            // The bean field transitBalance comes from the key availableTransitBalance; the other
            // nine keys match their field names.
            result.transitBalance = obj.getString("availableTransitBalance");
            result.investAmount = obj.getString("investAmount");
            result.earningsTime = obj.getString("earningsTime");
            result.autoStatus = obj.getString("autoStatus");




        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;


    }


    /**
     * The reply's only content is the mandatory key msg, stored as resultMsg without checking its
     * value; callers decide what the text means.
     */
    public static UploadPicResult parseUploadPic(String msg) throws WSError {


        UploadPicResult result = new UploadPicResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(825, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);
            result.resultMsg = obj.getString("msg");

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;


    }

    /**
     * Maps the reply key returnKey to resultCode and returnMsg to resultMsg. Both are read with
     * getString, so a reply with only one of them gives no bean.
     */
    public static FindUsrNameResult parseFindUsrName(String msg) throws WSError {


        FindUsrNameResult result = new FindUsrNameResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(823, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);
            result.resultCode = obj.getString("returnKey");
            result.resultMsg = obj.getString("returnMsg");

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;


    }


    /**
     * Builds one OwnDeviceVO per element of the posList array, in server order. An empty array
     * gives an empty, non-null devList; a missing posList gives E000.
     */
    public static OwnDevResult parseOwnDevData(String msg) throws WSError {


        OwnDevResult result = new OwnDevResult();
        ArrayList<OwnDeviceVO> devList = new ArrayList<OwnDeviceVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(817, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("posList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);
                OwnDeviceVO dev = new OwnDeviceVO();
                // posId, posSn and type are read with getString, so one element lacking any of
                // them aborts the whole list.
                dev.posId = orderObj.getString("posId");
                // The serial is stored ready for display with a prefix: for example, posSn "A123"
                // becomes "S/N:A123".
                dev.posSn = "S/N:" + orderObj.getString("posSn");
                dev.type = orderObj.getString("type");

                // bindPhoneNo is optional. When the key is missing the field becomes "", so both
                // branches leave it set.
                if (orderObj.has("bindPhoneNo")) {
                    dev.bindPhoneNo = orderObj.getString("bindPhoneNo");
                } else {
                    dev.bindPhoneNo = "";
                }
                devList.add(dev);
            }

            result.devList = devList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * Takes the response body as a stream rather than text and does not call checkMsg. The body's
     * length alone decides whether it is read as an error code or as image data.
     */
    public static GetSignPicResult parseSignPicData(InputStream is) throws WSError {


        GetSignPicResult signPicResult = new GetSignPicResult();

        // A null stream is rejected before any reading, with the same E000 used for parse
        // failures.
        if (is == null) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        try {

            // The whole stream is read into memory first, because its length must be known before
            // the body can be interpreted.
            byte[] imagedata = LefuTUtils.streamToBytes(is);

            AppResultCodes.logInfo("imagedata size:" + (imagedata != null ? imagedata.length : 0));
            // 数据过短时按错误代码处理
            if (imagedata.length < 50) {
                // new String(byte[]) decodes with the platform default charset. For example, a
                // 4-byte ASCII body becomes a 4-character errCode, and bitmap stays null.
                signPicResult.errCode = new String(imagedata);
                signPicResult.bitmap = null;
            } else {

                // The length check is strict: a 49-byte body is kept as an error code, and a
                // 50-byte body is decoded as an image.
                signPicResult.bitmap = null;
                // Default BitmapFactory.Options are used, so no downsampling is requested. errCode
                // "succ" marks that this branch ran.
                signPicResult.bitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length, new BitmapFactory.Options());
                signPicResult.errCode = "succ";


            }


        } catch (Exception ex) {

            // The catch takes any Exception, so failures while reading the stream or decoding the
            // bitmap are also reported as E000.
            AppResultCodes.logError("sign pic parse failed:", ex);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }


        return signPicResult;
    }

    /**
     * Builds settlement cards from the settleAccountList array, then reorders them by priority and
     * numbers them in that order.
     */
    public static SettleCardResult parseSettleCardData(String msg) throws WSError {

        SettleCardResult result = new SettleCardResult();
        ArrayList<SettleCardVO> cardList = new ArrayList<SettleCardVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(805, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("settleAccountList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);
                SettleCardVO settle = new SettleCardVO();
                // bankAccountNo, openBankName and priority are read with getString and must be
                // present on every element.
                settle.bankAccountNo = orderObj.getString("bankAccountNo");
                settle.openBankName = orderObj.getString("openBankName");
                settle.priority = orderObj.getString("priority");
                // startSettleAmount is optional. When the key is absent the field keeps whatever
                // default SettleCardVO gives it; no "" fallback is written as in parseOwnDevData.
                if (orderObj.has("startSettleAmount")) {
                    settle.startSettleAmount = orderObj.getString("startSettleAmount");
                }
                cardList.add(settle);
            }

            // 对列表按优先顺序进行排序
            Comparator<SettleCardVO> comparator = new Comparator<SettleCardVO>() {
                @Override
                public int compare(SettleCardVO s1, SettleCardVO s2) {
                    // Priorities are compared as strings, not numbers. For example, the values
                    // "2", "1" and "10" sort to "1", "10", "2".
                    return s1.priority.compareTo(s2.priority);
                }
            };

            // Collections.sort is stable, so cards with equal priority keep the order the server
            // sent them in.
            Collections.sort(cardList, comparator);

            // seq is assigned after sorting, so it is the 1-based position in priority order. In
            // the example above, priorities "1", "10" and "2" get seq "1", "2" and "3".
            for(int i = 0; i < cardList.size(); i++){
                SettleCardVO stt = cardList.get(i);
                stt.seq = String.valueOf(i + 1);
            }


            result.cardList = cardList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }


    /**
     * Builds one TransSumVO per tradeList element. All five keys per element are read with
     * getString, and only transAmount goes through LefuTUtils.formatAmount before it is stored.
     */
    public static TransSumResult parseTransSumData(String msg) throws WSError {

        TransSumResult result = new TransSumResult();
        ArrayList<TransSumVO> sumList = new ArrayList<TransSumVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(807, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("tradeList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);
                TransSumVO sum = new TransSumVO();
                sum.customerNo = orderObj.getString("customerNo");
                sum.transAmount = LefuTUtils.formatAmount(orderObj.getString("transAmount"));
                sum.transNum = orderObj.getString("transNum");
                sum.orderTime = orderObj.getString("orderTime");
                sum.customerName = orderObj.getString("customerName");
                sumList.add(sum);
            }

            result.sumList = sumList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Builds one NoticeVO per bulletinList element. bulletinId, title, effTime and extTime are all
     * read with getString.
     */
    public static NoticeResult parseNoticeData(String msg) throws WSError {

        NoticeResult result = new NoticeResult();
        ArrayList<NoticeVO> noticeList = new ArrayList<NoticeVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(776, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("bulletinList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);
                NoticeVO notice = new NoticeVO();
                notice.bulletinId = orderObj.getString("bulletinId");
                notice.title = orderObj.getString("title");
                notice.effTime = orderObj.getString("effTime");
                notice.extTime = orderObj.getString("extTime");

                // showSeq is the element's 1-based position in the server's order; the list is
                // never sorted. For example, the third bulletin gets "3".
                notice.showSeq = String.valueOf((i + 1));
                noticeList.add(notice);
            }

            result.noticeList = noticeList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Builds payment orders from settleList. settleAmount, settleFee and remitAmount each go
     * through LefuTUtils.formatAmount; remitAmount is stored as payAmount and settleStatus as
     * status.
     */
    public static PayResult parsePayOrderData(String msg) throws WSError {

        PayResult result = new PayResult();
        ArrayList<PaymentVO> orderList = new ArrayList<PaymentVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(788, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("settleList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);

                PaymentVO order = new PaymentVO();
                order.settleId = orderObj.getString("settleId");
                order.settleDate = orderObj.getString("settleDate");
                order.settleAmount = LefuTUtils.formatAmount(orderObj.getString("settleAmount"));
                order.settleFee = LefuTUtils.formatAmount(orderObj.getString("settleFee"));
                order.status = orderObj.getString("settleStatus");
                order.payAmount = LefuTUtils.formatAmount(orderObj.getString("remitAmount"));

                // failMessage is the only optional key here. Without it the field keeps the
                // PaymentVO default.
                if (orderObj.has("failMessage")) {
                    order.failMessage = orderObj.getString("failMessage");
                }

                orderList.add(order);

            }

            result.orderList = orderList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Parses the paybackList array into CCPBVO items. A server error uses first argument 788, the
     * same value parsePayOrderData uses.
     */
    public static CCPBResult parseCCPBData(String msg) throws WSError {

        CCPBResult result = new CCPBResult();
        ArrayList<CCPBVO> ccpbList = new ArrayList<CCPBVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(788, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("paybackList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);

                CCPBVO ccpb = new CCPBVO();
                ccpb.id = orderObj.getString("id");
                ccpb.creditCardNo = orderObj.getString("creditCardNo");
                // Of the five fields, only paybackAmount is passed through
                // LefuTUtils.formatAmount; the others are stored as sent.
                ccpb.paybackAmount = LefuTUtils.formatAmount(orderObj.getString("paybackAmount"));
                ccpb.createTime = orderObj.getString("createTime");
                ccpb.status = orderObj.getString("status");

                ccpbList.add(ccpb);

            }

            result.ccpbList = ccpbList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Builds TransOrderVO items from orderList, with eight keys read per element and none
     * optional.
     */
    public static TransOrderResult parseTransOrderData(String msg) throws WSError {

        TransOrderResult result = new TransOrderResult();
        ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(786, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("orderList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);

                TransOrderVO order = new TransOrderVO();
                order.orderId = orderObj.getString("orderId");
                order.externalId = orderObj.getString("externalId");
                order.amount = orderObj.getString("amount");
                order.pan = orderObj.getString("pan");
                order.createTime = orderObj.getString("createTime");
                order.status = orderObj.getString("status");
                order.customerNo = orderObj.getString("customerNo");
                // haveSignPic is read with getBoolean, so an element whose value cannot be read as
                // a boolean fails the whole reply as E000. parseTransDetailData reads the same key
                // as a string instead.
                order.haveSignPic = orderObj.getBoolean("haveSignPic");

                orderList.add(order);
            }

            result.orderList = orderList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }


    /**
     * Each questionList element must carry qId, question and answer. The resulting list keeps
     * server order.
     */
    public static DroiderResult parseDroiderData(String msg) throws WSError {

        DroiderResult result = new DroiderResult();
        ArrayList<QuestionVO> qstnList = new ArrayList<QuestionVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(833, busErr.errCode);
        }
        try {


            JSONObject obj = new JSONObject(msg);

            JSONArray childObject = obj.getJSONArray("questionList");

            for (int i = 0; i < childObject.length(); i++) {
                JSONObject orderObj = (JSONObject) childObject.opt(i);
                QuestionVO qstn = new QuestionVO();
                qstn.qId = orderObj.getString("qId");
                qstn.question = orderObj.getString("question");
                qstn.answer = orderObj.getString("answer");
                qstnList.add(qstn);
            }

            result.qstnList = qstnList;

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Reads a single object with nineteen keys taken through getString. Only authorizationCode is
     * optional, and it falls back to "".
     */
    public static TransDetailResult parseTransDetailData(String msg) throws WSError {


        TransDetailResult result = new TransDetailResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(801, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);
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
            // The bean field fee is filled from the reply key customerFee.
            result.fee = obj.getString("customerFee");
            result.responseCode = obj.getString("responseCode");
            result.responseMessage = obj.getString("responseMessage");
            if (obj.has("authorizationCode")) {
                result.authorizationCode = obj.getString("authorizationCode");
            } else {
                result.authorizationCode = "";
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * Fills nine summary fields and then a short order list from orderList. Every key in this
     * method is read with getString.
     */
    public static MainScreenResult parseMainScreenData(String msg) throws WSError {


        MainScreenResult result = new MainScreenResult();
        ArrayList<TransOrderVO> orderList = new ArrayList<TransOrderVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(774, busErr.errCode);
        }

        try {


            JSONObject obj = new JSONObject(msg);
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
                // Orders built here carry only amount (from orderAmount), createTime and status.
                // All other TransOrderVO fields keep their defaults, unlike the fuller items built
                // in parseTransOrderData.
                order.amount = orderObj.getString("orderAmount");
                order.createTime = orderObj.getString("createTime");
                order.status = orderObj.getString("status");

                orderList.add(order);
            }

            result.orderList = orderList;


        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }


        return result;

    }

    /**
     * Either returns true or throws; no path returns false. Success means the msg key holds
     * exactly "SUCCESS".
     */
    public static boolean parseChgPwd(String msg) throws WSError {

        String result = "";

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(792, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);
            // get is used rather than getString. A missing msg key throws JSONException and ends
            // as E002, while a present value other than "SUCCESS" leads to E001 at the next check.
            result = (String) obj.get("msg");
            // The comparison is case-sensitive, so "success" also gives E001. That WSError is
            // thrown inside the try, but the catch here names only JSONException.
            if (!"SUCCESS".equals(result)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }

        return true;

    }

    /**
     * Applies the same "SUCCESS" check and the same E001/E002 split as parseChgPwd; server errors
     * use first argument 772.
     */
    public static boolean parseFindPwd(String msg) throws WSError {

        String result = "";

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(772, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);
            result = (String) obj.get("msg");
            if (!"SUCCESS".equals(result)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }

        return true;
    }

    /**
     * Applies the same "SUCCESS" check and the same E001/E002 split as parseChgPwd; server errors
     * use first argument 790.
     */
    public static boolean parseLogout(String msg) throws WSError {

        String result = "";

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(790, busErr.errCode);
        }

        try {

            JSONObject obj = new JSONObject(msg);
            result = (String) obj.get("msg");
            if (!"SUCCESS".equals(result)) {
                throw new WSError(MeA.SERVER_ERR, "E001");
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E002");
        }

        return true;
    }

    /**
     * Both customerNo and loginKey are mandatory, so a reply missing either yields no LoginResult
     * at all, only E000.
     */
    public static LoginResult parseLogin(String msg) throws WSError {

        LoginResult login = new LoginResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(770, busErr.errCode);
        }

        try {


            JSONObject obj = new JSONObject(msg);
            login.customerNo = obj.getString("customerNo");
            login.loginKey = obj.getString("loginKey");
        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return login;

    }

    /**
     * updateType must be readable as an int through getInt. The URL comes from the key updateURL,
     * with that exact capitalisation.
     */
    public static AppUpdateResult parseAppUpdate(String msg) throws WSError {

        AppUpdateResult result = new AppUpdateResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(803, busErr.errCode);
        }

        try {


            JSONObject obj = new JSONObject(msg);
            result.updateType = obj.getInt("updateType");
            result.updateUrl = obj.getString("updateURL");

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * resultCode is taken from the mandatory key result. errMsg comes from the optional reason and
     * is "" when that key is absent, so both branches set it.
     */
    public static DevStatcResult parseDevStatc(String msg) throws WSError {

        DevStatcResult result = new DevStatcResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(835, busErr.errCode);
        }
        try {

            JSONObject obj = new JSONObject(msg);

            result.resultCode = obj.getString("result");
            if (obj.has("reason")) {
                result.errMsg = obj.getString("reason");
            } else {
                result.errMsg = "";
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;

    }

    /**
     * Shared pre-check. It returns a BusErr when msg is a JSON object with an errCode key. It
     * returns null when msg is an object without that key, or when msg is a JSON array. Text that
     * is neither throws WSError(SERVER_ERR, "E000").
     */
    private static BusErr checkMsg(String msg) throws WSError {

        BusErr err = null;

        try {

            // The text is parsed here only to look for an error; each caller then builds its own
            // JSONObject from the same text.
            JSONObject obj = new JSONObject(msg);

            if (obj.has("errCode")) {
                // When errCode is present, errMsg is mandatory too. With {"errCode":"X"} alone,
                // getString throws; the catch then finds the text is not an array either, and the
                // result is E000 rather than a BusErr.
                String errCode = obj.getString("errCode");
                String errMsg = obj.getString("errMsg");
                err = new BusErr(errCode, errMsg);
            }
        } catch (JSONException e) {

            // Reached both when the text is not an object and when errCode lacks its errMsg; in
            // either case the text is retried as an array.
            AppResultCodes.logError("json err,", e);

            // 不是对象时，至少须是合法的 JSON 数组
            try {
                // The parsed array is discarded. For array text checkMsg returns null, and a
                // caller that then builds a JSONObject from the same text fails at that point
                // instead.
                new JSONArray(msg);
            } catch (JSONException arrJe) {
                AppResultCodes.logError("json err,", e);
                throw new WSError(MeA.SERVER_ERR, "E000");
            }


        }
        return err;
    }

    /**
     * 活期宝转入记录查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbRollinListResult praseHqbRollinListResult(String msg) throws WSError {

        HqbRollinListResult result = new HqbRollinListResult();
        ArrayList<HqbRollinVO> reList = new ArrayList<HqbRollinVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            // A server error here is reported under first argument 1032.
            throw new WSError(1032, busErr.errCode);
        }
        try {
            JSONObject obj = new JSONObject(msg);
            // incomeList is mandatory. Every element needs orderCode, createTime, amount,
            // allowCancel and orderStatus, and the last two are kept as raw strings.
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
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * 转入撤销
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbCancelOrderResult praseHQBCancelOrder(String msg) throws WSError {
        HqbCancelOrderResult result = new HqbCancelOrderResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1030, busErr.errCode);
        }

        try {
            JSONObject obj = new JSONObject(msg);
            // Unlike parseHQBRollOutData, there is no "23" branch. For results other than ERROR,
            // reason is never assigned, so it keeps the bean's default.
            result.result = obj.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = obj.getString("reason");
            }
        } catch (JSONException e) {
            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * 活期宝 转出记录查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbRollOutListResult praseHQBRollOutlist(String msg) throws WSError {
        HqbRollOutListResult hqbRollOutlistResult = new HqbRollOutListResult();
        ArrayList<HqbRollOutVO> reList = new ArrayList<HqbRollOutVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1040, busErr.errCode);
        }
        try {
            JSONObject obj = new JSONObject(msg);
            // Every sellList element needs amount, createTime, orderCode and orderStatus. The
            // returned list keeps server order.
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
        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return hqbRollOutlistResult;
    }

    /**
     * 活期宝
     * 收益记录查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbProfitListResult praseHqbProfitListResult(String msg) throws WSError {

        HqbProfitListResult historyResult = new HqbProfitListResult();
        ArrayList<HqbProfitVO> reList = new ArrayList<HqbProfitVO>();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            // The first argument 1042 is also used by praseHqbProtocolResult,
            // praseHqbAutomaticRollinResult and praseHqbAtRollinResult, so that number alone does
            // not identify which of the four failed.
            throw new WSError(1042, busErr.errCode);
        }
        try {
            JSONObject obj = new JSONObject(msg);
            // The array key is all lower case, userprofitlist. Each element needs incomeAmount and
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
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return historyResult;
    }


    /**
     * 活期宝签约/变更
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbProtocolResult praseHqbProtocolResult(String msg) throws WSError {
        HqbProtocolResult result = new HqbProtocolResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1042, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // Uses the same result/reason rule as praseHQBCancelOrder: reason is read, and
            // required, only for ERROR.
            result.result = jsonObject.getString("result");
            if ("ERROR".equals(result.result)) {
                result.reason = jsonObject.getString("reason");
            }
        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * 活期宝中
     * 设置自动转入
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbAutomaticRollinResult praseHqbAutomaticRollinResult(String msg) throws WSError {
        HqbAutomaticRollinResult result = new HqbAutomaticRollinResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1042, busErr.errCode);
        }
        try {
            JSONObject object = new JSONObject(msg);
            result.result = object.getString("result");

            // autoStatus is read before the ERROR check, so it is mandatory even on failure. A
            // failure reply without autoStatus ends as E000, and its reason is never read.
            result.autoStatus = object.getString("autoStatus");

            if ("ERROR".equals(result.result)) {
                result.reason = object.getString("reason");

            }
        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return result;
    }

    /**
     * 活期宝中
     * 转入
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbAtRollinResult praseHqbAtRollinResult(String msg) throws WSError {
        HqbAtRollinResult result = new HqbAtRollinResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1042, busErr.errCode);
        }
        try {
            JSONObject object = new JSONObject(msg);

            result.result = object.getString("result");

            // result.result is non-null here, because getString above either returns a string or
            // throws.
            if (result.result.equals("ERROR")) {
                result.reason = object.getString("reason");
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * 活期宝中
     * 购买
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbGetBuyResult parseHQGetBuyResult(String msg) throws WSError {
        HqbGetBuyResult buyResult = new HqbGetBuyResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1074, busErr.errCode);
        }

        // Both keys are mandatory. The catch takes any Exception, so any failure inside this block
        // becomes E000.
        try {
            JSONObject object = new JSONObject(msg);
            buyResult.availableTransitBalance = object.getString("availableTransitBalance");
            buyResult.earningsTime = object.getString("earningsTime");

        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return buyResult;
    }

    /**
     * 活期宝出账
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static HqbSellResult parseHqbSellResult(String msg) throws WSError {
        HqbSellResult sellResult = new HqbSellResult();

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1076, busErr.errCode);
        }

        try {
            JSONObject object = new JSONObject(msg);

            // accountTime and investAmount are both mandatory, and any failure reading them
            // becomes E000.
            sellResult.accountTime = object.getString("accountTime");
            sellResult.investAmount = object.getString("investAmount");


        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return sellResult;
    }

    /**
     * 快捷付款 银行卡列表查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static String parseKjfkBankCardListResult(String msg) throws WSError {
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1078, busErr.errCode);
        }
        String jsolist;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // getJSONArray requires cardList to be present and to be an array. The method returns
            // that array as JSON text, or null when it is empty.
            JSONArray childObject = jsonObject.getJSONArray("cardList");
            if (childObject.length() > 0) {
                // optString on an array value yields its JSON text. For example,
                // {"cardList":[{"a":"b"}]} returns [{"a":"b"}] as a string, while {"cardList":[]}
                // returns null.
                jsolist = jsonObject.optString("cardList");
            } else {
                jsolist = null;
            }

        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return jsolist;
    }


    /**
     * 快捷付款 下单
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KjskSetOderResult parseKjskSetOderResult(String msg) throws WSError {
        KjskSetOderResult result = new KjskSetOderResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1090, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // handlerResult is optional. When it is absent, optString gives "", which matches
            // neither branch and leaves every other field unset.
            result.handlerResult = jsonObject.optString("handlerResult");
            // The branches are exclusive: SUCCESS fills only the two order identifiers, and FAILED
            // fills only the two message fields, so no bean gets both sets.
            if ("SUCCESS".equals(result.handlerResult)) {
                result.outOrderId = jsonObject.optString("outOrderId");
                result.tradeOrderCode = jsonObject.optString("tradeOrderCode");
            } else if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = jsonObject.optString("responseMsg");
                result.errorMsg = jsonObject.optString("errorMsg");

            }
        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * Returns the value of one caller-chosen top-level key as text, or "" when the key is absent.
     * For example, key "page" on {"page":3} gives "3".
     */
    public static String paraseObjectKey(String msg, String key) throws WSError {

        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1092, busErr.errCode);
        }
        String val;
        try {
            JSONObject object = new JSONObject(msg);
            val = object.optString(key);
        } catch (JSONException e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return val;
    }


    /**
     * 快捷付款 付款
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KjfkPayResult parseKjfkPayResult(String msg) throws WSError {
        KjfkPayResult result = new KjfkPayResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            // First argument 1080 is shared with parseKjskTransRecorderResult,
            // parseResponseYhktype, parseResponsePlayer, historyResponseYHlstype, AutoComple,
            // parseToken and parseResponseLogin.
            throw new WSError(1080, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // Only FAILED is examined. Any other handlerResult, including "" for a missing key,
            // returns a bean with just handlerResult set.
            result.handlerResult = jsonObject.optString("handlerResult");
            if ("FAILED".equals(result.handlerResult)) {
                result.responseMsg = jsonObject.optString("responseMsg");
                result.errorMsg = jsonObject.optString("errorMsg");

            }
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * 快捷付款
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KJCardVO parseKJCardVO(String msg) throws WSError {
        KJCardVO resrult = new KJCardVO();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1096, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);

            // Both keys are optional, so the catch is reached only for text that is not a JSON
            // object. That failure is not logged here.
            resrult.bankCode = jsonObject.optString("bankCode");
            resrult.bankName = jsonObject.optString("bankName");


        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return resrult;
    }

    /**
     * 快捷付款 查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KjskTransRecorderResult parseKjskTransRecorderResult(String msg) throws WSError {
        KjskTransRecorderResult recorderResult = new KjskTransRecorderResult();
        ArrayList<KjskTransRecorderVO> reList = new ArrayList<KjskTransRecorderVO>();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1080, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // page is optional, but orderList must be present as an array. Each element's four
            // fields are optional and default to "".
            recorderResult.page = jsonObject.optString("page");
            JSONArray jsonArray = jsonObject.getJSONArray("orderList");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element fails this cast, and because the catch takes any Exception,
                // that also ends as E000.
                JSONObject orderObj = (JSONObject) jsonArray.opt(i);
                KjskTransRecorderVO vo = new KjskTransRecorderVO();
                vo.amount = orderObj.optString("amount");
                vo.bankCardNo = orderObj.optString("bankCardNo");
                vo.createTime = orderObj.optString("createTime");
                vo.status = orderObj.optString("status");
                reList.add(vo);
            }
            recorderResult.list = reList;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return recorderResult;
    }

    /**
     * Kc 返回结果
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static ResponseKcBean parseResponseKcBean(String msg) throws WSError {
        ResponseKcBean result = new ResponseKcBean();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1104, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // All three fields are optional strings. resultValue is kept as text even when the
            // server sends an object, since optString serialises it.
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            result.resultValue = jsonObject.optString("resultValue");
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }

    /**
     * Kc
     * KCP
     * 查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KcRecorderResult parseCCPBResultKCP(String msg) throws WSError {
        KcRecorderResult result = new KcRecorderResult();
        ArrayList<CCPBVO> reList = new ArrayList<CCPBVO>();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1104, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);

            /** 返回码*/
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");

            // resultValue must be an object holding totalObject as an array. Otherwise an
            // exception is thrown, and the codes read just above are lost with it.
            JSONObject jsonObject2 = jsonObject.getJSONObject("resultValue");
            result.totalNum = jsonObject2.optString("totalNum");
            JSONArray jsonArray = jsonObject2.getJSONArray("totalObject");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.opt(i);
                CCPBVO VO = new CCPBVO();
                VO.createTime = object.optString("createDate");
                // In this parser, phone fills creditCardNo and parValue fills paybackAmount.
                // Status is read from the capitalised key Status, as in parseCCPBResultKCA.
                VO.creditCardNo = object.optString("phone");
                VO.paybackAmount = object.optString("parValue");
                VO.status = object.optString("Status");
                reList.add(VO);
            }
            result.ccpbList = reList;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }

    /**
     * Kc
     * 卡查询
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static KcRecorderResult parseCCPBResultKCA(String msg) throws WSError {
        KcRecorderResult result = new KcRecorderResult();
        ArrayList<CCPBVO> reList = new ArrayList<CCPBVO>();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1104, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);

            /** 返回码*/
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");

            // Has the same required resultValue/totalObject nesting as parseCCPBResultKCP, and the
            // same loss of the codes when it is missing.
            JSONObject jsonObject2 = jsonObject.getJSONObject("resultValue");
            result.totalNum = jsonObject2.optString("totalNum");
            JSONArray jsonArray = jsonObject2.getJSONArray("totalObject");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.opt(i);
                CCPBVO VO = new CCPBVO();
                VO.createTime = object.optString("createDate");
                // Here bankCard fills creditCardNo and amount fills paybackAmount, so the same
                // CCPBVO fields hold different source keys depending on which of the two parsers
                // ran.
                VO.creditCardNo = object.optString("bankCard");
                VO.paybackAmount = object.optString("amount");
                VO.status = object.optString("Status");
                reList.add(VO);
            }
            result.ccpbList = reList;
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }

    /**
     * BBPOS
     * 交易
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static BBPOSTransResult parseBBPOSTransResult(String msg) throws WSError {
        BBPOSTransResult result = new BBPOSTransResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1106, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            result.resultcode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            // Only resultCode "00" makes the nested result object mandatory. Any other code
            // returns just the code and message, with the nested fields unset.
            if ("00".equals(result.resultcode)) {
                JSONObject jsonObject2 = jsonObject.getJSONObject("result");
                result.externalId = jsonObject2.optString("externalId");
                result.responseCode = jsonObject2.optString("responseCode");
                result.TLV = jsonObject2.optString("TLV");

                // The bean field dateSettlement is read from the key settleData.
                result.dateSettlement = jsonObject2.optString("settleData");
                result.exCode = jsonObject2.optString("exCode");
            }

        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }


    /**
     * BBPOS
     * 签到
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static BBPOSInitializationResult parseBBPOSInitializationResult(String msg) throws WSError {
        BBPOSInitializationResult result = new BBPOSInitializationResult();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1106, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
            if ("00".equals(result.resultCode)) {
                // optJSONObject returns null when result is absent or is not an object, so even a
                // "00" reply can leave posCati and shopNo at their defaults.
                JSONObject jsonObject2 = jsonObject.optJSONObject("result");
                if (jsonObject2 != null) {
                    result.posCati = jsonObject2.optString("posCati");
                    result.shopNo = jsonObject2.optString("shopNo");
                }
            }
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return result;
    }

    /**
     * BBPOS
     * 撤销
     *
     * @param msg
     * @return
     */
    public static BBbtUndoTransResult parseBBbtUndoTransResult(String msg) {
        // There is no checkMsg call and no WSError. A server error reply is parsed like any other,
        // and a parse failure is only logged.
        BBbtUndoTransResult result = new BBbtUndoTransResult();
        AppResultCodes.logInfo("BBpos-json撤销进来了");
        try {
            JSONObject jsonObject = new JSONObject(msg);
            result.resultCode = jsonObject.optString("resultCode");

            // responseCode is read only when result is an object; otherwise it keeps the bean's
            // default.
            JSONObject resultObj = jsonObject.optJSONObject("result");
            if (resultObj != null) {
                result.responseCode = resultObj.optString("responseCode");
            }

            // Logs the whole parsed reply, and only when parsing succeeded.
            AppResultCodes.logInfo("--jsonObject bbpos--" + jsonObject);
        } catch (JSONException e) {
            // The caller still gets the bean, holding whatever was filled before the failure. For
            // text that is not a JSON object, nothing is filled.
            AppResultCodes.logError("-bb撤销-parseBBbtUndoTransResult--" + e);
        }

        return result;
    }

    public static Yhktype parseResponseYhktype(String msg) throws WSError {

        Yhktype bean = new Yhktype();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1080, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // receiverBankName is the only key read, and it is mandatory.
            bean.receiverBankName = jsonObject.getString("receiverBankName");
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return bean;
    }


    public static PlayerTransferBean parseResponsePlayer(String msg) throws WSError {

        PlayerTransferBean bean = new PlayerTransferBean();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1080, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);

            bean.resultCode = jsonObject.optString("resultCode");
            bean.resultMsg = jsonObject.optString("resultMsg");
            // The full reply object is printed to standard output here and also written to the app
            // log on the next line.
            System.out.println(jsonObject + "付款人信息返回参数");
            AppResultCodes.logInfo(jsonObject + "付款人信息返回参数");
        } catch (Exception e) {
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return bean;
    }

    /**
     * Reads optional totalNum and resultCode, plus the required totalObject array, into
     * HistoryBean items whose five fields default to "".
     */
    public static HistorylistResult historyResponseYHlstype(String msg) throws WSError {
        HistorylistResult historylistResult = new HistorylistResult();
        ArrayList<HistoryBean> list = new ArrayList<>();
        BusErr ckMsg = checkMsg(msg);
        if (ckMsg != null) {
            throw new WSError(1080, ckMsg.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            historylistResult.totalNum = jsonObject.optString("totalNum");
            historylistResult.resultCode = jsonObject.optString("resultCode");

            JSONArray jsonArray = jsonObject.getJSONArray("totalObject");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject orderObj = (JSONObject) jsonArray.opt(i);
                HistoryBean historyBean = new HistoryBean();
                historyBean.amount = orderObj.optString("amount");
                historyBean.result = orderObj.optString("result");
                historyBean.payerBankcardNo = orderObj.optString("payerBankcardNo");
                historyBean.receiverBankcardNo = orderObj.optString("receiverBankcardNo");
                historyBean.time = orderObj.optString("time");
                list.add(historyBean);
            }
            historylistResult.historylist = list;
            // The bean is returned from inside the try, so the only other way out is the E000
            // throw.
            return historylistResult;
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * Uses the same envelope as historyResponseYHlstype: optional totalNum and resultCode, and a
     * mandatory totalObject array. Each entry yields receiverName and receiverBankCard, "" when
     * absent.
     */
    public static AutoCompletList AutoComple(String msg) throws WSError {
        AutoCompletList autoCompletList = new AutoCompletList();
        ArrayList<AutoCompletBean> autolist = new ArrayList<>();
        BusErr ckMsg = checkMsg(msg);
        if (ckMsg != null) {
            throw new WSError(1080, ckMsg.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            autoCompletList.totalNum = jsonObject.optString("totalNum");
            autoCompletList.resultCode = jsonObject.optString("resultCode");
            JSONArray autoarray = jsonObject.getJSONArray("totalObject");
            for (int i = 0; i < autoarray.length(); i++) {
                JSONObject autoObj = (JSONObject) autoarray.opt(i);
                AutoCompletBean autoCompletBean = new AutoCompletBean();
                autoCompletBean.receiverName = autoObj.optString("receiverName");
                autoCompletBean.receiverBankCard = autoObj.optString("receiverBankCard");
                autolist.add(autoCompletBean);
            }
            autoCompletList.autoCompletlist = autolist;
            return autoCompletList;
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

    /**
     * 贷款
     * 第一页数据解析
     *
     * @param rev
     * @return
     */
    public static CreditRzFirstData parseCreditRzFirstData(String rev) throws WSError {
        BusErr ckMsg = checkMsg(rev);
        if (ckMsg != null) {
            // A server error gives null rather than a WSError, so callers get no error code and
            // must check for null.
            return null;
        }
        CreditRzFirstData creditRzFirstData;
        try {
            List<String> list = null;
            creditRzFirstData = new CreditRzFirstData();
            JSONObject jsonObject = new JSONObject(rev);
            // Any code other than "00", including an absent code read as "", fills only code and
            // msg; all other fields keep their defaults.
            if (!TextUtils.equals(jsonObject.optString("code"), "00")) {
                creditRzFirstData.code = jsonObject.optString("code");
                creditRzFirstData.msg = jsonObject.optString("msg");
            } else {

                creditRzFirstData.code = jsonObject.optString("code");
                creditRzFirstData.msg = jsonObject.optString("msg");
                creditRzFirstData.customerName = jsonObject.optString("customerName");
                creditRzFirstData.expectProName = jsonObject.optString("expectProName");
                creditRzFirstData.availableAmount = jsonObject.optString("availableAmount");
                creditRzFirstData.posType = jsonObject.optString("posType");
                creditRzFirstData.amount0 = jsonObject.optString("amount0");
                creditRzFirstData.amount1 = jsonObject.optString("amount1");
                creditRzFirstData.amount2 = jsonObject.optString("amount2");
                // supportbank is read as an array only when its text form is non-empty. If it is
                // absent, supportBank stays null; [] gives an empty list; ["A","B"] gives a
                // two-item list "A", "B".
                if (!TextUtils.isEmpty(jsonObject.optString("supportbank"))) {
                    // A non-empty supportbank that is not an array makes getJSONArray throw, which
                    // ends as E000.
                    JSONArray jsonArray = jsonObject.getJSONArray("supportbank");
                    list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optString turns each element into text, so a numeric element such as 5
                        // becomes "5".
                        String bank = jsonArray.optString(i);
                        list.add(bank);
                    }
                }
                creditRzFirstData.supportBank = list;

            }
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }

        return creditRzFirstData;
    }

    /**
     * 贷款
     * 是否满足要求
     *
     * @param rev
     * @return
     */
    public static T0ProgressData parseT0ProcessData(String rev) throws WSError {
        BusErr ckMsg = checkMsg(rev);
        if (ckMsg != null) {
            // As in parseCreditRzFirstData, a server error comes back as null, with no error code.
            return null;
        } else {
            T0ProgressData t0ProgressData;
            try {

                t0ProgressData = new T0ProgressData();
                JSONObject jsonObject = new JSONObject(rev);
                // All five fields are copied whatever code says, each "" when its key is absent.
                t0ProgressData.code = jsonObject.optString("code");
                t0ProgressData.msg = jsonObject.optString("msg");

                t0ProgressData.resultCode = jsonObject.optString("resultCode");
                t0ProgressData.posType = jsonObject.optString("posType");
                t0ProgressData.hasProduct = jsonObject.optString("hasProduct");

            } catch (Exception e) {
                AppResultCodes.logError("json err,", e);
                throw new WSError(MeA.SERVER_ERR, "E000");
            }
            return t0ProgressData;
        }

    }

    /**
     * 贷款
     * 商户信息接口
     *
     * @param rev
     * @return
     */
    public static MerchantInfoBean parseT0MerchantInfo(String rev) throws WSError {

        BusErr ckMsg = checkMsg(rev);
        if (ckMsg != null) {
            // As in parseCreditRzFirstData, a server error comes back as null, with no error code.
            return null;
        } else {
            MerchantInfoBean merchantInfoBean;
            try {

                merchantInfoBean = new MerchantInfoBean();
                JSONObject jsonObject = new JSONObject(rev);
                // Only code "00" adds customerName, identityCard and bankCode; any other code
                // fills just code and msg.
                if (!TextUtils.equals(jsonObject.optString("code"), "00")) {
                    merchantInfoBean.code = jsonObject.optString("code");
                    merchantInfoBean.msg = jsonObject.optString("msg");
                } else {

                    merchantInfoBean.code = jsonObject.optString("code");
                    merchantInfoBean.msg = jsonObject.optString("msg");
                    merchantInfoBean.customerName = jsonObject.optString("customerName");
                    merchantInfoBean.identityCard = jsonObject.optString("identityCard");
                    merchantInfoBean.bankCode = jsonObject.optString("bankCode");
                }
            } catch (Exception e) {
                AppResultCodes.logError("json err,", e);
                throw new WSError(MeA.SERVER_ERR, "E000");
            }
            return merchantInfoBean;
        }
    }

    /**
     * 贷款
     * 验证是否支持贷款流程
     *
     * @param rev
     * @return
     */
    public static QueryIsSupportBean parseT0IsSupport(String rev) throws WSError {

        BusErr ckMsg = checkMsg(rev);
        if (ckMsg != null) {
            // As in parseCreditRzFirstData, a server error comes back as null, with no error code.
            return null;
        } else {
            QueryIsSupportBean queryIsSupportBean;
            try {
                queryIsSupportBean = new QueryIsSupportBean();
                JSONObject jsonObject = new JSONObject(rev);
                // All three fields are optional, so the catch is reached only for text that is not
                // a JSON object.
                queryIsSupportBean.code = jsonObject.optString("code");
                queryIsSupportBean.msg = jsonObject.optString("msg");
                queryIsSupportBean.resultCode = jsonObject.optString("resultCode");

            } catch (Exception e) {
                AppResultCodes.logError("json err,", e);
                throw new WSError(MeA.SERVER_ERR, "E000");

            }
            return queryIsSupportBean;
        }

    }

    /**
     * 请求资源路径的解析
     *
     * @param msg
     * @return
     */
    public static List<Imagepath.ImageBean> parseImagePathResultCeshi(String msg) {
        try {
            // This parser expects a top-level JSON array and does not call checkMsg.
            JSONArray arry = new JSONArray(msg);
            // path is replaced only after the array parses. Text that is not an array therefore
            // returns the list left by the previous call, or by the field's initialiser.
            path = new Imagepath();
            for (int i = 0; i < arry.length(); i++) {
                Imagepath.ImageBean imageBean = new Imagepath.ImageBean();
                JSONObject obj = (JSONObject) arry.get(i);
                // cm, pm, token and url are all mandatory, and each pm entry is cast to String.
                imageBean.cm = obj.getString("cm");
                JSONArray pm = obj.getJSONArray("pm");
                for (int j = 0; j < pm.length(); j++) {
                    imageBean.pm.add((String) pm.get(j));
                }
                imageBean.token = obj.getString("token");
                imageBean.url = obj.getString("url");
                // An entry is added only after all its fields are read, so a failing element is
                // left out, while elements before it stay in the returned list.
                path.listbean.add(imageBean);
            }
        } catch (Exception e) {
            // Errors are only logged, and the caller receives the partly filled list.
            AppResultCodes.logError("parseImagePathResult--err" + e);
        }
        // The returned list is the static path's own list; no copy is made here.
        return path.listbean;
    }

    /**
     * token接口
     *
     * @param msg
     * @return
     */
    public static TokenBean parseToken(String msg) throws WSError {
        TokenBean tb = new TokenBean();
        BusErr ckMsg = checkMsg(msg);
        if (ckMsg != null) {
            // First argument 1080 again; any failure after this check is E000.
            throw new WSError(1080, ckMsg.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // All three values are optional. The field set by setCustomerCode comes from the key
            // customerNo.
            tb.setToken(jsonObject.optString("token"));
            tb.setCode(jsonObject.optString("code"));
            tb.setCustomerCode(jsonObject.optString("customerNo"));
        } catch (Exception e) {
            AppResultCodes.logError("json err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return tb;
    }

    public static ResponseLefuTongLoginBean parseResponseLogin(String msg) throws WSError {

        ResponseLefuTongLoginBean bean = new ResponseLefuTongLoginBean();
        BusErr busErr = checkMsg(msg);
        if (busErr != null) {
            throw new WSError(1080, busErr.errCode);
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // The reply uses short keys: cn maps to customerNo, ilk to lefuTongLoginKey, llk to
            // loginKey, oc to operatorCode and mk to macKey. Each is "" when absent.
            bean.customerNo = jsonObject.optString("cn");
            bean.lefuTongLoginKey = jsonObject.optString("ilk");
            bean.loginKey = jsonObject.optString("llk");
            bean.operatorCode = jsonObject.optString("oc");
            bean.macKey = jsonObject.optString("mk");

            // resultCode and resultMsg are stored as responseCode and errorMsg.
            bean.responseCode = jsonObject.optString("resultCode");
            bean.errorMsg = jsonObject.optString("resultMsg");

            // 只记录结果码，不记录登录密钥
            AppResultCodes.logInfo(bean.responseCode + "登录接口返回");


        } catch (Exception e) {
            // This catch does not log, so a failure here leaves no entry in the app log.
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
        return bean;
    }

    /**
     * 签购单
     *
     * @param msg
     * @return
     */

    public static TYResult paraTYResultT(String msg) {
        // There is no checkMsg and no throw. A failure is logged and the bean is returned as
        // filled so far, so an errCode reply without resultCode and resultMsg yields two empty
        // fields.
        TYResult result = new TYResult();
        try {

            JSONObject jsonObject = new JSONObject(msg);
            result.resultCode = jsonObject.optString("resultCode");
            result.resultMsg = jsonObject.optString("resultMsg");
        } catch (Exception e) {
            AppResultCodes.logError("paraTYResult－－－err==" + e);
        }
        return result;
    }

    /**
     * 获取手续费
     *
     * @param msg
     * @return
     * @throws WSError
     */
    public static String parseTransFee(String msg) throws WSError {
        String jsonArrayData;
        JSONArray topObj;
        try {
            // checkMsg runs inside the try. Its WSError uses SERVER_ERR with the server's errCode,
            // not a method-specific number.
            BusErr busErr = checkMsg(msg);
            if (busErr != null) {
                throw new WSError(MeA.SERVER_ERR, busErr.errCode);
            }
            JSONObject obj = new JSONObject(msg);

            // resultCode is mandatory; without it the method ends as E000.
            String resultCode = obj.getString("resultCode");

            // The one return value has two meanings: for "00" it is the result array as JSON text,
            // otherwise it is the resultCode itself. For example,
            // {"resultCode":"00","result":[{"fee":"1"}]} returns [{"fee":"1"}], and
            // {"resultCode":"05"} returns "05".
            if ("00".equals(resultCode)) {
                topObj = obj.getJSONArray("result");
                jsonArrayData = topObj.toString();
                resultCode = jsonArrayData;
            }


            return resultCode;
        } catch (WSError e) {
            // WSError is caught first and rethrown unchanged, so the broader catch below does not
            // rewrap it as E000.
            throw e;
        } catch (Exception e) {

            AppResultCodes.logError("json parse err,", e);
            throw new WSError(MeA.SERVER_ERR, "E000");
        }
    }

}
