package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Compares two booleans, false being less than true. A missing side makes the comparison false.
 */
public class BooleanFilter implements JsonFilter {
  private final LookupUtil<Boolean> left, right;
  private final Operator operator;

  public BooleanFilter(LookupUtil<Boolean> left, Operator operator, LookupUtil<Boolean> right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean evaluate(JsonNode data) {
    Boolean leftValue = left.lookup(data);
    Boolean rightValue = right.lookup(data);
    if (leftValue == null || rightValue == null)
      return false;
    // Boolean.compareTo puts false before true, so false < true holds and the operator sees the
    // sign.
    return operator.test(leftValue.compareTo(rightValue));
  }
}
