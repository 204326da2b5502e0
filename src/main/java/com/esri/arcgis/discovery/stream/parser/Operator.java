package com.esri.arcgis.discovery.stream.parser;

/**
 * The binary comparison operators of the where clause.
 */
public enum Operator {
  EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL;

  public static Operator fromString(String text) {
    switch (text) {
      case "=": return EQUAL;
      case "<>":
      case "!=": return NOT_EQUAL;
      case "<": return LESS;
      case "<=": return LESS_OR_EQUAL;
      case ">": return GREATER;
      case ">=": return GREATER_OR_EQUAL;
      default: throw new IllegalArgumentException(text);
    }
  }

  /**
   * Applies the operator to the result of a compareTo-style comparison of left with right.
   */
  boolean test(int comparison) {
    switch (this) {
      case EQUAL: return comparison == 0;
      case NOT_EQUAL: return comparison != 0;
      case LESS: return comparison < 0;
      case LESS_OR_EQUAL: return comparison <= 0;
      case GREATER: return comparison > 0;
      // GREATER_OR_EQUAL is the only constant left, so default stands for it. A new constant needs
      // its own case above, or it would test as >= 0.
      default: return comparison >= 0;
    }
  }
}
