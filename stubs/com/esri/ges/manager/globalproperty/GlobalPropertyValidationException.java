/* Stand-in for the host's refusal of a global property value. */
package com.esri.ges.manager.globalproperty;

public class GlobalPropertyValidationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public GlobalPropertyValidationException(String label, String restriction, Object value, Object currentValue)
  {
    super(label + ": " + value + " is refused (" + restriction + "); the value stays " + currentValue + ".");
  }
}
