/*
 * Groups several ThingModel annotations on one type, with the same class-file-only retention.
 */
package com.pritania.onenet.studio.mqtt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface ThingModels {

    ThingModel[] value();

}
