/*
 * Stand-in for the host framework's GeometryUtil: reads and writes the GIS REST API geometry
 * JSON with Jackson, keeps the geometries in JTS and projects them with proj4j (EPSG codes).
 */
package com.esri.ges.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class GeometryUtil
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final GeometryFactory FACTORY = new GeometryFactory();
  private static final CRSFactory CRS_FACTORY = new CRSFactory();
  // proj4j reads its EPSG file on every createFromName, so each reference is built once.
  private static final Map<Integer, CoordinateReferenceSystem> CRS_CACHE = new ConcurrentHashMap<>();

  public static MapGeometry fromJson(String json) throws IOException
  {
    JsonNode node = MAPPER.readTree(json);
    if( node == null || !node.isObject() )
      throw new IOException("Geometry JSON is not an object: " + json);
    try
    {
      return new MapGeometry(readGeometry(node), readSpatialReference(node.get("spatialReference")));
    }
    catch( IllegalArgumentException error )
    {
      throw new IOException("Invalid geometry JSON: " + error.getMessage(), error);
    }
  }

  private static Geometry readGeometry(JsonNode node) throws IOException
  {
    if( node.has("x") && node.has("y") )
    {
      Coordinate c = new Coordinate(number(node.get("x")), number(node.get("y")));
      return Geometry.fromJts(Geometry.Type.Point, FACTORY.createPoint(c));
    }
    if( node.has("xmin") && node.has("ymin") && node.has("xmax") && node.has("ymax") )
    {
      org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope(
          number(node.get("xmin")), number(node.get("xmax")), number(node.get("ymin")), number(node.get("ymax")));
      return Geometry.fromJts(Geometry.Type.Envelope, FACTORY.toGeometry(env));
    }
    if( node.has("points") )
    {
      Coordinate[] points = coordinates(node.get("points"));
      return Geometry.fromJts(Geometry.Type.MultiPoint, FACTORY.createMultiPointFromCoords(points));
    }
    if( node.has("paths") )
    {
      List<LineString> lines = new ArrayList<>();
      for( JsonNode path : array(node.get("paths")) )
        lines.add(FACTORY.createLineString(coordinates(path)));
      LineString[] paths = lines.toArray(new LineString[0]);
      return Geometry.fromJts(Geometry.Type.Polyline, FACTORY.createMultiLineString(paths));
    }
    if( node.has("rings") )
      return Geometry.fromJts(Geometry.Type.Polygon, readRings(array(node.get("rings"))));
    throw new IOException("Not a point, multipoint, polyline, polygon or envelope: " + node);
  }

  // A clockwise ring starts a new polygon; a counter-clockwise ring is a hole of the polygon
  // started last (or a polygon itself when it comes first).
  private static org.locationtech.jts.geom.Geometry readRings(JsonNode rings) throws IOException
  {
    List<org.locationtech.jts.geom.Polygon> polygons = new ArrayList<>();
    LinearRing shell = null;
    List<LinearRing> holes = new ArrayList<>();
    for( JsonNode json : rings )
    {
      LinearRing ring = FACTORY.createLinearRing(coordinates(json));
      if( shell != null && Orientation.isCCW(ring.getCoordinates()) )
      {
        holes.add(ring);
        continue;
      }
      if( shell != null )
        polygons.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
      shell = ring;
      holes.clear();
    }
    if( shell != null )
      polygons.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
    if( polygons.size() == 1 )
      return polygons.get(0);
    return FACTORY.createMultiPolygon(polygons.toArray(new org.locationtech.jts.geom.Polygon[0]));
  }

  private static Coordinate[] coordinates(JsonNode points) throws IOException
  {
    List<Coordinate> coordinates = new ArrayList<>();
    for( JsonNode point : array(points) )
    {
      if( !point.isArray() || point.size() < 2 )
        throw new IOException("Invalid coordinate: " + point);
      coordinates.add(new Coordinate(number(point.get(0)), number(point.get(1))));
    }
    return coordinates.toArray(new Coordinate[0]);
  }

  private static JsonNode array(JsonNode node) throws IOException
  {
    if( !node.isArray() )
      throw new IOException("Expected an array: " + node);
    return node;
  }

  private static double number(JsonNode node) throws IOException
  {
    if( !node.isNumber() )
      throw new IOException("Expected a number: " + node);
    return node.doubleValue();
  }

  // {"wkid":N} or {"latestWkid":N}; anything else counts as no spatial reference.
  private static SpatialReference readSpatialReference(JsonNode node)
  {
    if( node == null )
      return null;
    JsonNode wkid = node.has("wkid") ? node.get("wkid") : node.get("latestWkid");
    if( wkid == null || !wkid.isInt() )
      return null;
    return SpatialReference.create(wkid.intValue());
  }

  public static String toJson(MapGeometry geometry)
  {
    ObjectNode node = MAPPER.createObjectNode();
    Geometry.Type type = geometry.getGeometry().getType();
    org.locationtech.jts.geom.Geometry jts = geometry.getGeometry().getJtsGeometry();
    if( type == Geometry.Type.Point )
    {
      node.put("x", jts.getCoordinate().x);
      node.put("y", jts.getCoordinate().y);
    }
    else if( type == Geometry.Type.Envelope )
    {
      org.locationtech.jts.geom.Envelope env = jts.getEnvelopeInternal();
      node.put("xmin", env.getMinX());
      node.put("ymin", env.getMinY());
      node.put("xmax", env.getMaxX());
      node.put("ymax", env.getMaxY());
    }
    else if( type == Geometry.Type.MultiPoint )
      writeCoordinates(node.putArray("points"), jts.getCoordinates());
    else if( type == Geometry.Type.Polygon )
    {
      ArrayNode rings = node.putArray("rings");
      for( int i = 0; i < jts.getNumGeometries(); i++ )
      {
        org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) jts.getGeometryN(i);
        writeCoordinates(rings.addArray(), polygon.getExteriorRing().getCoordinates());
        for( int h = 0; h < polygon.getNumInteriorRing(); h++ )
          writeCoordinates(rings.addArray(), polygon.getInteriorRingN(h).getCoordinates());
      }
    }
    else
    {
      ArrayNode paths = node.putArray("paths");
      for( int i = 0; i < jts.getNumGeometries(); i++ )
        writeCoordinates(paths.addArray(), jts.getGeometryN(i).getCoordinates());
    }
    if( geometry.getSpatialReference() != null )
      node.putObject("spatialReference").put("wkid", geometry.getSpatialReference().getID());
    return node.toString();
  }

  private static void writeCoordinates(ArrayNode array, Coordinate[] coordinates)
  {
    for( Coordinate c : coordinates )
      array.addArray().add(c.x).add(c.y);
  }

  // Without a source reference, or when the references match, the coordinates are kept and outSR
  // is stamped; without an outSR the geometry keeps its own reference.
  public static MapGeometry project(MapGeometry geometry, SpatialReference outSR)
  {
    SpatialReference inSR = geometry.getSpatialReference();
    if( outSR == null )
      return new MapGeometry(geometry.getGeometry(), inSR);
    if( inSR == null || doSpatialReferencesMatch(inSR, outSR) )
      return new MapGeometry(geometry.getGeometry(), outSR);
    CoordinateTransform transform =
        new CoordinateTransformFactory().createTransform(crs(inSR.getID()), crs(outSR.getID()));
    org.locationtech.jts.geom.Geometry jts = geometry.getGeometry().getJtsGeometry().copy();
    ProjCoordinate in = new ProjCoordinate();
    ProjCoordinate out = new ProjCoordinate();
    jts.apply((Coordinate c) -> {
      in.setValue(c.x, c.y);
      transform.transform(in, out);
      c.x = out.x;
      c.y = out.y;
    });
    jts.geometryChanged();
    return new MapGeometry(Geometry.fromJts(geometry.getGeometry().getType(), jts), outSR);
  }

  private static CoordinateReferenceSystem crs(int wkid)
  {
    int code = isWebMercator(wkid) ? 3857 : wkid;
    return CRS_CACHE.computeIfAbsent(code, c -> CRS_FACTORY.createFromName("EPSG:" + c));
  }

  private static boolean isWebMercator(int wkid)
  {
    return wkid == 3857 || wkid == 102100 || wkid == 102113 || wkid == 900913;
  }

  public static boolean doSpatialReferencesMatch(SpatialReference a, SpatialReference b)
  {
    return doSpatialReferencesMatch(a, b, false);
  }

  public static boolean doSpatialReferencesMatch(SpatialReference a, SpatialReference b, boolean nullMatches)
  {
    if( a == null && b == null )
      return true;
    if( a == null || b == null )
      return nullMatches;
    return a.getID() == b.getID() || (isWebMercator(a.getID()) && isWebMercator(b.getID()));
  }

  public static SpatialReference lookupSpatialReference(String text)
  {
    int wkid;
    try
    {
      wkid = Integer.parseInt(text);
      crs(wkid);
    }
    catch( RuntimeException error )
    {
      throw new IllegalArgumentException("Unknown spatial reference: " + text, error);
    }
    return SpatialReference.create(wkid);
  }

  public static String getSrId(SpatialReference sr)
  {
    return sr == null ? "null" : String.valueOf(sr.getID());
  }
}
