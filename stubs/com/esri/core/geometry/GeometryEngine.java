/*
 * Stand-in for the geometry library's GeometryEngine: the within and crosses relations, computed
 * by JTS on planar coordinates (both geometries are taken to be in the given spatial reference).
 */
package com.esri.core.geometry;

public class GeometryEngine
{
  /**
   * Both relations here ignore the spatial reference, unlike the geometry library, which draws its
   * tolerance from it.
   */
  public static boolean within(Geometry a, Geometry b, SpatialReference sr)
  {
    return a.jts.within(b.jts);
  }

  public static boolean crosses(Geometry a, Geometry b, SpatialReference sr)
  {
    return a.jts.crosses(b.jts);
  }
}
