/*
 * Abstract base with a public isSending flag and an abstract destroy method.
 */
package com.lansavex.bramelin.mobile.widget;

public abstract class BasePersenter {
    public boolean isSending;

    public abstract void destroy();
}
