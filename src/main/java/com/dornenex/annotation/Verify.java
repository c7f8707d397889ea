package com.dornenex.annotation;

import com.lansavex.lefu.verify.util.Type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解提供对服务器返回数据合法性的验证.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Verify {

    /**
     * 服务器对应数据的类型，默认为 TEXT.
     */
    Type type() default Type.TEXT;

    /**
     * 最大值，当类型别如：DOUBLE, LONG 这样的类型的时候生效，默认值为 <code>Double.MAX_VALUE</code>
     */
    double maxValue() default Double.MAX_VALUE;

    /**
     * 设置最小值，当类型为 DOUBLE, LONG 的时候生效，默认值 <code>-Double.MAX_VALUE</code>
     */
    double minValue() default -Double.MAX_VALUE;

    /**
     * 设置是否允许字段的值为空.
     */
    boolean nullable() default false;

    /**
     * 字段的值长度设置，默认不检查长度.
     */
    int length() default -1;

    /**
     * 提供自定义验证.
     */
    boolean customerVerify() default false;

    /**
     * 提供验证的正则表达式.
     */
    String regExp() default "";

}
