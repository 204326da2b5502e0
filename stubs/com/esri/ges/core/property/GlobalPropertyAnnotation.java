/* Stand-in for the host's mark on a global property's setter. */
package com.esri.ges.core.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GlobalPropertyAnnotation
{
  String ownerName();

  String ownerLabel();

  String name();

  String label();

  String description();

  PropertyType type();

  String defaultValue();
}
