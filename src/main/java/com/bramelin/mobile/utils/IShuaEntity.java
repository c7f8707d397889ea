package com.bramelin.mobile.utils;

/**
 * 乐收银接口返回的数据体（页面只用到外层 JSONEntity 的返回码）
 */
public class IShuaEntity {
}
