/*
 * Maps numeric result codes from a card device to enum constants and to Chinese description
 * strings. The static map is filled from values() once the class loads, and getEnumCode uses it to
 * turn a raw status byte into a constant. translateError splits codes by their high hex digit and
 * passes each group to its own switch table. Any code without a matching case gets a generic
 * unknown-error text, which in most tables includes the decimal code.
 */
package com.newland.controller.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 定义错误码的枚举
 *
 */
public enum ErrorCode {
    /**
     * translateError groups codes by their high hex digit, so a new constant only gets its own
     * text if the table for that digit has a case for its code.
     */
    CMD_SUCCESS(0x00),/*  命令执行成功 */
    CMD_SWIPSUCCESS(0x01),/* 刷卡成功 */
    CMD_FAILED(0x02),/*  命令执行失败 */
    CMD_CANCEL(0x06),/* 用户手动取消操作 */
    CMD_AUDIO_ERR(0x16),/* 声音初始化错误 */
    CMD_TIMEOUT_ERR(0x17),/* 超时错误 */
    CMD_SEND_DATA_ERR(0x18),/* 发送数据错误 */
    CMD_RECV_DATA_ERR(0x19),/* 接受数据错误 */
    CMD_SEND_SUCCESS(0x1A),/*  发送通讯命令成功 */
    CMD_PIN_ENTRY_ERR(0x20),/* pin加密时出错 */
    CMD_PIN_TIMEOUT(0x22),/* pin输入超时 */
    CMD_READDEVICE_FAILED(0x40),/* 读取设备信息失败 */
    CMD_CHECK_VALUE_ERR(0x41),/* 按键校验失败 */
    CMD_BAD_CODE_ERR(0x42),/* 校验码错误 */
    CMD_BAD_KEYINDEX_ERR(0x43),/* 密钥索引号在非法 */
    CMD_AUTH_ERR(0x44),/* 设备认证失败 */
    CMD_EXTRA_AUTH_ERR(0x45),/* 外部POS认证设备失败 */
    CMD_INVALID_KEYBLOCK_ERR(0x46),/* TR31密钥块错误 */
    CMD_KEY_LOAD_ERR(0x47),/* 公钥灌装失败 */
    CMD_KEY_PRODUCT_ERR(0x48),/* 生成密钥失败 */
    CMD_KEY_OVERLOAD_ERR(0x49),/* 密钥重复导入 */
    CMD_KEY_NOLOAD(0x4A),/* 密钥没有导入 */
    CMD_NOT_AVAILABLE(0x60),/* 命令在当前状态无效 */
    TRACK_ENTRY_ERR(0x90),/* 刷卡时出错 */
    TRACK_TIMEOUT(0x92),/* 刷卡超时 */
    SWIPER_ERR(0x93),/* 读取IC卡数据时出错 */
    INPUT_INVALID(0xE1),/* 输入无效 */
    DEVICE_UNCONNECTED(0xF1),/* 设备未连接 */
    UNKNOWN(0xFF),/* 未知错误 */
    /**
     * 161 to 166 are 0xA1 to 0xA6, so their high digit is 0x0a and translateError sends them to
     * getPBOCDescription.
     */
    CMD_FALLBACK_FORBIDDEN(161),

    CMD_PBOC_FAILED(162),
    CMD_AID_FAILED(163),
    CMD_PUBLICKEY_FAILED(164),
    CMD_SETTRMNLPARAMS_FAILED(165),
    CMD_SENCONDISSUANCE_FAILED(166);

    /**
     * The numeric code. No two constants share a value, so each one is a unique key in errorCodes.
     */
    private int type;

    /**
     * Reverse lookup from code to constant. It is public and not wrapped, so entries that other
     * code puts into it also change what getEnumCode returns.
     */
    public static Map<Integer, ErrorCode> errorCodes = new HashMap<Integer, ErrorCode>();

    static {
        // Enum static blocks run after all constants exist, so values() is complete here. A
        // repeated code would replace the earlier entry.
        for (ErrorCode _enum : ErrorCode.values()) {
            errorCodes.put(_enum.getErrorCode(), _enum);
        }
    }

    private ErrorCode(int type) {
        this.type = type;
    }

    public int getErrorCode() {
        return this.type;
    }

    /**
     * 根据错误码返回错误信息
     */
    public static String translateError(ErrorCode errorcode) {
        String error = "";
        // A null argument throws NullPointerException here.
        int code = errorcode.getErrorCode();
        // Integer division by 16 takes the high hex digit. For example, 0x22 (34) gives 2 and goes
        // to pinerr, and 0xA3 (163) gives 10 and goes to getPBOCDescription.
        int codeHigeOneNumber = code / 16;
        switch (codeHigeOneNumber) {
            case 0:
                error = oprationerr(code);
                break;
            case 1:
                error = AudioErr(code);
                break;
            case 2:
                error = pinerr(code);
                break;
            case 4:
                error = keyerr(code);
                break;
            case 6:
                error = baowenerr(code);
                break;
            case 9:
                error = trackerr(code);
                break;
            case 0x0f:
                error = DeviceErr(code);
                break;
            case 0x0a:
                error = getPBOCDescription(code);
                break;
            // Digits with no table (3, 5, 7, 8 and 0x0b to 0x0e) end here. For example,
            // INPUT_INVALID 0xE1 has digit 14 and yields 未知错误(225).
            default:
                error = "未知错误(" + code + ")";

        }
        return error;
    }

    /**
     * 操作错误类型
     */
    private static String oprationerr(int errorcode) {
        String errstr = "";
        // Only 0x00 and 0x06 have text. 0x01 and 0x02 are in the same group but get the generic
        // text, such as 未知错误(2).
        switch (errorcode) {

            case 0x00:
                errstr = "成功";
                break;
            case 0x06:
                errstr = "用户取消";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * 声音错误类型
     */
    private static String AudioErr(int errorcode) {
        String errstr = "";
        // Only 0x16 to 0x19 have text. Any other code from 0x10 to 0x1F, such as 0x1A, returns
        // 未知错误(26).
        switch (errorcode) {

            case 0x16:
                errstr = "Audio初始化错误";
                break;
            case 0x17:
                errstr = "超时错误";
                break;
            case 0x18:
                errstr = "发送数据错误（ack无返回）";
                break;
            case 0x19:
                errstr = "接受数据超时";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * pin码错误
     */
    private static String pinerr(int errorcode) {
        String errstr = "";
        switch (errorcode) {

            case 0x20:
                errstr = "密码加密失败";
                break;
            case 0x22:
                errstr = "输密码超时";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * 刷卡错误类型
     */
    private static String trackerr(int errorcode) {
        String errstr = "";
        switch (errorcode) {

            case 0x90:
                errstr = "track加密失败";
                break;
            case 0x92:
                errstr = "刷卡超时";
                break;
            case 0x93:
                errstr = "读取track数据异常";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * 密钥错误类型
     */
    private static String keyerr(int errorcode) {
        String errstr = "";
        // Covers 0x40 to 0x4A. This includes 0x40, the device-info read failure, because it shares
        // the key group's high digit.
        switch (errorcode) {

            case 0x40:
                errstr = "读取设备信息失败";
                break;
            case 0x41:
                errstr = "按键校验失败";
                break;
            case 0x42:
                errstr = "校验码错误";
                break;
            case 0x43:
                errstr = "密钥索引错误 ";
                break;
            case 0x44:
                errstr = "设备认证失败";
                break;
            case 0x45:
                errstr = "外部认证失败";
                break;
            case 0x46:
                errstr = "TR31块错误";
                break;
            case 0x47:
                errstr = "公钥灌装失败";
                break;
            case 0x48:
                errstr = "生成密钥对失败";
                break;
            case 0x49:
                errstr = "密钥重复相同";
                break;
            case 0x4a:
                errstr = "密钥不存在";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * 报文错误类型
     */
    private static String baowenerr(int errorcode) {
        String errstr = "";
        switch (errorcode) {

            case 0x60:
                errstr = "指令不存在";
                break;
            case 0x62:
                errstr = "指令数据长度不对";
                break;
            case 0x65:
                errstr = "循环校验失败";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }

    /**
     * DeviceErr错误类型
     */
    private static String DeviceErr(int errorcode) {
        String errstr = "";
        // Unlike the other tables, the default text here leaves out the code, so UNKNOWN (0xFF,
        // digit 15) gives just 未知错误.
        switch (errorcode) {

            case 0xf1:
                errstr = "设备未连接";
                break;
            default:
                errstr = "未知错误";
                break;
        }
        return errstr;
    }

    /**
     * Converts a raw status byte from the device into a constant. It never returns null.
     */
    public static ErrorCode getEnumCode(byte errorCode) {
        int code = errorCode;
        // Java bytes are signed, so (byte)0xF1 is -15. Masking with 0xFF restores 241, the code
        // for DEVICE_UNCONNECTED. The same applies to 161 to 166, while non-negative bytes already
        // equal their code.
        if (code < 0) {
            code = code & 0x00FF;
        }
        ErrorCode errCode = errorCodes.get(code);
        // A byte with no constant, such as 0x03, maps to UNKNOWN.
        if (errCode == null) {
            return ErrorCode.UNKNOWN;
        }
        return errCode;
    }

    private static String getPBOCDescription(int errorcode) {
        String errstr = "";
        // Cases are written in decimal. They match only the 0xA1 to 0xA6 constants, and other
        // codes with digit 0x0a get the generic text.
        switch (errorcode) {
            case 161:
                errstr = "IC卡不允许降级操作！";
                break;
            case 162:
                errstr = "pboc交易失败!";
                break;
            case 163:
                errstr = "增加AID失败";
                break;
            case 164:
                errstr = "增加公钥失败";
                break;
            case 165:
                errstr = "设置终端属性失败";
                break;
            case 166:
                errstr = "二次授权失败";
                break;
            default:
                errstr = "未知错误(" + errorcode + ")";
                break;
        }
        return errstr;
    }
}
