/*
 * Stand-in for the host's message bus, in process: a producer's send hands the bytes to every
 * listener subscribed under that name, at once. Messages are never queued, so the queue arguments
 * (such as a message time-to-live) have nothing to act on.
 */
package com.esri.ges.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class StreamMessaging
{
  private final Map<String, Set<StreamListener>> listeners = new ConcurrentHashMap<>();

  public StreamProducer createProducer(String name)
  {
    return new StreamProducer(name, this);
  }

  public void subscribe(String name, Map<String, Object> queueArguments, StreamListener listener)
  {
    listeners.computeIfAbsent(name, key -> new CopyOnWriteArraySet<>()).add(listener);
  }

  public void unsubscribe(String name)
  {
    listeners.remove(name);
  }

  void deliver(String name, byte[] bytes)
  {
    for( StreamListener listener: listeners.getOrDefault(name, Set.of()) )
      listener.receive(bytes);
  }
}
