package com.lansavex.bramelin.mobile.iso8583;

import com.lansavex.bramelin.mobile.iso8583.utils.TransType;

/**
 * 扩展的pay实体：交易类型及其UnionPayBean。
 */
public class ExtendPayBean extends com.bramelin.mobile.iso8583.TransPayBean<TransType, UnionPayBean> {
}
