package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Pattern;

/**
 * SQL LIKE: in the pattern, % stands for any run of characters, _ for exactly one character, and
 * every other character for itself. The whole value must match. A missing value never matches.
 */
public class StringRegexFilter implements JsonFilter {
  private final LookupUtil<String> lookup;
  private final Pattern pattern;

  /**
   * @param tokenText the pattern's string literal as written, enclosing quotes included.
   */
  public StringRegexFilter(LookupUtil<String> lookup, String tokenText) {
    this.lookup = lookup;
    StringBuilder regex = new StringBuilder();
    // Unquoting comes first, so a doubled quote in the literal matches one literal quote.
    for (char c : StringLookup.unquote(tokenText).toCharArray()) {
      if (c == '%')
        regex.append(".*");
      else if (c == '_')
        regex.append('.');
      else
        regex.append(Pattern.quote(String.valueOf(c)));
    }
    // DOTALL lets % and _ cross line breaks. Example: 'a_%' becomes a, any one character, then any
    // run.
    this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

  @Override
  public boolean evaluate(JsonNode data) {
    String value = lookup.lookup(data);
    return value != null && pattern.matcher(value).matches();
  }
}
