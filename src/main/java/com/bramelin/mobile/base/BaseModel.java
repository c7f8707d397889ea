/*
 * Empty class declaring no fields or methods; it adds nothing beyond Object.
 */
package com.bramelin.mobile.base;

public class BaseModel
{
}
