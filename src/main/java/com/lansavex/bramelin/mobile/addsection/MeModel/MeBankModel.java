/*
 * Declares an enum of three bare constants with no fields, methods or behaviour.
 */
package com.lansavex.bramelin.mobile.addsection.MeModel;

/**
 * 枚举提现方式类
 */
public enum MeBankModel {
    ZS,GS,JS
}
