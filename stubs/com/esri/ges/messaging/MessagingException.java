/* Stand-in for the message bus's error. */
package com.esri.ges.messaging;

public class MessagingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessagingException(String message)
  {
    super(message);
  }
}
