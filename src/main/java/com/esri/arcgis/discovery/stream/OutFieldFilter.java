package com.esri.arcgis.discovery.stream;

import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;

import java.io.IOException;

/**
 * The fields a subscriber asked for: names or aliases of the service's schema, separated by commas.
 */
public class OutFieldFilter
{
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(OutFieldFilter.class, "StreamContainer");
  private final String list;
  private final String[] trueNames;

  public OutFieldFilter(String list, FeatureSchema schema) throws IOException
  {
    this.list = list;
    // String.split drops trailing empty entries, so "a,b," gives two names. Trimming lets "a, b"
    // match.
    String[] names = list.split(",");
    trueNames = new String[names.length];
    for( int i = 0; i < names.length; i++ )
    {
      StreamService.FieldDescription field = schema.lookupField(names[i].trim());
      // One unknown name rejects the whole list.
      if( field == null )
        throw new IOException(LOGGER.translate("OUT_FIELDS_UNKNOWN_FIELD", names[i].trim()));
      trueNames[i] = field.trueName;
    }
  }

  /**
   * @return The true names of the fields.
   */
  public String[] asArray()
  {
    return trueNames;
  }

  public String asString()
  {
    // The list exactly as given, aliases and spacing kept, so it can be echoed back to the
    // subscriber.
    return list;
  }
}
