/*
 * Abstract base declaring a teardown hook and a public sending flag.
 */
package com.bramelin.mobile.widget;

public abstract class BasePersenter {

    public abstract void destroy();

    public boolean isSending;
}
