/*
 * Four navigation page values; their ordinals follow declaration order.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public enum MeNaviPage
{
    MAIN, SEARCH, TOOL, MERCHANT;

}
