package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A constant string, given as the token text of a string literal.
 */
public class StringLookup implements LookupUtil<String> {
  private final String value;

  public StringLookup(String tokenText) {
    this.value = unquote(tokenText);
  }

  /**
   * Strips the enclosing single quotes and turns each doubled quote back into one.
   */
  static String unquote(String tokenText) {
    // Example: 'it''s' becomes it's. Needs at least the two quotes; a shorter token makes
    // substring throw.
    return tokenText.substring(1, tokenText.length() - 1).replace("''", "'");
  }

  @Override
  public String lookup(JsonNode data) {
    return value;
  }
}
