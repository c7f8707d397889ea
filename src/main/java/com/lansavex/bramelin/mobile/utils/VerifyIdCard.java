package com.lansavex.bramelin.mobile.utils;

/**
 * 身份证号码校验，同主版本的 VerifyIdCard
 */
public class VerifyIdCard extends com.bramelin.mobile.utils.VerifyIdCard {
}
