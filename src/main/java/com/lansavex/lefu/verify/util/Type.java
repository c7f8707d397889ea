package com.lansavex.lefu.verify.util;

/**
 * 校验类型：TEXT只检查非空，ID_CARD为15位数字或17位数字加校验位，PASSWORD为8-16位且含字母和数字
 */
public enum Type {
	TEXT, ID_CARD, PASSWORD
}
