/* Stand-in for the big data store's field types. */
package com.esri.arcgis.bds;

public enum BDSFieldType
{
  Boolean, String, GeoPoint, GeoShape, Double, Float, Integer, Long, Date, Short
}
