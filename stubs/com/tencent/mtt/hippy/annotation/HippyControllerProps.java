// Stand-in for the JS UI engine's @HippyControllerProps annotation: a view prop and its default.
package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HippyControllerProps {
    String STRING = "string";
    String NUMBER = "number";
    String BOOLEAN = "boolean";
    String ARRAY = "array";

    String name();

    String defaultType() default "";

    String defaultString() default "";

    double defaultNumber() default 0;

    boolean defaultBoolean() default false;
}
