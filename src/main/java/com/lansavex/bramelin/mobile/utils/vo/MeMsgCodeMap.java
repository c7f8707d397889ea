/*
 * Turns result codes from several sources into display text, using eight static lookup tables
 * filled from Android string resources. Building an instance fills every table and the shared
 * fallback prefix from the given Context. Lookups pick a table by CodeType: string codes go
 * through the first getByCode overload and integer codes through the second. When a lookup yields
 * null or an empty string, the result becomes the fallback prefix followed by the code itself. All
 * state is static, so every instance reads the same tables and the most recently built one decides
 * their text.
 */
package com.lansavex.bramelin.mobile.utils.vo;

import android.content.Context;
import android.text.TextUtils;

import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;

public class MeMsgCodeMap {

    /**
     * Prefix for unknown codes, read from a resource in the constructor; it stays null until the
     * first instance is built, and each later instance overwrites it with text from its own
     * Context.
     */
    private static String errTips = null;

    /**
     * Every table is static and shared, so its contents belong to the class rather than to any
     * instance. Keys are compared exactly, which means "05" and "5" are different codes in the
     * string-keyed tables.
     */
    private static final Map<String, String> errorCodeBalance = new HashMap();
    private static final HashMap<String, String> errorCodeCCPB = new HashMap();
    /**
     * The NL and ST tables use Integer keys and are reachable only through the Integer overload of
     * getByCode.
     */
    private static final Map<Integer, String> errorCodeNL = new HashMap();
    private static final HashMap<String, String> errorCodeRCG = new HashMap();
    private static final Map<Integer, String> errorCodeST = new HashMap();
    private static final Map<String, String> errorCodeTrans = new HashMap();
    private static final Map<String, String> errorCodeLT = new HashMap();
    /**
     * Holds order, settlement, transaction and card type labels together in one map, so a key
     * added to one group must not repeat a key from another or it replaces that entry.
     */
    private static final Map<String, String> orderStatusMap = new HashMap();

    /**
     * Each call fills the tables again. HashMap.put replaces the value for an existing key, so
     * repeated construction does not grow the maps, but it does switch all text to the language of
     * the latest Context. The order of these calls does not matter because no table reads another.
     */
    public MeMsgCodeMap(Context context) {
        MeMsgCodeMap.errTips = context.getString(R.string.td_fail_code_title);
        errorCodeBalance(context);
        errorCodeCCPB(context);
        errorCodeNL(context);
        errorCodeRCG(context);
        errorCodeST(context);
        errorCodeTrans(context);
        errorCodeLT(context);
        orderStatusCode(context);
    }

    // 初始化余额出错码
    private void errorCodeBalance(Context context) {
        MeMsgCodeMap.errorCodeBalance.put("38", context.getString(R.string.error_code_38));
        MeMsgCodeMap.errorCodeBalance.put("54", context.getString(R.string.error_code_54));
        // Code "55" here reads error_code_55_1, while the TRANS table maps the same code to
        // error_code_55, so the same code can show different text depending on CodeType.
        MeMsgCodeMap.errorCodeBalance.put("55", context.getString(R.string.error_code_55_1));
        MeMsgCodeMap.errorCodeBalance.put("75", context.getString(R.string.error_code_75));
        MeMsgCodeMap.errorCodeBalance.put("96", context.getString(R.string.error_code_96));
    }

    /**
     * Besides two-digit numbers, this table holds letter codes such as "E4", "CE" and "T2", which
     * are matched case-sensitively.
     */
    private void errorCodeCCPB(Context context) {
        MeMsgCodeMap.errorCodeCCPB.put("13", context.getString(R.string.ccpb_error_code_13));
        MeMsgCodeMap.errorCodeCCPB.put("14", context.getString(R.string.ccpb_error_code_14));
        MeMsgCodeMap.errorCodeCCPB.put("51", context.getString(R.string.ccpb_error_code_51));
        MeMsgCodeMap.errorCodeCCPB.put("54", context.getString(R.string.ccpb_error_code_54));
        MeMsgCodeMap.errorCodeCCPB.put("55", context.getString(R.string.ccpb_error_code_55));
        MeMsgCodeMap.errorCodeCCPB.put("61", context.getString(R.string.ccpb_error_code_61));
        MeMsgCodeMap.errorCodeCCPB.put("62", context.getString(R.string.ccpb_error_code_62));
        MeMsgCodeMap.errorCodeCCPB.put("64", context.getString(R.string.ccpb_error_code_64));
        MeMsgCodeMap.errorCodeCCPB.put("E4", context.getString(R.string.ccpb_error_code_E4));
        MeMsgCodeMap.errorCodeCCPB.put("E5", context.getString(R.string.ccpb_error_code_E5));
        MeMsgCodeMap.errorCodeCCPB.put("E7", context.getString(R.string.ccpb_error_code_E7));
        MeMsgCodeMap.errorCodeCCPB.put("CE", context.getString(R.string.ccpb_error_code_CE));
        MeMsgCodeMap.errorCodeCCPB.put("CM", context.getString(R.string.ccpb_error_code_CM));
        MeMsgCodeMap.errorCodeCCPB.put("98", context.getString(R.string.ccpb_error_code_98));
        MeMsgCodeMap.errorCodeCCPB.put("T2", context.getString(R.string.ccpb_error_code_T2));
        MeMsgCodeMap.errorCodeCCPB.put("05", context.getString(R.string.ccpb_error_code_05));
        MeMsgCodeMap.errorCodeCCPB.put("45", context.getString(R.string.ccpb_error_code_45));
    }

    /**
     * Integer keys fall in groups: 1 to 8, 1001–1002, 2001–2003, 3001–3002, 4002–4008 and
     * 9001–9002. Any other integer, such as 4001, falls back to the prefix plus the number.
     */
    private void errorCodeNL(Context context) {
        MeMsgCodeMap.errorCodeNL.put(1, context.getString(R.string.nl_err_1));
        MeMsgCodeMap.errorCodeNL.put(2, context.getString(R.string.nl_err_2));
        MeMsgCodeMap.errorCodeNL.put(3, context.getString(R.string.nl_err_3));
        MeMsgCodeMap.errorCodeNL.put(4, context.getString(R.string.nl_err_4));
        MeMsgCodeMap.errorCodeNL.put(5, context.getString(R.string.nl_err_5));
        MeMsgCodeMap.errorCodeNL.put(6, context.getString(R.string.nl_err_6));
        MeMsgCodeMap.errorCodeNL.put(7, context.getString(R.string.nl_err_7));
        MeMsgCodeMap.errorCodeNL.put(8, context.getString(R.string.nl_err_8));

        MeMsgCodeMap.errorCodeNL.put(1001, context.getString(R.string.nl_err_1001));
        MeMsgCodeMap.errorCodeNL.put(1002, context.getString(R.string.nl_err_1002));

        MeMsgCodeMap.errorCodeNL.put(2001, context.getString(R.string.nl_err_2001));
        MeMsgCodeMap.errorCodeNL.put(2002, context.getString(R.string.nl_err_2002));
        MeMsgCodeMap.errorCodeNL.put(2003, context.getString(R.string.nl_err_2003));

        MeMsgCodeMap.errorCodeNL.put(3001, context.getString(R.string.nl_err_3001));
        MeMsgCodeMap.errorCodeNL.put(3002, context.getString(R.string.nl_err_3002));

        MeMsgCodeMap.errorCodeNL.put(4002, context.getString(R.string.nl_err_4002));
        MeMsgCodeMap.errorCodeNL.put(4003, context.getString(R.string.nl_err_4003));
        MeMsgCodeMap.errorCodeNL.put(4004, context.getString(R.string.nl_err_4004));
        MeMsgCodeMap.errorCodeNL.put(4005, context.getString(R.string.nl_err_4005));
        MeMsgCodeMap.errorCodeNL.put(4006, context.getString(R.string.nl_err_4006));
        MeMsgCodeMap.errorCodeNL.put(4007, context.getString(R.string.nl_err_4007));
        MeMsgCodeMap.errorCodeNL.put(4008, context.getString(R.string.nl_err_4008));

        MeMsgCodeMap.errorCodeNL.put(9001, context.getString(R.string.nl_err_9001));
        MeMsgCodeMap.errorCodeNL.put(9002, context.getString(R.string.nl_err_9002));
    }

    /**
     * RCG reuses the CCPB texts for "51" and "55", so editing those two resources changes both
     * tables.
     */
    private void errorCodeRCG(Context context) {
        MeMsgCodeMap.errorCodeRCG.put("51", context.getString(R.string.ccpb_error_code_51));
        MeMsgCodeMap.errorCodeRCG.put("55", context.getString(R.string.ccpb_error_code_55));
        MeMsgCodeMap.errorCodeRCG.put("F4", context.getString(R.string.rcg_err_F4));
        MeMsgCodeMap.errorCodeRCG.put("CS", context.getString(R.string.rcg_err_CS));
    }

    /**
     * Keys 10, 11, 12, 14 and 15 read resources whose names end in 0A, 0B, 0C, 0E and 0F. There is
     * no entry for 13, so getByCode(13, ST) returns the fallback text.
     */
    private void errorCodeST(Context context) {
        MeMsgCodeMap.errorCodeST.put(1, context.getString(R.string.st_err_01));
        MeMsgCodeMap.errorCodeST.put(2, context.getString(R.string.st_err_02));
        MeMsgCodeMap.errorCodeST.put(3, context.getString(R.string.st_err_03));
        MeMsgCodeMap.errorCodeST.put(4, context.getString(R.string.st_err_04));
        MeMsgCodeMap.errorCodeST.put(5, context.getString(R.string.st_err_05));
        MeMsgCodeMap.errorCodeST.put(6, context.getString(R.string.st_err_06));
        MeMsgCodeMap.errorCodeST.put(7, context.getString(R.string.st_err_07));
        MeMsgCodeMap.errorCodeST.put(8, context.getString(R.string.st_err_08));
        MeMsgCodeMap.errorCodeST.put(9, context.getString(R.string.st_err_09));
        MeMsgCodeMap.errorCodeST.put(10, context.getString(R.string.st_err_0A));
        MeMsgCodeMap.errorCodeST.put(11, context.getString(R.string.st_err_0B));
        MeMsgCodeMap.errorCodeST.put(12, context.getString(R.string.st_err_0C));
        MeMsgCodeMap.errorCodeST.put(14, context.getString(R.string.st_err_0E));
        MeMsgCodeMap.errorCodeST.put(15, context.getString(R.string.st_err_0F));
    }

    /**
     * TRANS shares keys "38", "54" and "75" with BALANCE and reads the same resources for them.
     */
    private void errorCodeTrans(Context context) {
        MeMsgCodeMap.errorCodeTrans.put("03", context.getString(R.string.error_code_03));
        MeMsgCodeMap.errorCodeTrans.put("13", context.getString(R.string.error_code_13));
        MeMsgCodeMap.errorCodeTrans.put("15", context.getString(R.string.error_code_15));
        MeMsgCodeMap.errorCodeTrans.put("31", context.getString(R.string.error_code_31));
        MeMsgCodeMap.errorCodeTrans.put("38", context.getString(R.string.error_code_38));
        MeMsgCodeMap.errorCodeTrans.put("51", context.getString(R.string.error_code_51));
        MeMsgCodeMap.errorCodeTrans.put("54", context.getString(R.string.error_code_54));
        MeMsgCodeMap.errorCodeTrans.put("55", context.getString(R.string.error_code_55));
        MeMsgCodeMap.errorCodeTrans.put("56", context.getString(R.string.error_code_56));
        MeMsgCodeMap.errorCodeTrans.put("57", context.getString(R.string.error_code_57));
        MeMsgCodeMap.errorCodeTrans.put("58", context.getString(R.string.error_code_58));
        MeMsgCodeMap.errorCodeTrans.put("61", context.getString(R.string.error_code_61));
        MeMsgCodeMap.errorCodeTrans.put("65", context.getString(R.string.error_code_65));
        MeMsgCodeMap.errorCodeTrans.put("68", context.getString(R.string.error_code_68));
        MeMsgCodeMap.errorCodeTrans.put("75", context.getString(R.string.error_code_75));
        MeMsgCodeMap.errorCodeTrans.put("77", context.getString(R.string.error_code_77));
        MeMsgCodeMap.errorCodeTrans.put("99", context.getString(R.string.error_code_99));
        MeMsgCodeMap.errorCodeTrans.put("A0", context.getString(R.string.error_code_A0));
    }

    /**
     * LT codes are two- or three-digit strings plus one word key. Lookups must use the zero-padded
     * form, so "1" misses while "01" hits. Among the absent codes are 18, 29 to 50 and 59, which
     * fall back to the prefix.
     */
    private void errorCodeLT(Context context) {
        MeMsgCodeMap.errorCodeLT.put("01", context.getString(R.string.err_01));
        MeMsgCodeMap.errorCodeLT.put("02", context.getString(R.string.err_02));
        MeMsgCodeMap.errorCodeLT.put("03", context.getString(R.string.err_03));
        MeMsgCodeMap.errorCodeLT.put("04", context.getString(R.string.err_04));
        MeMsgCodeMap.errorCodeLT.put("05", context.getString(R.string.err_05));
        MeMsgCodeMap.errorCodeLT.put("06", context.getString(R.string.err_06));
        MeMsgCodeMap.errorCodeLT.put("07", context.getString(R.string.err_07));
        MeMsgCodeMap.errorCodeLT.put("08", context.getString(R.string.err_08));
        MeMsgCodeMap.errorCodeLT.put("09", context.getString(R.string.err_09));
        MeMsgCodeMap.errorCodeLT.put("10", context.getString(R.string.err_10));
        MeMsgCodeMap.errorCodeLT.put("11", context.getString(R.string.err_11));
        MeMsgCodeMap.errorCodeLT.put("12", context.getString(R.string.err_12));
        MeMsgCodeMap.errorCodeLT.put("13", context.getString(R.string.err_13));
        MeMsgCodeMap.errorCodeLT.put("14", context.getString(R.string.err_14));
        MeMsgCodeMap.errorCodeLT.put("15", context.getString(R.string.err_15));
        MeMsgCodeMap.errorCodeLT.put("16", context.getString(R.string.err_16));
        MeMsgCodeMap.errorCodeLT.put("17", context.getString(R.string.err_17));
        MeMsgCodeMap.errorCodeLT.put("19", context.getString(R.string.err_19));
        MeMsgCodeMap.errorCodeLT.put("20", context.getString(R.string.err_20));
        MeMsgCodeMap.errorCodeLT.put("21", context.getString(R.string.err_21));
        MeMsgCodeMap.errorCodeLT.put("22", context.getString(R.string.err_22));
        MeMsgCodeMap.errorCodeLT.put("23", context.getString(R.string.err_23));
        MeMsgCodeMap.errorCodeLT.put("24", context.getString(R.string.err_24));
        MeMsgCodeMap.errorCodeLT.put("25", context.getString(R.string.err_25));
        MeMsgCodeMap.errorCodeLT.put("26", context.getString(R.string.err_26));
        MeMsgCodeMap.errorCodeLT.put("27", context.getString(R.string.err_27));
        MeMsgCodeMap.errorCodeLT.put("28", context.getString(R.string.err_28));
        MeMsgCodeMap.errorCodeLT.put("51", context.getString(R.string.err_51));
        MeMsgCodeMap.errorCodeLT.put("52", context.getString(R.string.err_52));
        MeMsgCodeMap.errorCodeLT.put("53", context.getString(R.string.err_53));
        MeMsgCodeMap.errorCodeLT.put("54", context.getString(R.string.err_54));
        MeMsgCodeMap.errorCodeLT.put("55", context.getString(R.string.err_55));
        MeMsgCodeMap.errorCodeLT.put("56", context.getString(R.string.err_56));
        MeMsgCodeMap.errorCodeLT.put("57", context.getString(R.string.err_57));
        MeMsgCodeMap.errorCodeLT.put("58", context.getString(R.string.err_58));
        MeMsgCodeMap.errorCodeLT.put("60", context.getString(R.string.err_60));
        MeMsgCodeMap.errorCodeLT.put("99", context.getString(R.string.err_99));

        MeMsgCodeMap.errorCodeLT.put("106", context.getString(R.string.err_106));
        MeMsgCodeMap.errorCodeLT.put("107", context.getString(R.string.err_107));
        MeMsgCodeMap.errorCodeLT.put("114", context.getString(R.string.err_114));
        MeMsgCodeMap.errorCodeLT.put("117", context.getString(R.string.err_117));
        MeMsgCodeMap.errorCodeLT.put("130", context.getString(R.string.err_130));
        MeMsgCodeMap.errorCodeLT.put("131", context.getString(R.string.err_131));
        MeMsgCodeMap.errorCodeLT.put("133", context.getString(R.string.err_133));

        // A non-numeric key in the same table: getByCode("waitForSync", LT) returns the
        // td_signpic_err text.
        MeMsgCodeMap.errorCodeLT.put("waitForSync", context.getString(R.string.td_signpic_err));
    }

    /**
     * The context parameter is used only from AUTHORIZED onward.
     */
    private void orderStatusCode(Context context) {
        // The first seven labels are literal strings rather than resources, so unlike every other
        // entry they do not change with the Context's locale. SETTLED and SUCCESS share one label.
        MeMsgCodeMap.orderStatusMap.put("SETTLED", "成    功");
        MeMsgCodeMap.orderStatusMap.put("SUCCESS", "成    功");
        MeMsgCodeMap.orderStatusMap.put("INIT", "未    付");
        MeMsgCodeMap.orderStatusMap.put("TRADED", "待支付");
        MeMsgCodeMap.orderStatusMap.put("REPEAL", "撤    销");
        MeMsgCodeMap.orderStatusMap.put("REVERSALED", "冲    正");
        MeMsgCodeMap.orderStatusMap.put("PURCHASE", "消    费");

        MeMsgCodeMap.orderStatusMap.put("AUTHORIZED", context.getString(R.string.order_type_map_authorized));
        MeMsgCodeMap.orderStatusMap.put("Y", context.getString(R.string.order_type_map_y));
        MeMsgCodeMap.orderStatusMap.put("N", context.getString(R.string.order_type_map_n));
        MeMsgCodeMap.orderStatusMap.put("WAIT", context.getString(R.string.settle_type_map_wait));
        MeMsgCodeMap.orderStatusMap.put("UNDERWAY", context.getString(R.string.settle_type_map_underway));
        MeMsgCodeMap.orderStatusMap.put("FAIL", context.getString(R.string.settle_type_map_fail));
        MeMsgCodeMap.orderStatusMap.put("SUSPEND", context.getString(R.string.settle_type_map_suspend));

        MeMsgCodeMap.orderStatusMap.put("PRE_AUTH", context.getString(R.string.trans_type_map_pre_auth));
        MeMsgCodeMap.orderStatusMap.put("SPECIFY_QUANCUN", context.getString(R.string.trans_type_map_specify_quancun));
        MeMsgCodeMap.orderStatusMap.put("NOT_SPECIFY_QUANCUN", context.getString(R.string.trans_type_map_not_specify_quancun));
        MeMsgCodeMap.orderStatusMap.put("CASH_RECHARGE_QUNCUN", context.getString(R.string.trans_type_map_cash_recharge_quncun));
        MeMsgCodeMap.orderStatusMap.put("OFFLINE_PURCHASE", context.getString(R.string.trans_type_map_offline_purchase));

        MeMsgCodeMap.orderStatusMap.put("DEBIT_CARD", context.getString(R.string.card_type_map_debit_card));
        MeMsgCodeMap.orderStatusMap.put("CREDIT_CARD", context.getString(R.string.card_type_map_credit_card));
        MeMsgCodeMap.orderStatusMap.put("PREPAID_CARD", context.getString(R.string.card_type_map_prepaid_card));
        MeMsgCodeMap.orderStatusMap.put("SEMI_CREDIT_CARD", context.getString(R.string.card_type_map_semi_credit_card));
        MeMsgCodeMap.orderStatusMap.put("SM_PURCHASE", context.getString(R.string.card_type_map_weixin));
    }

    /**
     * Chooses a table by codeType and looks up code in it. A CodeType with no branch here,
     * including ST, NL or null, leaves codeMsg as "". A missing key makes get return null.
     * TextUtils.isEmpty treats both as empty. Example: getByCode("38", BALANCE) returns the
     * error_code_38 text, and getByCode("ZZ", CCPB) returns the prefix followed by "ZZ". A null
     * code also misses, because no null key is stored, and yields the prefix followed by "null".
     */
    public String getByCode(String code, CodeType codeType) {
        String codeMsg = "";
        if (codeType == CodeType.BALANCE) {
            codeMsg = MeMsgCodeMap.errorCodeBalance.get(code);
        } else if (codeType == CodeType.CCPB) {
            codeMsg = MeMsgCodeMap.errorCodeCCPB.get(code);
        } else if (codeType == CodeType.RCG) {
            codeMsg = MeMsgCodeMap.errorCodeRCG.get(code);
        } else if (codeType == CodeType.TRANS) {
            codeMsg = MeMsgCodeMap.errorCodeTrans.get(code);
        } else if (codeType == CodeType.LT) {
            codeMsg = MeMsgCodeMap.errorCodeLT.get(code);
        } else if (codeType == CodeType.ORDER_STATUS) {
            codeMsg = MeMsgCodeMap.orderStatusMap.get(code);
        }
        // This also catches a resource that resolves to an empty string, so such a code shows as
        // the prefix plus the code.
        if (TextUtils.isEmpty(codeMsg)) {
            codeMsg = MeMsgCodeMap.errTips + code;
        }
        return codeMsg;
    }

    /**
     * Looks up integer codes in the ST and NL tables. Unlike the String overload, the fallback
     * sits inside each branch, so any other codeType returns "" rather than the prefix text.
     * Example: getByCode(2001, NL) returns the nl_err_2001 text, getByCode(4001, NL) returns the
     * prefix followed by "4001", and getByCode(1, BALANCE) returns "". A null errorCode misses
     * both tables and becomes the prefix followed by "null".
     */
    public String getByCode(Integer errorCode, CodeType codeType) {
        String errorMsg = "";
        if (codeType == CodeType.ST) {
            errorMsg = MeMsgCodeMap.errorCodeST.get(errorCode);
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = MeMsgCodeMap.errTips + errorCode;
            }
        } else if (codeType == CodeType.NL) {
            errorMsg = MeMsgCodeMap.errorCodeNL.get(errorCode);
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = MeMsgCodeMap.errTips + errorCode;
            }
        }
        return errorMsg;
    }
}
