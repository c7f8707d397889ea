package com.dornenex.mobile.shortcutbadger;

/**
 * Exception while managing badge
 */
public class ShortcutBadgeException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public ShortcutBadgeException(String message) {
		super(message);
	}
}
