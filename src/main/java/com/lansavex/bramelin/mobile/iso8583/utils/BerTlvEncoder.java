package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * BER-TLV编码，与主版本共用com.bramelin.mobile.iso8583.utils.BerTlvEncoder。
 */
public class BerTlvEncoder extends com.bramelin.mobile.iso8583.utils.BerTlvEncoder {
}
