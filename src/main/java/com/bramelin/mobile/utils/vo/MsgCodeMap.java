/*
 * Builds lookup tables that turn response codes from several sources into display text, along with
 * order, settlement, transaction-type and card-type keys, most of it taken from string resources.
 * The constructor fills every table from the given Context and stores a shared fallback prefix.
 * The tables and the prefix are static, so each new instance refills them with its own Context's
 * strings, and every instance's later lookups see the latest values. The two getByCode overloads
 * choose a table by CodeType: one handles String-keyed tables and the other Integer-keyed ones.
 * Both fall back to the prefix followed by the raw code when no text is found. Construct an
 * instance before any lookup, since the tables start empty.
 */
package com.bramelin.mobile.utils.vo;

import android.content.Context;
import android.text.TextUtils;

import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

/**
 * 返回信息CODE MAP
 */
public class MsgCodeMap {

    /**
     * Prefix put in front of an unknown code in the fallback message. It is static, so the Context
     * of the most recently constructed instance decides its language for all callers. It stays
     * null until a constructor runs.
     */
    private static String errTips = null;

    /**
     * Each table is written only by its matching private loader below. Because put on an existing
     * key replaces the value, constructing again refreshes the text but leaves the key sets
     * unchanged.
     */
    private final static Map<String, String> errorCodeBalance = new HashMap<String, String>();
    private final static HashMap<String, String> errorCodeCCPB = new HashMap<String, String>();
    /**
     * Integer-keyed, so it is read only by the Integer overload of getByCode.
     */
    private final static Map<Integer, String> errorCodeNL = new HashMap<Integer, String>();
    private final static HashMap<String, String> errorCodeRCG = new HashMap<String, String>();
    /**
     * Integer-keyed like the NL table and read only through the Integer overload.
     */
    private final static Map<Integer, String> errorCodeST = new HashMap<Integer, String>();
    private final static Map<String, String> errorCodeTrans = new HashMap<String, String>();
    private final static Map<String, String> errorCodeLT = new HashMap<String, String>();
    /**
     * Order, authorization, settlement, transaction-type and card-type keys all share this one map
     * and are all looked up with CodeType.ORDER_STATUS.
     */
    private final static Map<String, String> orderStatusMap = new HashMap<String, String>();

    /**
     * Loads the fallback prefix first and then every table. The order among the loaders does not
     * matter because each writes its own map.
     */
    public MsgCodeMap(Context context) {
        errTips = context.getString(R.string.td_fail_code_title);
        errorCodeBalance(context);
        errorCodeCCPB(context);
        errorCodeNL(context);
        errorCodeRCG(context);
        errorCodeST(context);
        errorCodeTrans(context);
        errorCodeLT(context);
        orderStatusCode(context);
    }

    /**
     * Codes shared with the transaction table (38, 54, 75) reuse the same resources. Code 55
     * points to a different resource here, so it reads differently under BALANCE than under TRANS.
     */
    private void errorCodeBalance(Context ctx) {
        errorCodeBalance.put("38", ctx.getString(R.string.error_code_38));
        errorCodeBalance.put("54", ctx.getString(R.string.error_code_54));
        errorCodeBalance.put("55", ctx.getString(R.string.error_code_55_1));
        errorCodeBalance.put("75", ctx.getString(R.string.error_code_75));
        errorCodeBalance.put("96", ctx.getString(R.string.error_code_96));
    }

    /**
     * Keys are two-character strings mixing digits and letters, and matching is exact and
     * case-sensitive. For example, "e4" gets the fallback text instead of the "E4" entry.
     */
    private void errorCodeCCPB(Context ctx) {
        errorCodeCCPB.put("13", ctx.getString(R.string.ccpb_error_code_13));
        errorCodeCCPB.put("14", ctx.getString(R.string.ccpb_error_code_14));
        errorCodeCCPB.put("51", ctx.getString(R.string.ccpb_error_code_51));
        errorCodeCCPB.put("54", ctx.getString(R.string.ccpb_error_code_54));
        errorCodeCCPB.put("55", ctx.getString(R.string.ccpb_error_code_55));
        errorCodeCCPB.put("61", ctx.getString(R.string.ccpb_error_code_61));
        errorCodeCCPB.put("62", ctx.getString(R.string.ccpb_error_code_62));
        errorCodeCCPB.put("64", ctx.getString(R.string.ccpb_error_code_64));
        errorCodeCCPB.put("E4", ctx.getString(R.string.ccpb_error_code_E4));
        errorCodeCCPB.put("E5", ctx.getString(R.string.ccpb_error_code_E5));
        errorCodeCCPB.put("E7", ctx.getString(R.string.ccpb_error_code_E7));
        errorCodeCCPB.put("CE", ctx.getString(R.string.ccpb_error_code_CE));
        errorCodeCCPB.put("CM", ctx.getString(R.string.ccpb_error_code_CM));
        errorCodeCCPB.put("98", ctx.getString(R.string.ccpb_error_code_98));
        errorCodeCCPB.put("T2", ctx.getString(R.string.ccpb_error_code_T2));
        // The leading zero is part of the key, so a caller passing "5" gets the fallback, not this
        // entry.
        errorCodeCCPB.put("05", ctx.getString(R.string.ccpb_error_code_05));
        errorCodeCCPB.put("45", ctx.getString(R.string.ccpb_error_code_45));
    }

    /**
     * Integer keys come in groups: 1–8, 1001–1002, 2001–2003, 3001–3002, 4002–4008 and 9001–9002.
     * A code in a gap, such as 4001, gets the fallback text.
     */
    private void errorCodeNL(Context ctx) {
        errorCodeNL.put(1, ctx.getString(R.string.nl_err_1));
        errorCodeNL.put(2, ctx.getString(R.string.nl_err_2));
        errorCodeNL.put(3, ctx.getString(R.string.nl_err_3));
        errorCodeNL.put(4, ctx.getString(R.string.nl_err_4));
        errorCodeNL.put(5, ctx.getString(R.string.nl_err_5));
        errorCodeNL.put(6, ctx.getString(R.string.nl_err_6));
        errorCodeNL.put(7, ctx.getString(R.string.nl_err_7));
        errorCodeNL.put(8, ctx.getString(R.string.nl_err_8));
        errorCodeNL.put(1001, ctx.getString(R.string.nl_err_1001));
        errorCodeNL.put(1002, ctx.getString(R.string.nl_err_1002));
        errorCodeNL.put(2001, ctx.getString(R.string.nl_err_2001));
        errorCodeNL.put(2002, ctx.getString(R.string.nl_err_2002));
        errorCodeNL.put(2003, ctx.getString(R.string.nl_err_2003));
        errorCodeNL.put(3001, ctx.getString(R.string.nl_err_3001));
        errorCodeNL.put(3002, ctx.getString(R.string.nl_err_3002));
        errorCodeNL.put(4002, ctx.getString(R.string.nl_err_4002));
        errorCodeNL.put(4003, ctx.getString(R.string.nl_err_4003));
        errorCodeNL.put(4004, ctx.getString(R.string.nl_err_4004));
        errorCodeNL.put(4005, ctx.getString(R.string.nl_err_4005));
        errorCodeNL.put(4006, ctx.getString(R.string.nl_err_4006));
        errorCodeNL.put(4007, ctx.getString(R.string.nl_err_4007));
        errorCodeNL.put(4008, ctx.getString(R.string.nl_err_4008));
        errorCodeNL.put(9001, ctx.getString(R.string.nl_err_9001));
        errorCodeNL.put(9002, ctx.getString(R.string.nl_err_9002));
    }

    /**
     * Entries 51 and 55 reuse the CCPB resources, so those two codes read the same under RCG and
     * CCPB. F4 and CS have their own text.
     */
    private void errorCodeRCG(Context ctx) {
        errorCodeRCG.put("51", ctx.getString(R.string.ccpb_error_code_51));
        errorCodeRCG.put("55", ctx.getString(R.string.ccpb_error_code_55));
        errorCodeRCG.put("F4", ctx.getString(R.string.rcg_err_F4));
        errorCodeRCG.put("CS", ctx.getString(R.string.rcg_err_CS));
    }

    /**
     * Keys 10, 11, 12, 14 and 15 use resources suffixed 0A, 0B, 0C, 0E and 0F, the keys written in
     * hex. There is no entry for 13, so ST code 13 yields the fallback prefix followed by 13.
     */
    private void errorCodeST(Context ctx) {
        errorCodeST.put(1, ctx.getString(R.string.st_err_01));
        errorCodeST.put(2, ctx.getString(R.string.st_err_02));
        errorCodeST.put(3, ctx.getString(R.string.st_err_03));
        errorCodeST.put(4, ctx.getString(R.string.st_err_04));
        errorCodeST.put(5, ctx.getString(R.string.st_err_05));
        errorCodeST.put(6, ctx.getString(R.string.st_err_06));
        errorCodeST.put(7, ctx.getString(R.string.st_err_07));
        errorCodeST.put(8, ctx.getString(R.string.st_err_08));
        errorCodeST.put(9, ctx.getString(R.string.st_err_09));
        errorCodeST.put(10, ctx.getString(R.string.st_err_0A));
        errorCodeST.put(11, ctx.getString(R.string.st_err_0B));
        errorCodeST.put(12, ctx.getString(R.string.st_err_0C));
        errorCodeST.put(14, ctx.getString(R.string.st_err_0E));
        errorCodeST.put(15, ctx.getString(R.string.st_err_0F));
    }

    /**
     * Several keys also appear in the BALANCE or CCPB tables but point to separate resources here.
     * The CodeType passed to getByCode therefore decides which text a shared code such as 51 gets.
     */
    private void errorCodeTrans(Context ctx) {
        errorCodeTrans.put("03", ctx.getString(R.string.error_code_03));
        errorCodeTrans.put("13", ctx.getString(R.string.error_code_13));
        errorCodeTrans.put("15", ctx.getString(R.string.error_code_15));
        errorCodeTrans.put("31", ctx.getString(R.string.error_code_31));
        errorCodeTrans.put("38", ctx.getString(R.string.error_code_38));
        errorCodeTrans.put("51", ctx.getString(R.string.error_code_51));
        errorCodeTrans.put("54", ctx.getString(R.string.error_code_54));
        errorCodeTrans.put("55", ctx.getString(R.string.error_code_55));
        errorCodeTrans.put("56", ctx.getString(R.string.error_code_56));
        errorCodeTrans.put("57", ctx.getString(R.string.error_code_57));
        errorCodeTrans.put("58", ctx.getString(R.string.error_code_58));
        errorCodeTrans.put("61", ctx.getString(R.string.error_code_61));
        errorCodeTrans.put("65", ctx.getString(R.string.error_code_65));
        errorCodeTrans.put("68", ctx.getString(R.string.error_code_68));
        errorCodeTrans.put("75", ctx.getString(R.string.error_code_75));
        errorCodeTrans.put("77", ctx.getString(R.string.error_code_77));
        errorCodeTrans.put("99", ctx.getString(R.string.error_code_99));
        errorCodeTrans.put("A0", ctx.getString(R.string.error_code_A0));
    }

    /**
     * Numeric string keys have gaps: there is no 18, nothing from 29 to 50, no 59, and only
     * scattered three-digit codes. Any missing code gets the fallback text.
     */
    private void errorCodeLT(Context ctx) {
        errorCodeLT.put("01", ctx.getString(R.string.err_01));
        errorCodeLT.put("02", ctx.getString(R.string.err_02));
        errorCodeLT.put("03", ctx.getString(R.string.err_03));
        errorCodeLT.put("04", ctx.getString(R.string.err_04));
        errorCodeLT.put("05", ctx.getString(R.string.err_05));
        errorCodeLT.put("06", ctx.getString(R.string.err_06));
        errorCodeLT.put("07", ctx.getString(R.string.err_07));
        errorCodeLT.put("08", ctx.getString(R.string.err_08));
        errorCodeLT.put("09", ctx.getString(R.string.err_09));
        errorCodeLT.put("10", ctx.getString(R.string.err_10));
        errorCodeLT.put("11", ctx.getString(R.string.err_11));
        errorCodeLT.put("12", ctx.getString(R.string.err_12));
        errorCodeLT.put("13", ctx.getString(R.string.err_13));
        errorCodeLT.put("14", ctx.getString(R.string.err_14));
        errorCodeLT.put("15", ctx.getString(R.string.err_15));
        errorCodeLT.put("16", ctx.getString(R.string.err_16));
        errorCodeLT.put("17", ctx.getString(R.string.err_17));
        errorCodeLT.put("19", ctx.getString(R.string.err_19));
        errorCodeLT.put("20", ctx.getString(R.string.err_20));
        errorCodeLT.put("21", ctx.getString(R.string.err_21));
        errorCodeLT.put("22", ctx.getString(R.string.err_22));
        errorCodeLT.put("23", ctx.getString(R.string.err_23));
        errorCodeLT.put("24", ctx.getString(R.string.err_24));
        errorCodeLT.put("25", ctx.getString(R.string.err_25));
        errorCodeLT.put("26", ctx.getString(R.string.err_26));
        errorCodeLT.put("27", ctx.getString(R.string.err_27));
        errorCodeLT.put("28", ctx.getString(R.string.err_28));
        errorCodeLT.put("51", ctx.getString(R.string.err_51));
        errorCodeLT.put("52", ctx.getString(R.string.err_52));
        errorCodeLT.put("53", ctx.getString(R.string.err_53));
        errorCodeLT.put("54", ctx.getString(R.string.err_54));
        errorCodeLT.put("55", ctx.getString(R.string.err_55));
        errorCodeLT.put("56", ctx.getString(R.string.err_56));
        errorCodeLT.put("57", ctx.getString(R.string.err_57));
        errorCodeLT.put("58", ctx.getString(R.string.err_58));
        errorCodeLT.put("60", ctx.getString(R.string.err_60));
        errorCodeLT.put("99", ctx.getString(R.string.err_99));
        errorCodeLT.put("106", ctx.getString(R.string.err_106));
        errorCodeLT.put("107", ctx.getString(R.string.err_107));
        errorCodeLT.put("114", ctx.getString(R.string.err_114));
        errorCodeLT.put("117", ctx.getString(R.string.err_117));
        errorCodeLT.put("130", ctx.getString(R.string.err_130));
        errorCodeLT.put("131", ctx.getString(R.string.err_131));
        errorCodeLT.put("133", ctx.getString(R.string.err_133));

        // A non-numeric key in the same table, so LT lookups accept this literal state name as
        // well as numeric codes.
        errorCodeLT.put("waitForSync", ctx.getString(R.string.td_signpic_err));
    }

    /**
     * The first seven values are fixed literals rather than resources, so they do not follow the
     * Context's locale. The remaining entries come from resources.
     */
    private void orderStatusCode(Context ctx) {
        // SETTLED and SUCCESS map to the same text, so the two states display identically.
        orderStatusMap.put("SETTLED", "成    功");//已结算
        orderStatusMap.put("SUCCESS", "成    功");//成功
        orderStatusMap.put("INIT", "未    付");//未付
        orderStatusMap.put("TRADED", "待支付");//待支付
        orderStatusMap.put("REPEAL", "撤    销");//已撤销
        orderStatusMap.put("REVERSALED", "冲    正");//已冲正
        orderStatusMap.put("PURCHASE", "消    费");//消费
        orderStatusMap.put("AUTHORIZED", ctx.getString(R.string.order_type_map_authorized));//已预授权
        orderStatusMap.put("Y", ctx.getString(R.string.order_type_map_y));//已授权
        orderStatusMap.put("N", ctx.getString(R.string.order_type_map_n));//未授权
        orderStatusMap.put("WAIT", ctx.getString(R.string.settle_type_map_wait));//待结算
        orderStatusMap.put("UNDERWAY", ctx.getString(R.string.settle_type_map_underway));//结算中
        orderStatusMap.put("FAIL", ctx.getString(R.string.settle_type_map_fail));//结算失败
        orderStatusMap.put("SUSPEND", ctx.getString(R.string.settle_type_map_suspend));//退票
        orderStatusMap.put("PRE_AUTH", ctx.getString(R.string.trans_type_map_pre_auth));//预授权
        orderStatusMap.put("SPECIFY_QUANCUN", ctx.getString(R.string.trans_type_map_specify_quancun));//指定圈存
        orderStatusMap.put("NOT_SPECIFY_QUANCUN", ctx.getString(R.string.trans_type_map_not_specify_quancun));//非指定圈存
        orderStatusMap.put("CASH_RECHARGE_QUNCUN", ctx.getString(R.string.trans_type_map_cash_recharge_quncun));//现金充值圈存
        orderStatusMap.put("OFFLINE_PURCHASE", ctx.getString(R.string.trans_type_map_offline_purchase));//脱机交易
        orderStatusMap.put("DEBIT_CARD", ctx.getString(R.string.card_type_map_debit_card));//借记卡
        orderStatusMap.put("CREDIT_CARD", ctx.getString(R.string.card_type_map_credit_card));//信用卡
        orderStatusMap.put("PREPAID_CARD", ctx.getString(R.string.card_type_map_prepaid_card));//预付卡
        orderStatusMap.put("SEMI_CREDIT_CARD", ctx.getString(R.string.card_type_map_semi_credit_card));//半贷记卡
        orderStatusMap.put("SM_PURCHASE", ctx.getString(R.string.card_type_map_weixin));//微信
    }

    /**
     * Looks up a String code in the table that matches codeType. A CodeType with no String table
     * here (such as ST or NL), or a null codeType, leaves the empty string, which then takes the
     * fallback. A null or unknown code also gets the fallback. For example, CCPB with "ZZ" returns
     * errTips + "ZZ", while BALANCE with "38" returns the error_code_38 text.
     */
    public String getByCode(String code, CodeType codeType) {
        String codeMsg = "";
        if (codeType == CodeType.BALANCE) {
            codeMsg = errorCodeBalance.get(code);
        } else if (codeType == CodeType.CCPB) {
            codeMsg = errorCodeCCPB.get(code);
        } else if (codeType == CodeType.RCG) {
            codeMsg = errorCodeRCG.get(code);
        } else if (codeType == CodeType.TRANS) {
            codeMsg = errorCodeTrans.get(code);
        } else if (codeType == CodeType.LT) {
            codeMsg = errorCodeLT.get(code);
        } else if (codeType == CodeType.ORDER_STATUS) {
            codeMsg = orderStatusMap.get(code);
        }
        // TextUtils.isEmpty treats both a missing entry (null) and an empty resource string as not
        // found.
        if (TextUtils.isEmpty(codeMsg)) codeMsg = errTips + code;
        return codeMsg;
    }

    /**
     * Unlike the String overload, this one applies the fallback only to ST and NL; any other
     * codeType returns the empty string with no prefix. For example, NL with 4001 returns errTips
     * followed by 4001, while TRANS with an Integer 51 returns "".
     */
    public String getByCode(Integer errorCode, CodeType codeType) {
        String errorMsg = "";
        if (codeType == CodeType.ST) {
            errorMsg = errorCodeST.get(errorCode);
            if (TextUtils.isEmpty(errorMsg)) errorMsg = errTips + errorCode;
        } else if (codeType == CodeType.NL) {
            errorMsg = errorCodeNL.get(errorCode);
            if (TextUtils.isEmpty(errorMsg)) errorMsg = errTips + errorCode;
        }
        return errorMsg;
    }

}
