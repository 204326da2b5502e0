/*
 * Stand-in for the geometry library's MapGeometry: a geometry paired with its spatial reference
 * (null when unknown).
 */
package com.esri.core.geometry;

public class MapGeometry
{
  private final Geometry geometry;
  private SpatialReference spatialReference;

  public MapGeometry(Geometry geometry, SpatialReference spatialReference)
  {
    this.geometry = geometry;
    this.spatialReference = spatialReference;
  }

  public Geometry getGeometry()
  {
    return geometry;
  }

  public SpatialReference getSpatialReference()
  {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference spatialReference)
  {
    this.spatialReference = spatialReference;
  }
}
