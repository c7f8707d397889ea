package com.lansavex.bramelin.mobile.utils;

/**
 * 乐收银接口返回的数据体，同主版本的 IShuaEntity
 */
public class IShuaEntity extends com.bramelin.mobile.utils.IShuaEntity {
}
