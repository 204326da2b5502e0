/*
 * Stand-in for the geometry library's Envelope: an axis-aligned rectangle held as the JTS
 * geometry of its corners (its bounding box gives xmin/ymin/xmax/ymax).
 */
package com.esri.core.geometry;

public class Envelope extends Geometry
{
  Envelope(org.locationtech.jts.geom.Geometry jts)
  {
    super(Type.Envelope, jts);
  }
}
