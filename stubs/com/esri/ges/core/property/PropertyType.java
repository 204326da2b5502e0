/* Stand-in for the host's global property types: only integers are used. */
package com.esri.ges.core.property;

public enum PropertyType
{
  Integer
}
