package com.esri.arcgis.discovery.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Builds the status a subscriber gets after changing its filters: the filters in force under
 * "filter", or, when some part failed, the errors under "error" in their place.
 */
public class FilterBuilder
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final ObjectNode filter = MAPPER.createObjectNode();
  private final ArrayNode errors = MAPPER.createArrayNode();

  /**
   * Throws IOException when the geometry is not valid JSON.
   */
  public FilterBuilder(String geometry, String where, OutFieldFilter outFields) throws IOException
  {
    // The geometry is nested as JSON rather than as a quoted string. Absent parameters are kept as
    // JSON null.
    filter.set(StreamWebSocket.GEOMETRY_PARAM, geometry == null ? null : MAPPER.readTree(geometry));
    filter.put(StreamWebSocket.WHERE_CLAUSE_PARAM, where);
    filter.put(StreamWebSocket.OUT_FIELDS_PARAM, outFields == null ? null : outFields.asString());
  }

  public void addError(String error)
  {
    errors.add(error);
  }

  public String getOutput() throws IOException
  {
    ObjectNode output = MAPPER.createObjectNode();
    // A single error replaces the whole filter in the output.
    if( errors.isEmpty() )
      output.set(StreamWebSocket.FILTER, filter);
    else
      output.set(StreamWebSocket.ERROR, errors);
    return MAPPER.writeValueAsString(output);
  }
}
