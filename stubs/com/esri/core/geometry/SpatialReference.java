/*
 * Stand-in for the geometry library's SpatialReference: just a well-known id (wkid). Checking
 * that the wkid is known is left to GeometryUtil.lookupSpatialReference.
 */
package com.esri.core.geometry;

public class SpatialReference implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final int wkid;

  private SpatialReference(int wkid)
  {
    this.wkid = wkid;
  }

  public static SpatialReference create(int wkid)
  {
    return new SpatialReference(wkid);
  }

  public int getID()
  {
    return wkid;
  }
}
