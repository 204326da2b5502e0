/* Stand-in for the host's text checks. */
package com.esri.ges.util;

public class Validator
{
  public static boolean isBlank(String text)
  {
    return text == null || text.trim().isEmpty();
  }

  public static boolean isNotBlank(String text)
  {
    return !isBlank(text);
  }
}
