/*
 * Stand-in for the geometry library's Geometry: a JTS geometry tagged with its geometry type.
 * fromJts and getJtsGeometry are the bridge GeometryUtil uses to build and read geometries.
 */
package com.esri.core.geometry;

public class Geometry
{
  public enum Type
  {
    Unknown, Point, Line, Envelope, MultiPoint, Polyline, Polygon
  }

  private final Type type;
  org.locationtech.jts.geom.Geometry jts;

  Geometry(Type type, org.locationtech.jts.geom.Geometry jts)
  {
    this.type = type;
    this.jts = jts;
  }

  public static Geometry fromJts(Type type, org.locationtech.jts.geom.Geometry jts)
  {
    if( type == Type.Envelope )
      return new Envelope(jts);
    if( type == Type.Polygon )
      return new Polygon(jts);
    return new Geometry(type, jts);
  }

  public Type getType()
  {
    return type;
  }

  public org.locationtech.jts.geom.Geometry getJtsGeometry()
  {
    return jts;
  }
}
