/*
 * Stand-in for the geometry library's Polygon: a JTS (multi)polygon, empty when new.
 */
package com.esri.core.geometry;

import org.locationtech.jts.geom.GeometryFactory;

public class Polygon extends Geometry
{
  public Polygon()
  {
    super(Type.Polygon, new GeometryFactory().createPolygon());
  }

  Polygon(org.locationtech.jts.geom.Geometry jts)
  {
    super(Type.Polygon, jts);
  }

  // Adds the envelope's rectangle as a ring, clockwise (an outer ring in the GIS JSON), or
  // counter-clockwise when reverse is true.
  public void addEnvelope(Envelope env, boolean reverse)
  {
    org.locationtech.jts.geom.Geometry ring = jts.getFactory().toGeometry(env.jts.getEnvelopeInternal());
    if( reverse )
      ring = ring.reverse();
    // Rings are unioned here, so overlapping envelopes merge, unlike the geometry library, which
    // keeps each as its own ring.
    jts = jts.isEmpty() ? ring : jts.union(ring);
  }
}
