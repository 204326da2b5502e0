/*
 * Evaluates one string comparison of the where clause against a JSON message. Both sides are
 * looked up in that message, and the operator decides the result from the sign of their compareTo.
 */
package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Compares two strings by their natural order. A missing side makes the comparison false.
 */
public class StringFilter implements JsonFilter {
  private final LookupUtil<String> left, right;
  private final Operator operator;

  public StringFilter(LookupUtil<String> left, Operator operator, LookupUtil<String> right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean evaluate(JsonNode data) {
    String leftValue = left.lookup(data);
    String rightValue = right.lookup(data);
    // A null from either lookup fails the filter for every operator, NOT_EQUAL included.
    if (leftValue == null || rightValue == null)
      return false;
    return operator.test(leftValue.compareTo(rightValue));
  }
}
