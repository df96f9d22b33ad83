/*
 * Marks a type with a path and product identity, kept in class files but not readable through
 * runtime reflection.
 */
package com.pritania.onenet.studio.mqtt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface ThingModel {

    String path();

    String productId();

    String productName();

    // Optional, unlike the three elements above.
    String productKey() default "";

    boolean subDevice() default false;

}
