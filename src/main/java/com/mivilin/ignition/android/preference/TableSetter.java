package com.mivilin.ignition.android.preference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
  * An annotation to mark a "table preference setter" method.
  */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TableSetter {
	/**
	 * RUNTIME retention above lets this value be read by reflection on the setter method.
	 */
	String fieldName(); // the field name associated with the setter method
}
