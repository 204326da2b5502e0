/*
 * Stand-in for the host framework's BundleLoggerFactory: hands out BundleLoggers named after the
 * class and, where given, a sub-name.
 */
package com.esri.ges.framework.i18n;

public class BundleLoggerFactory
{
  public static BundleLogger getLogger(Class<?> clazz)
  {
    return new BundleLogger(clazz, null);
  }

  public static BundleLogger getLogger(Class<?> clazz, String name)
  {
    return new BundleLogger(clazz, name);
  }
}
