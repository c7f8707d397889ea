/*
 * Field annotation kept at runtime, so reflection can read its validation rules from annotated
 * fields.
 */
package com.lansavex.lefu.verify.annotation;

import com.lansavex.lefu.verify.util.Type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Verify {

	Type type() default Type.TEXT;

	boolean nullable() default false;

	String regExp() default "";

	int length() default -1;

	boolean customerVerify() default false;

	/**
	 * The default is -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive
	 * double.
	 */
	double minValue() default -Double.MAX_VALUE;

	double maxValue() default Double.MAX_VALUE;
}
