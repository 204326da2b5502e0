/*
 * Stand-in for the host framework's BundleLogger: texts come from the calling project's message
 * bundle (OSGI-INF/l10n/bundle.properties on its class path) and are logged through
 * java.util.logging. A key missing from the bundle is used as the text itself.
 */
package com.esri.ges.framework.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BundleLogger
{
  private final Logger logger;
  private final Properties bundle = new Properties();

  BundleLogger(Class<?> clazz, String name)
  {
    logger = Logger.getLogger(name == null ? clazz.getName() : clazz.getName() + "." + name);
    try( InputStream in = clazz.getClassLoader().getResourceAsStream("OSGI-INF/l10n/bundle.properties") )
    {
      if( in != null )
        bundle.load(in);
    }
    catch( IOException e )
    {
      logger.log(Level.WARNING, e.getMessage(), e);
    }
  }

  public String translate(String key, Object... args)
  {
    String text = bundle.getProperty(String.valueOf(key));
    if( text == null )
      return key;
    return args.length == 0 ? text : MessageFormat.format(text, args);
  }

  public void error(String key, Throwable error)
  {
    logger.log(Level.SEVERE, translate(key), error);
  }

  public void error(String key, Object... args)
  {
    logger.severe(translate(key, args));
  }

  public void warn(String key, Object... args)
  {
    logger.warning(translate(key, args));
  }

  public void info(String key, Throwable error)
  {
    logger.log(Level.INFO, translate(key), error);
  }

  public void info(String key, Object... args)
  {
    logger.info(translate(key, args));
  }

  public void debug(String key, Throwable error)
  {
    logger.log(Level.FINE, translate(key), error);
  }

  public void debug(String key, Object... args)
  {
    logger.fine(translate(key, args));
  }
}
