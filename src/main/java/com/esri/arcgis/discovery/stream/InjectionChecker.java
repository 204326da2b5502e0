package com.esri.arcgis.discovery.stream;

import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;

/**
 * Counts the errors that a client's messages cause and warns, each time their number reaches a
 * multiple of the threshold, that the client may be misusing the service.
 */
public class InjectionChecker
{
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(InjectionChecker.class, "StreamContainer");
  private final ThrottledLogger logger;
  private final int threshold;
  private int count;

  public InjectionChecker(ThrottledLogger logger, int threshold)
  {
    this.logger = logger;
    this.threshold = threshold;
  }

  /**
   * Synchronized so that concurrent errors lose no counts.
   */
  public synchronized void check(Exception error)
  {
    // Warns at threshold, 2×threshold and so on. With threshold 5 it warns on the 5th and 10th
    // errors. The throttled logger may still drop a warning.
    if( ++count % threshold == 0 )
      logger.error(LOGGER.translate("INJECTION_CHECKER_POSSIBLE_MISUSE", count), error);
  }
}
