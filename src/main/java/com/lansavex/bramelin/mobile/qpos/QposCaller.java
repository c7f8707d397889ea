/*
 * Declares an empty class with no fields, constructors beyond the default, or methods.
 */
package com.lansavex.bramelin.mobile.qpos;

public class QposCaller  {






}
