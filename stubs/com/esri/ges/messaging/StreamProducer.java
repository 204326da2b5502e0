/* Stand-in for a producer on the message bus: sends under its name until it is disconnected. */
package com.esri.ges.messaging;

public class StreamProducer
{
  private final String name;
  private final StreamMessaging bus;
  private volatile boolean connected = true;

  StreamProducer(String name, StreamMessaging bus)
  {
    this.name = name;
    this.bus = bus;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void send(byte[] bytes) throws MessagingException
  {
    if( !connected )
      throw new MessagingException("The producer for " + name + " is disconnected.");
    bus.deliver(name, bytes);
  }

  public void disconnect()
  {
    connected = false;
  }
}
