package com.bramelin.mobile.iso8583;

import com.bramelin.mobile.iso8583.utils.TransType;

/**
 * 扩展的pay实体：交易类型及其UnionPayBean。
 */
public class ExtendPayBean extends TransPayBean<TransType, UnionPayBean> {
}
