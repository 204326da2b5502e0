/* Stand-in for a listener subscribed to the message bus. */
package com.esri.ges.messaging;

public interface StreamListener
{
  void receive(byte[] bytes);
}
