/*
 * Wraps one feature message as a JSON tree and caches views derived from it. One cache holds the
 * message's location projected into each requested spatial reference, keyed by spatial reference
 * id. The other holds the attributes as text, either whole or narrowed to an out-field filter and
 * keyed by the filter's string form. Both caches are concurrent maps filled on first request, so
 * later requests for the same reference or filter reuse the stored result.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.util.GeometryUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureMessage
{
	private static final BundleLogger	LOGGER	= BundleLoggerFactory.getLogger(FeatureMessage.class);
	private ObjectNode								messageAsJson;
	private Map<String, MapGeometry>	projectedLocations;
	private MapGeometry								originalLocation;

	private String										attributeString;
	private Map<String, String>				filteredAttributes;
	private ObjectMapper							attributeMapper;
	
	/**
	 * The tree must hold an "attributes" member, whose text is kept for later filtering and
	 * lookups. A location that has no spatial reference is given the service's reference in place,
	 * so the seeded cache entry and all later projections start from that reference.
	 */
	public FeatureMessage(ObjectNode tree, MapGeometry location, SpatialReference serviceSR)
	{
		projectedLocations = new ConcurrentHashMap<String, MapGeometry>();
		filteredAttributes = new ConcurrentHashMap<String, String>();
		this.attributeMapper = new ObjectMapper();
		this.messageAsJson = tree;
		if (location != null)
		{
			String messageSrId = GeometryUtil.getSrId(serviceSR);
			if (location.getSpatialReference() == null)
			{
				location.setSpatialReference(serviceSR);
			}
			else
			{
				messageSrId= GeometryUtil.getSrId(location.getSpatialReference());
			}
			this.projectedLocations.put(messageSrId, location);
			this.originalLocation = location;
		}
		this.attributeString = this.messageAsJson.get("attributes").toString();
	}

	public ObjectNode getMessage()
	{
		return this.messageAsJson;
	}

	/**
	 * Returns null when the message had no location. Otherwise it projects the original once per
	 * spatial reference id and serves later calls from the cache.
	 */
	public MapGeometry getLocation(SpatialReference requestedSR)
	{
		if (this.originalLocation == null)
		{
			return null;
		}
		String requestedSrId = GeometryUtil.getSrId(requestedSR);
		if (this.projectedLocations.containsKey(requestedSrId))
		{
			return this.projectedLocations.get(requestedSrId);
		}
		else
		{
			MapGeometry location = GeometryUtil.project(this.originalLocation, requestedSR);
			this.projectedLocations.put(requestedSrId, location);
			return location;
		}
	}

	public String getFieldList(OutFieldFilter outFields)
	{
		if (outFields == null)
		{
			return this.attributeString;
		}
		else if (this.filteredAttributes.containsKey(outFields.asString()))
		{
			return this.filteredAttributes.get(outFields.asString());
		}
		else
		{
			// Filtered strings are built under this lock and kept in a concurrent map, which the
			// check above reads without it.
			synchronized (this.attributeMapper)
			{
				try
				{
					// Parsing the attribute text again gives a fresh tree each time, so retain()
					// never trims shared data. A parse failure returns "{}" and stores nothing in
					// the cache.
					ObjectNode attributes = (ObjectNode) this.attributeMapper.readTree(this.attributeString);
					attributes.retain(outFields.asArray());
					this.filteredAttributes.put(outFields.asString(), attributes.toString());
				}
				catch (IOException e)
				{
					return "{}";
				}
			}
			return this.filteredAttributes.get(outFields.asString());
		}
	}
	
	public String getValueAsStringByField(String fieldName) {
		if (fieldName == null) {
			return null;
		} 
		try {
			JsonNode attributes = this.attributeMapper.readTree(this.attributeString);
		
			JsonNode field = attributes.get(fieldName);
			
			return field.asText();
			
		} catch (Exception e) {
			LOGGER.warn("FEATURE_MESSAGE_UNABLE_TO_GET_FIELD_VALUE", new Object[]{fieldName});
			return null;
		}
		
			
	}
	
}
