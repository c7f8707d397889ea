/*
 * Unchecked exception for ISO 8583 handling errors, with constructors taking a message, a cause or
 * both, and a set of message key strings.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

public class POSISO8583Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public POSISO8583Exception(String msg, Throwable ex) {
        super(msg, ex);
    }

    public POSISO8583Exception(String msg) {
        super(msg);
    }

    public POSISO8583Exception(Throwable ex) {
        super(ex);
    }

    /**
     * These keys are public static but not final, so any code can reassign them at run time and
     * change what every other reader of the key sees.
     */
    public static String ERROR_RESPONSE_ITEM_TPUD = "error.response.item.tpud";
    public static String ERROR_PARSE_ITEM_LENGTH = "error.parse.item.length";
    public static String SUCCESS_ORDER_ERROR_PARSE_ITEM_LENGTH = "success.order.error.parse.item.length";
    public static String ERROR_ITEM_DATA_TYPE_ERROR = "error.item.data.type.error";
    public static String ERROR_ITEM_OUT_OF_RANGE = "error.item.out.of.range";
    public static String ERROR_ITEM_NOT_DEFINED = "error.item.not.defined";
    public static String ERROR_ITEM_DATA_TOO_LONG = "error.item.data.too.long";

}
