/*
 * error and debug share one counter through the synchronized allow(), which counts messages in
 * fixed windows. On the first message over the limit it logs one warning and starts the quiet
 * time. With 5 messages per 60 seconds and 300 quiet seconds, messages 1 to 5 pass and the sixth
 * warns. After the quiet time the window has expired, so counting restarts.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.ges.framework.i18n.BundleLogger;

/**
 * A logger that limits floods: at most maxMessages messages in periodSeconds seconds; once that is
 * passed, it says so and stays quiet for quietSeconds seconds.
 */
public class ThrottledLogger
{
  private final BundleLogger logger;
  private final int maxMessages;
  private final long periodMillis;
  private final long quietMillis;
  private long periodStart;
  private int count;
  private long quietUntil;

  public ThrottledLogger(BundleLogger logger, int maxMessages, int periodSeconds, int quietSeconds)
  {
    this.logger = logger;
    this.maxMessages = maxMessages;
    this.periodMillis = periodSeconds * 1000L;
    this.quietMillis = quietSeconds * 1000L;
  }

  private synchronized boolean allow()
  {
    long now = System.currentTimeMillis();
    if( now < quietUntil )
      return false;
    if( now - periodStart >= periodMillis )
    {
      periodStart = now;
      count = 0;
    }
    if( ++count <= maxMessages )
      return true;
    quietUntil = now + quietMillis;
    logger.warn("THROTTLED_LOGGER_QUIET", maxMessages, periodMillis / 1000, quietMillis / 1000);
    return false;
  }

  public void error(String message, Throwable error)
  {
    if( allow() )
      logger.error(message, error);
  }

  public void debug(String message)
  {
    if( allow() )
      logger.debug(message);
  }
}
