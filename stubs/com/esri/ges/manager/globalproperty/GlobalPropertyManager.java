/*
 * Stand-in for the host's global property manager: register calls each setter marked with
 * GlobalPropertyAnnotation with the value that site.json's "globalProperties" gives for its name,
 * or with its default value.
 */
package com.esri.ges.manager.globalproperty;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.ges.core.property.GlobalPropertyAnnotation;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalPropertyManager
{
  private static final Logger LOGGER = Logger.getLogger(GlobalPropertyManager.class.getName());

  public void register(Object owner)
  {
    JsonNode values = ConfigStoreFactory.getConfigStore().read("site.json").path("globalProperties");
    for( Method setter: owner.getClass().getMethods() )
    {
      GlobalPropertyAnnotation property = setter.getAnnotation(GlobalPropertyAnnotation.class);
      if( property == null )
        continue;
      // PropertyType.Integer is the only type there is.
      String value = values.path(property.name()).asText(property.defaultValue());
      try
      {
        setter.invoke(owner, Integer.valueOf(value));
      }
      catch( InvocationTargetException e )
      {
        LOGGER.log(Level.WARNING, e.getCause().getMessage(), e.getCause());
      }
      catch( IllegalAccessException | NumberFormatException e )
      {
        LOGGER.log(Level.WARNING, property.name() + ": " + e.getMessage(), e);
      }
    }
  }

  /** Nothing is kept of an owner, so there is nothing to forget. */
  public void unregister(Object owner)
  {
  }
}
