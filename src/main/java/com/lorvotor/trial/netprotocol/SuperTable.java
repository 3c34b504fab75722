/*
 * Class annotation kept at runtime, carrying an int version that is 1 unless given; NdActionData
 * sets 6.
 */
package com.lorvotor.trial.netprotocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SuperTable {
    int version() default 1;
}
