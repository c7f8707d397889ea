/*
 * Checked exception with a message only; Badger.executeBadge declares it.
 */
package com.lansavex.lefu.mobile.shortcutbadger;

public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
