// Stand-in for the JS UI engine's @HippyController annotation: the name JS uses.
package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HippyController {
    String name();

    boolean supportFlatten() default false;

    boolean dispatchWithStandardType() default false;
}
