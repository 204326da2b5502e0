/*
 * Looks up both operands for each feature and hands the sign of their double comparison to the
 * operator.
 */
package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Compares two numbers as doubles. A missing side makes the comparison false.
 */
public class NumberFilter implements JsonFilter {
  private final LookupUtil<Number> left, right;
  private final Operator operator;

  public NumberFilter(LookupUtil<Number> left, Operator operator, LookupUtil<Number> right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean evaluate(JsonNode data) {
    Number leftValue = left.lookup(data);
    Number rightValue = right.lookup(data);
    if (leftValue == null || rightValue == null)
      return false;
    // Double.compare orders NaN above every number and equal to itself, so two NaN values compare
    // as equal.
    return operator.test(Double.compare(leftValue.doubleValue(), rightValue.doubleValue()));
  }
}
