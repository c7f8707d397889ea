/*
 * Enumerates three fixed values, MAIN, TOOL and MERCHANT, with no behavior.
 */
package com.bramelin.mobile.utils.vo;

public enum NaviPage {
    MAIN, TOOL, MERCHANT
}
