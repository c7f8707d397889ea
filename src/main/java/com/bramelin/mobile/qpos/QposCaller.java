/*
 * Declares QposCaller, a public class with no fields or methods.
 */
package com.bramelin.mobile.qpos;

public class QposCaller {
}
