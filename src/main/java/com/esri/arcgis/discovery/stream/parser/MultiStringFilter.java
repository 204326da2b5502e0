package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches a string equal to one of the list's literals. A missing value never matches.
 */
public class MultiStringFilter implements JsonFilter {
  private final LookupUtil<String> lookup;
  private final Set<String> values = new HashSet<>();

  /**
   * The literals come without their enclosing quotes but with a quote inside still written as two
   * quotes, as Query passes them.
   */
  public MultiStringFilter(LookupUtil<String> lookup, String[] literals) {
    this.lookup = lookup;
    for (String literal : literals)
      values.add(literal.replace("''", "'"));
  }

  @Override
  public boolean evaluate(JsonNode data) {
    String value = lookup.lookup(data);
    // The match is exact and case-sensitive.
    return value != null && values.contains(value);
  }
}
