/*
 * These tests parse SQL-like where clauses with Query, build a JsonFilter against a fixed
 * five-field schema and evaluate it on a JSON feature whose values sit under "attributes". Every
 * case goes through matches, so syntax errors surface when Query is constructed, while unknown
 * fields and type clashes surface in buildFilter.
 */
package com.esri.arcgis.discovery.stream.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.stream.FeatureSchema;
import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;

import org.junit.jupiter.api.Test;

public class QueryTest {
  /**
   * SEEN is 10:00 UTC in epoch milliseconds, and CAR stores it as a plain number for the date
   * cases.
   */
  private static final long SEEN = Instant.parse("2024-01-02T10:00:00Z").toEpochMilli();
  private static final String CAR = "{\"title\":\"Bob's car\",\"speed\":55.5,\"maxSpeed\":50,"
      + "\"seen\":" + SEEN + ",\"active\":true}";

  private static FeatureSchema schema() {
    FeatureSchema schema = new FeatureSchema();
    schema.addField(new FieldDescription("esriFieldTypeString", true, "title", "title"));
    // The alias Velocity lets a clause name this field as either speed or Velocity.
    schema.addField(new FieldDescription("esriFieldTypeDouble", true, "speed", "Velocity"));
    schema.addField(new FieldDescription("esriFieldTypeInteger", true, "maxSpeed", "maxSpeed"));
    schema.addField(new FieldDescription("esriFieldTypeDate", true, "seen", "seen"));
    schema.addField(new FieldDescription("esriFieldTypeBoolean", true, "active", "active"));
    return schema;
  }

  private static boolean matches(String clause, String attributes) throws IOException {
    JsonFilter filter = new Query(clause).buildFilter(schema());
    return filter.evaluate(new ObjectMapper().readTree("{\"attributes\":" + attributes + "}"));
  }

  private static boolean matches(String clause) throws IOException {
    return matches(clause, CAR);
  }

  @Test
  public void comparisonsAndPrecedence() throws IOException {
    assertTrue(matches("speed = 55.5 AND speed >= 55.5 AND speed <= 55.5 AND title > 'Bo' AND active = TRUE"));
    // Both <> and != mean not-equal, so every alternative here is false.
    assertFalse(matches("speed < 55.5 OR speed > 55.5 OR speed <> 55.5 OR speed != 55.5 OR active = FALSE"));
    // The string "12" still equals the number 12 on this double field.
    assertTrue(matches("speed = 12", "{\"speed\":\"12\"}"));
    // NOT binds tighter than AND: (NOT false) AND false gives false.
    assertFalse(matches("NOT speed = 1 AND speed = 1"));
    // AND binds tighter than OR: (false AND false) OR true gives true.
    assertTrue(matches("speed = 1 AND speed = 1 OR speed = 55.5"));
    assertFalse(matches("speed = 1 AND (speed = 1 OR speed = 55.5)"));
  }

  @Test
  public void between() throws IOException {
    assertTrue(matches("speed BETWEEN 55.5 AND 55.5"));
    // Signed bounds parse, and 55.5 lies inside -50..60.
    assertFalse(matches("speed NOT BETWEEN -50 AND +60"));
    // This holds only while 'NOW()' reads as a time at or after SEEN.
    assertTrue(matches("seen BETWEEN '2024-01-02 10:00:00' AND 'NOW()'"));
    // The lower bound is one second after SEEN, so SEEN falls outside the range.
    assertTrue(matches("seen NOT BETWEEN '2024-01-02 10:00:01' AND '2024-01-03'"));
    // After the +01:00 offset is applied, 11:00 is the same instant as SEEN.
    assertTrue(matches("seen = '2024-01-02T11:00:00+01:00'"));
  }

  @Test
  public void inLists() throws IOException {
    // A doubled quote inside a literal stands for one quote.
    assertTrue(matches("title IN ('Bob', 'Bob''s car')"));
    assertTrue(matches("title NOT IN ('Bob')"));
    assertTrue(matches("speed IN (1, 55.5)"));
    // The integer 50 equals 50.0, so NOT IN is false.
    assertFalse(matches("maxSpeed NOT IN (50.0, 2)"));
  }

  @Test
  public void like() throws IOException {
    assertTrue(matches("title LIKE 'B_b''s%r'"));
    // The dot is literal rather than a wildcard, ob% must match from the start, and _ covers one
    // character, so 'Bob_car' cannot match the nine-character title.
    assertTrue(matches("title NOT LIKE 'Bob.s%' AND title NOT LIKE 'ob%' AND title NOT LIKE 'Bob_car'"));
  }

  @Test
  public void nullValues() throws IOException {
    String noSpeed = "{\"speed\":null}";
    // A field missing from the attributes, here title, counts as null too.
    assertTrue(matches("speed IS NULL AND title IS NULL", noSpeed));
    assertTrue(matches("speed IS NOT NULL"));
    // Every comparison against null is false, even LIKE '%'.
    assertFalse(matches("speed = 1 OR speed <> 1 OR title <> 'x' OR speed BETWEEN 0 AND 1"
        + " OR speed IN (1) OR title IN ('x') OR title LIKE '%'", noSpeed));
    // NOT inverts the false result for null, so this is true.
    assertTrue(matches("NOT speed = 1", noSpeed));
    // A non-numeric string on a double field makes <> false instead of an error.
    assertFalse(matches("speed <> 1", "{\"speed\":\"fast\"}"));
  }

  @Test
  public void fieldAgainstFieldAndAlias() throws IOException {
    assertTrue(matches("Velocity > maxSpeed"));
  }

  @Test
  public void quoteInString() throws IOException {
    assertTrue(matches("title = 'Bob''s car'"));
  }

  @Test
  public void lowerCaseKeywords() throws IOException {
    assertTrue(matches("not speed between 1 and 2 and title like 'B%' and maxSpeed not in (1)"
        + " and (title is not null or speed in (1)) and active = true"));
  }

  @Test
  public void errors() {
    assertTrue(assertThrows(IOException.class, () -> new Query("speed = 1 junk")).getMessage().contains("junk"));
    assertTrue(assertThrows(IOException.class, () -> new Query("speed = 1 # 2")).getMessage().contains("#"));
    // Field names are checked only in buildFilter, not when the clause is parsed.
    assertTrue(assertThrows(IOException.class, () -> matches("nosuch = 1")).getMessage().contains("nosuch"));
    assertTrue(assertThrows(IOException.class, () -> matches("title > 5")).getMessage().contains("title"));
    assertTrue(assertThrows(IOException.class, () -> matches("active = active")).getMessage().contains("field active"));
  }

  @Test
  public void oneQueryBuildsAgainForASchemaThatFits() throws IOException {
    // Parsing happens once, so the same Query can be built again against another schema.
    Query query = new Query("extra = 1");
    assertThrows(IOException.class, () -> query.buildFilter(schema()));
    FeatureSchema fits = schema();
    fits.addField(new FieldDescription("esriFieldTypeInteger", true, "extra", "extra"));
    assertTrue(query.buildFilter(fits).evaluate(new ObjectMapper().readTree("{\"attributes\":{\"extra\":1}}")));
  }
}
