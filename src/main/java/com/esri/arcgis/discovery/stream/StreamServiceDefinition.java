/*
 * Looks up the StreamServer entry for a folder and name in the config store and fails with
 * AdminException when none exists. It then copies the entry's properties JSON into public final
 * fields. Absent text settings come out null, absent numbers 0 and absent booleans false. Equality
 * and hashing rest on folder, name and the whole properties tree, so the derived fields never need
 * comparing and any changed property makes two definitions differ.
 */
package com.esri.arcgis.discovery.stream;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.core.geometry.SpatialReference;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

/**
 * The definition of a stream service, read from the properties of its entry in the config store.
 * Two definitions are equal when they name the same service with the same properties.
 */
public class StreamServiceDefinition
{
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(StreamServiceDefinition.class, "StreamContainer");

  public final String name;
  public final String folder;
  public final SpatialReference sr;
  public final String serviceDeclaredGeometryType;
  public final FeatureSchema schema = new FeatureSchema();
  public final String trackIdFieldName;
  public final String timestampFieldName;
  public final String geometryFieldName;
  public final boolean keepLatest;
  public final String featuresUrl;
  public final int updateInterval;
  public final int maximumFeatureAgeMinutes;
  public final String keepLatestDatastoreUrl;
  public final String keepLatestDataSourceName;
  public final int keepLatestFlushInterval;
  public final int keepLatestMaxTransactionSize;
  public final int keepLatestWriteConcurrencyLevel;
  public final String relatedFeaturesUrl;
  public final String relatedFeatureJoinFieldName;
  /**
   * Kept only for equals and hashCode.
   */
  private final JsonNode properties;

  public StreamServiceDefinition(ConfigStore configStore, String folder, String name) throws AdminException
  {
    Service service = configStore.getService(folder, name, GISServiceTypes.StreamServer.toString());
    if( service == null )
      throw new AdminException(LOGGER.translate("STREAM_SERVICE_DEFINITION_NOT_FOUND", folder, name));
    this.name = name;
    this.folder = folder;
    properties = service.getProperties();
    JsonNode wkid = properties.path("spatialReference").path("wkid");
    // Only a JSON integer wkid gives a spatial reference; a missing value, or one sent as text,
    // gives null.
    sr = wkid.isInt() ? SpatialReference.create(wkid.asInt()) : null;
    serviceDeclaredGeometryType = properties.path("geometryType").asText("");
    for( JsonNode field: properties.path("fields") )
    {
      String fieldName = field.path("name").asText();
      // A field without nullable counts as nullable, and a field without alias uses its name as
      // the alias.
      schema.addField(new StreamService.FieldDescription(field.path("type").asText(), field.path("nullable").asBoolean(true),
          fieldName, field.path("alias").asText(fieldName)));
    }
    trackIdFieldName = text("trackIdField");
    timestampFieldName = text("timestampField");
    geometryFieldName = text("geometryField");
    keepLatest = properties.path("keepLatest").asBoolean();
    featuresUrl = text("featuresUrl");
    // asInt gives 0 when the key is absent.
    updateInterval = properties.path("updateInterval").asInt();
    maximumFeatureAgeMinutes = properties.path("maximumFeatureAge").asInt();
    keepLatestDatastoreUrl = text("keepLatestDatastoreUrl");
    keepLatestDataSourceName = text("keepLatestDataSourceName");
    keepLatestFlushInterval = properties.path("keepLatestFlushInterval").asInt();
    keepLatestMaxTransactionSize = properties.path("keepLatestMaxTransactionSize").asInt();
    keepLatestWriteConcurrencyLevel = properties.path("keepLatestWriteConcurrencyLevel").asInt();
    relatedFeaturesUrl = text("relatedFeaturesUrl");
    relatedFeatureJoinFieldName = text("relatedFeatureJoinField");
  }

  private String text(String key)
  {
    // asText(null) gives null for an absent key or a JSON null, so callers can test settings
    // against null.
    return properties.path(key).asText(null);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Also false for null.
    if( !(obj instanceof StreamServiceDefinition) )
      return false;
    StreamServiceDefinition other = (StreamServiceDefinition) obj;
    // folder may be null and is compared with Objects.equals; name is dereferenced directly.
    return Objects.equals(folder, other.folder) && name.equals(other.name) && properties.equals(other.properties);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three values that equals compares, so equal definitions get equal hashes.
    return Objects.hash(folder, name, properties);
  }
}
