package com.esri.arcgis.discovery.stream;

/**
 * A message that a stream service refuses.
 */
public class ValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * A checked exception, so each refused message must be handled by its sender.
   */
  public ValidationException(String message)
  {
    super(message);
  }
}
