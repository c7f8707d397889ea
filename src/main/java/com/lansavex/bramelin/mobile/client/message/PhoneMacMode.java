/*
 * Login or unlogin mode, which decides the field 4 tail and the reply MAC key.
 */
package com.lansavex.bramelin.mobile.client.message;

/**
 * PhoneMAC模式（登录/未登录）
 *
 *
 */
public enum PhoneMacMode {

    MSG_MAC_TYPE_LOGIN, MSG_MAC_TYPE_UNLOGIN

}
