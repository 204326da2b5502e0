/*
 * Compiles a where-clause string into a JsonFilter that tests JSON feature records. The
 * constructor parses the text with the ANTLR lexer and parser into a tree and raises IOException
 * on a syntax error. buildFilter then walks that tree with the inner EvaluatorFactory visitor
 * against a FeatureSchema. The visitor resolves each field name, checks its type against the
 * literal or the other field, and builds nested filter objects. Failures during the walk are
 * stored in the factory's error field rather than thrown, and buildFilter turns them into an
 * IOException.
 */
package com.esri.arcgis.discovery.stream.parser;

import com.esri.arcgis.discovery.stream.FeatureSchema;
import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.esri.arcgis.discovery.stream.grammar.WhereBaseVisitor;
import com.esri.arcgis.discovery.stream.grammar.WhereLexer;
import com.esri.arcgis.discovery.stream.grammar.WhereParser;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.AndContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.BetweenDateTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.BetweenNumberTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.ComparisonToBooleanContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.ComparisonToIdentifierContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.ComparisonToNumberContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.ComparisonToStringContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.InNumberListContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.InStringListContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.LikeOperationContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotBetweenDateTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotBetweenNumberTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotInNumberListContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotInStringListContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotLikeOperationContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NotNullTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NullTestContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.NumericLiteralListContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.OrContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.ParensContext;
import com.esri.arcgis.discovery.stream.grammar.WhereParser.StringLiteralListContext;
import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;
import com.esri.ges.util.DateUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Holds a parsed where-expression; construction only checks syntax, while field and type checks
 * wait for buildFilter.
 */
public class Query {
  /**
   * Root of the parse, produced by the booleanExpression start rule; read by buildFilter and
   * printTree.
   */
  private ParseTree tree;
  /**
   * One visitor reused by every buildFilter call, so its schema and error fields are state shared
   * by those calls.
   */
  private EvaluatorFactory factory;
  /**
   * Matched ignoring case against a date literal after its single quotes are removed, so 'now()'
   * also qualifies.
   */
  private static final String NOW_SPECIAL_KEYWORD = "NOW()";
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(Query.class);
  
  public Query(String sql) throws IOException {
    // The text is encoded as UTF-8 and read back by ANTLRInputStream; a null sql fails here with
    // NullPointerException.
    InputStream inputStream = new ByteArrayInputStream(sql.getBytes("UTF-8"));
    ANTLRInputStream input = new ANTLRInputStream(inputStream);
    WhereLexer lexer = new WhereLexer(input);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    WhereParser parser = new WhereParser(tokens);
    
    ErrorCapture errorCapture = new ErrorCapture();
    // Removing the default listeners stops ANTLR from printing syntax problems to the console;
    // ErrorCapture receives them instead so they can be raised as one IOException.
    parser.removeErrorListeners();
    parser.addErrorListener(errorCapture);

    // booleanExpression is the entry rule; parsing finishes before the error check, so
    // errorCapture holds whatever was reported during it.
    tree = parser.booleanExpression();
    
    if (errorCapture.getError() != null)
      throw new IOException(errorCapture.getError());
    
    // Built only after a clean parse, so any Query the constructor returns has a tree for the
    // factory to visit.
    factory = new EvaluatorFactory();
  }
  
  /**
   * Debug helper that writes the tree's parenthesized LISP-style text form to standard output.
   */
  public void printTree() {
    System.out.println(tree.toStringTree());
  }
  
  /**
   * Visitor that turns each parse-tree node into a JsonFilter. Leaf visitors resolve the named
   * field through schema, reject mismatched types by setting error and returning null, and
   * otherwise pair a lookup that reads the field from each JSON record with a lookup for the
   * literal or the second field.
   */
  private class EvaluatorFactory extends WhereBaseVisitor<JsonFilter> {
    /**
     * Message of the latest failure during a visit; a later failure overwrites an earlier one, and
     * only buildFilter clears it.
     */
    private String error;
    /**
     * Must be set before visiting, since every leaf visitor calls lookupField on it.
     */
    private FeatureSchema schema;
    
    public String getError() { return error;	}
    public void setSchema(FeatureSchema featureSchema) { this.schema = featureSchema; }
    
    @Override
    public JsonFilter visitOr(OrContext ctx) {
      // Both sides are built before the filter, so a bad field on either side records an error
      // even when the other side is valid.
      JsonFilter left = visit(ctx.booleanExpression(0));
      JsonFilter right = visit(ctx.booleanExpression(1));
      
      class OrFilter implements JsonFilter {
        JsonFilter left, right;
        public OrFilter(JsonFilter leftFilter, JsonFilter rightFilter) {
          this.left = leftFilter;
          this.right = rightFilter;
        }
        @Override
        public boolean evaluate(JsonNode data) {
          // The || short-circuits: the right filter runs only when the left one is false for this
          // record.
          return left.evaluate(data) || right.evaluate(data);
        } 
      }
      // Each call creates a new filter object that holds its two children.
      return new OrFilter(left,right);
    }
    
    @Override
    public JsonFilter visitParens(ParensContext ctx) {
      // Parentheses only group; they add no filter of their own.
      return visit(ctx.booleanExpression());
    }
    
    @Override
    public JsonFilter visitAnd(AndContext ctx) {
      JsonFilter left = visit(ctx.booleanExpression(0));
      JsonFilter right = visit(ctx.booleanExpression(1));
      
      class AndFilter implements JsonFilter {
        JsonFilter left, right;
        public AndFilter(JsonFilter leftFilter, JsonFilter rightFilter) {
          this.left = leftFilter;
          this.right = rightFilter;
        }
        @Override
        public boolean evaluate(JsonNode data) {
          // The && short-circuits, so the right side is skipped once the left is false for this
          // record.
          return left.evaluate(data) && right.evaluate(data);
        } 
      }
      return new AndFilter(left,right);
    }
    
    @Override
    public JsonFilter visitNot(NotContext ctx) {
      // Wraps whatever the inner expression built; if that was null because of a failure,
      // buildFilter still fails on the recorded error.
      JsonFilter subFilter = visit(ctx.booleanExpression());
      return new NotFilter(subFilter);
    }

    @Override
    public JsonFilter visitBetweenNumberTest(BetweenNumberTestContext ctx) {
      try {
        // Example: "Speed BETWEEN 1 AND 5" gives fieldName Speed, min "1" and max "5", in that
        // order.
        String fieldName = ctx.IDENTIFIER().getText();
        String minLiteralString = ctx.LITERAL_NUMBER(0).getText();
        String maxLiteralString = ctx.LITERAL_NUMBER(1).getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        // A field outside the Numeric type class is rejected; for a string field the message
        // carries the range as "1-5".
        if (!fieldDescription.typeClass.equals("Numeric"))
          // Cannot perform numeric comparisons on non-numeric fields.
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_NUMBER", fieldName, fieldDescription.typeString, minLiteralString + "-" + maxLiteralString));
        // JsonNumericLookup reads this field from each record when the filter is evaluated.
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        NumericLookup minLookup = new NumericLookup(minLiteralString);
        NumericLookup maxLookup = new NumericLookup(maxLiteralString);
        // The bounds stay as literal text inside NumericLookup; only the record's field value is
        // read per evaluation.
        return new BetweenFilter(leftLookup, minLookup, maxLookup);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNotBetweenNumberTest(NotBetweenNumberTestContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        String minLiteralString = ctx.LITERAL_NUMBER(0).getText();
        String maxLiteralString = ctx.LITERAL_NUMBER(1).getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        if (!fieldDescription.typeClass.equals("Numeric"))
          // Cannot perform numeric comparisons on non-numeric fields.
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_NUMBER", fieldName, fieldDescription.typeString, minLiteralString + "-" + maxLiteralString));
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        NumericLookup minLookup = new NumericLookup(minLiteralString);
        NumericLookup maxLookup = new NumericLookup(maxLiteralString);
        // Same checks as visitBetweenNumberTest; the result is wrapped in NotFilter rather than
        // using a separate filter type.
        BetweenFilter filter = new BetweenFilter(leftLookup, minLookup, maxLookup);
        return new NotFilter(filter);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitBetweenDateTest(BetweenDateTestContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        // The bounds are LITERAL_STRING tokens, still in their quotes; getDateLookupFromLiteral
        // removes them.
        String minLiteralString = ctx.LITERAL_STRING(0).getText();
        String maxLiteralString = ctx.LITERAL_STRING(1).getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        if (!fieldDescription.typeString.equals("esriFieldTypeDate"))
          // Date ranges only apply to date fields.
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_NUMBER", fieldName, fieldDescription.typeString, minLiteralString + "-" + maxLiteralString));
        // The date field is read through a numeric lookup, so record dates and both bounds are
        // compared as numbers.
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        NumericLookup minLookup = null;
        NumericLookup maxLookup = null;
        // Each bound is parsed on its own so the error names the exact literal that failed.
        try {
          minLookup = getDateLookupFromLiteral(minLiteralString);
        } catch (ParseException error) {
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_DATE", fieldName, fieldDescription.typeString, minLiteralString),error);
        }
        try {
          maxLookup = getDateLookupFromLiteral(maxLiteralString);
        } catch (ParseException error) {
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_DATE", fieldName, fieldDescription.typeString, maxLiteralString),error);
        }
        return new BetweenFilter(leftLookup, minLookup, maxLookup);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNotBetweenDateTest(NotBetweenDateTestContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        String minLiteralString = ctx.LITERAL_STRING(0).getText();
        String maxLiteralString = ctx.LITERAL_STRING(1).getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        if (!fieldDescription.typeString.equals("esriFieldTypeDate"))
          // Date ranges only apply to date fields.
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_NUMBER", fieldName, fieldDescription.typeString, minLiteralString + "-" + maxLiteralString));
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        NumericLookup minLookup = null;
        NumericLookup maxLookup = null;
        try {
          minLookup = getDateLookupFromLiteral(minLiteralString);
        } catch (ParseException error) {
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_DATE", fieldName, fieldDescription.typeString, minLiteralString),error);
        }
        try {
          maxLookup = getDateLookupFromLiteral(maxLiteralString);
        } catch (ParseException error) {
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_DATE", fieldName, fieldDescription.typeString, maxLiteralString),error);
        }
        // Same checks and parsing as visitBetweenDateTest, negated with NotFilter.
        BetweenFilter filter = new BetweenFilter(leftLookup, minLookup, maxLookup);
        return new NotFilter(filter);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitComparisonToString(ComparisonToStringContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        // The literal keeps its quotes here; it goes to StringLookup or getDateLookupFromLiteral
        // as written.
        String literalString = ctx.LITERAL_STRING().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        // Check for date-to-string comparison.
        if (fieldDescription.typeString.equals("esriFieldTypeDate")) {
          // A date field compared with a string literal becomes a numeric comparison against the
          // literal's time in milliseconds, or against NowLookup for 'NOW()'.
          try {
            LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
            Operator operator = Operator.fromString(ctx.BINARY_COMPARISON_OPERATOR().getSymbol().getText());
            NumericLookup rightLookup = getDateLookupFromLiteral(literalString);
            return new NumberFilter(leftLookup, operator, rightLookup);
          } catch (ParseException error) {
            throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_DATE", fieldName, fieldDescription.typeString, literalString), error);
          }
        } else {
          if (!fieldDescription.typeClass.equals("String"))
            // The other choice, not string at all.  Don't allow this comparison.
            throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_STRING", fieldName, fieldDescription.typeString, literalString));
          // Example: Name = 'X' passes "=" to Operator.fromString and "'X'", quotes included, to
          // StringLookup.
          Operator operator = Operator.fromString(ctx.BINARY_COMPARISON_OPERATOR().getSymbol().getText());
          LookupUtil<String> leftLookup = new JsonStringLookup(fieldDescription);
          LookupUtil<String> rightLookup = new StringLookup(literalString);
          return new StringFilter(leftLookup, operator, rightLookup);
        }
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    /**
     * Turns a quoted date literal into a NumericLookup. Example: "'NOW()'" loses its quotes,
     * matches the keyword and yields NowLookup; any other quoted text goes to
     * DateUtil.checkedConvert, whose ParseException reaches the caller; an unquoted literal fails
     * with INVALID_LITERAL_ERROR.
     */
    private NumericLookup getDateLookupFromLiteral(String literalString) throws IOException, ParseException {
      String targetValue = literalString;
      if (targetValue.startsWith("'") && targetValue.endsWith("'")) {
        targetValue = targetValue.substring(1, targetValue.length()-1);
        // NOW() yields a NowLookup instead of a fixed number, so no timestamp is computed at this
        // point.
        if (NOW_SPECIAL_KEYWORD.equalsIgnoreCase(targetValue))
          return new NowLookup();
        
        Date date = DateUtil.checkedConvert(targetValue);
        // getTime gives milliseconds since the epoch, written as text because NumericLookup is
        // built from a literal string.
        return new NumericLookup(String.valueOf(date.getTime()));
      }
      throw new IOException(LOGGER.translate("INVALID_LITERAL_ERROR", targetValue));
    }
    
    @Override
    public JsonFilter visitComparisonToNumber(ComparisonToNumberContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        String literalString = ctx.LITERAL_NUMBER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        if (!fieldDescription.typeClass.equals("Numeric"))
          // Cannot perform numeric comparisons on non-numeric fields.
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_NUMBER", fieldName, fieldDescription.typeString, literalString));
        // The operator comes from the token text of BINARY_COMPARISON_OPERATOR, the same way in
        // every comparison visitor.
        Operator operator = Operator.fromString(ctx.BINARY_COMPARISON_OPERATOR().getSymbol().getText());
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        // The number literal text goes to NumericLookup unchanged, for example "42" or "3.5".
        LookupUtil<Number> rightLookup = new NumericLookup(literalString);
        return new NumberFilter(leftLookup, operator, rightLookup);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitComparisonToBoolean(ComparisonToBooleanContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        String literalString = ctx.LITERAL_BOOLEAN().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        // Only the field's presence in the schema is checked; no type class test is made before
        // building the boolean lookups.
        Operator operator = Operator.fromString(ctx.BINARY_COMPARISON_OPERATOR().getSymbol().getText());
        LookupUtil<Boolean> leftLookup = new JsonBooleanLookup(fieldDescription);
        LookupUtil<Boolean> rightLookup = new BooleanLookup(literalString);
        return new BooleanFilter(leftLookup, operator, rightLookup);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitComparisonToIdentifier(ComparisonToIdentifierContext ctx) {
      try {
        // Compares two record fields with each other, as in "MinAlt < MaxAlt"; both must exist and
        // share a type class.
        String leftFieldName = ctx.IDENTIFIER(0).getText();
        FieldDescription leftFieldDescription = schema.lookupField(leftFieldName);
        if (leftFieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", leftFieldName));
        Operator operator = Operator.fromString(ctx.BINARY_COMPARISON_OPERATOR().getSymbol().getText());
        String rightFieldName = ctx.IDENTIFIER(1).getText();
        FieldDescription rightFieldDescription = schema.lookupField(rightFieldName);
        if (rightFieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", rightFieldName));
        
        // Fields of different type classes, such as String and Numeric, are refused before any
        // lookup is built.
        if (!leftFieldDescription.typeClass.equals(rightFieldDescription.typeClass))
          throw new IOException(LOGGER.translate("QUERY_FIELD_CANNOT_COMPARE", leftFieldName, rightFieldName));
        
        // Create strongly typed leftLookup and rightLookup.
        switch (leftFieldDescription.typeClass) {
          case "String":
            LookupUtil<String> leftStringLookup = new JsonStringLookup(leftFieldDescription);
            LookupUtil<String> rightStringLookup = new JsonStringLookup(rightFieldDescription);
            return new StringFilter(leftStringLookup, operator, rightStringLookup);
          case "Numeric":
            LookupUtil<Number> leftNumericLookup = new JsonNumericLookup(leftFieldDescription);
            LookupUtil<Number> rightNumericLookup = new JsonNumericLookup(rightFieldDescription);
            return new NumberFilter(leftNumericLookup, operator, rightNumericLookup);
          // Type classes other than String and Numeric are refused even when both fields share
          // them.
          default:
            throw new IOException(LOGGER.translate("QUERY_FIELD_INVALID_TYPE", leftFieldName));
        }
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNullTest(NullTestContext ctx) {
      // Unlike most visitors this has no try block; it records the error directly and returns
      // null.
      String fieldName = ctx.IDENTIFIER().getText();
      FieldDescription fieldDescription = schema.lookupField(fieldName);
      if (fieldDescription == null) {
        this.error = LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName);
        return null;
      }

      class NullTest implements JsonFilter {
        LookupUtil<? extends Object> lookup;
        public NullTest(LookupUtil<? extends Object> newLookup) {
          lookup = newLookup;
        }
        /**
         * The test passes when JsonObjectLookup yields null for the field on this record.
         */
        @Override public boolean evaluate(JsonNode data) { return lookup.lookup(data) == null; }
      }
      return new NullTest(new JsonObjectLookup(fieldDescription));
    }
    
    @Override
    public JsonFilter visitNotNullTest(NotNullTestContext ctx) {
      String fieldName = ctx.IDENTIFIER().getText();
      FieldDescription fieldDescription = schema.lookupField(fieldName);
      if (fieldDescription == null) {
        this.error = LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName);
        return null;
      }

      class NotNullTest implements JsonFilter {
        LookupUtil<? extends Object> lookup;
        public NotNullTest(LookupUtil<? extends Object> newLookup) {
          lookup = newLookup;
        }
        /**
         * True whenever the lookup returns any non-null value for this record.
         */
        @Override public boolean evaluate(JsonNode data) { return lookup.lookup(data) != null; }
      }
      return new NotNullTest(new JsonObjectLookup(fieldDescription));
    }
    
    @Override
    public JsonFilter visitInStringList(InStringListContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        // IN with strings requires a String-class field; a date field is refused here even though
        // date comparisons accept string literals.
        if (!fieldDescription.typeClass.equals("String"))
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_LIST_STRINGS", fieldName, fieldDescription.typeString));
        
        StringLiteralListContext list = ctx.stringLiteralList();
        List<TerminalNode> literalList = list.LITERAL_STRING();
        String[] literalStrings = new String[literalList.size()];
        int i = 0;
        // Collects the literal token texts in list order, still quoted.
        for (TerminalNode node : literalList)
          literalStrings[i++] = node.getText();
        
        LookupUtil<String> leftLookup = new JsonStringLookup(fieldDescription);
        
        // Normalize the strings by removing enclosing single quotes.
        for (int j = 0; j < literalStrings.length; j++) {
          String literal = literalStrings[j];
          // Example: "'A'" becomes "A"; text that does not both start and end with a quote is kept
          // unchanged.
          if (literal.startsWith("'") && literal.endsWith("'"))
            literalStrings[j] = literal.substring(1, literal.length()-1);
        }
        
        // Quotes are stripped for IN lists, unlike the literal given to StringFilter in
        // visitComparisonToString.
        return new MultiStringFilter(leftLookup, literalStrings);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNotInStringList(NotInStringListContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        if (!fieldDescription.typeClass.equals("String"))
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_LIST_STRINGS", fieldName, fieldDescription.typeString));
        
        StringLiteralListContext list = ctx.stringLiteralList();
        List<TerminalNode> literalList = list.LITERAL_STRING();
        String[] literalStrings = new String[literalList.size()];
        int i = 0;
        for (TerminalNode node : literalList)
          literalStrings[i++] = node.getText();
        
        LookupUtil<String> leftLookup = new JsonStringLookup(fieldDescription);
        
        // Normalize the strings by removing enclosing single quotes.
        for (int j = 0; j < literalStrings.length; j++) {
          String literal = literalStrings[j];
          if (literal.startsWith("'") && literal.endsWith("'"))
            literalStrings[j] = literal.substring(1, literal.length()-1);
        }
        
        // Same steps as visitInStringList, negated with NotFilter.
        MultiStringFilter filter = new MultiStringFilter(leftLookup, literalStrings);
        return new NotFilter(filter);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitInNumberList(InNumberListContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        if (!fieldDescription.typeClass.equals("Numeric"))
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_LIST_NUMBERS", fieldName, fieldDescription.typeString));
        
        NumericLiteralListContext list = ctx.numericLiteralList();
        List<TerminalNode> literalList = list.LITERAL_NUMBER();
        String[] literalStrings = new String[literalList.size()];
        int i = 0;
        // Number literals keep their token text; MultiNumberFilter receives them as strings.
        for (TerminalNode node : literalList)
          literalStrings[i++] = node.getText();
        
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        return new MultiNumberFilter(leftLookup, literalStrings);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNotInNumberList(NotInNumberListContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        if (!fieldDescription.typeClass.equals("Numeric"))
          throw new IOException(LOGGER.translate("QUERY_FIELD_NOT_LIST_NUMBERS", fieldName, fieldDescription.typeString));
        
        NumericLiteralListContext list = ctx.numericLiteralList();
        List<TerminalNode> literalList = list.LITERAL_NUMBER();
        String[] literalStrings = new String[literalList.size()];
        int i = 0;
        for (TerminalNode node : literalList)
          literalStrings[i++] = node.getText();
        
        LookupUtil<Number> leftLookup = new JsonNumericLookup(fieldDescription);
        // Same steps as visitInNumberList, negated with NotFilter.
        MultiNumberFilter filter = new MultiNumberFilter(leftLookup, literalStrings);
        return new NotFilter(filter);
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitLikeOperation(LikeOperationContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        // The pattern keeps its quotes when passed to StringRegexFilter.
        String literalString = ctx.LITERAL_STRING().getText();
        
        // Only string fields can be matched against a pattern.
        switch (fieldDescription.typeClass) {
          case "String":
            LookupUtil<String> leftStringLookup = new JsonStringLookup(fieldDescription);
            return new StringRegexFilter(leftStringLookup, literalString);
          default:
            throw new IOException(LOGGER.translate("QUERY_FIELD_INVALID_TYPE", fieldName));
        }
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
    
    @Override
    public JsonFilter visitNotLikeOperation(NotLikeOperationContext ctx) {
      try {
        String fieldName = ctx.IDENTIFIER().getText();
        FieldDescription fieldDescription = schema.lookupField(fieldName);
        if (fieldDescription == null)
          throw new IOException(LOGGER.translate("FIELD_NOT_IN_SCHEMA", fieldName));
        
        String literalString = ctx.LITERAL_STRING().getText();
        
        // Only string fields can be matched against a pattern.
        switch (fieldDescription.typeClass) {
          case "String":
            LookupUtil<String> leftStringLookup = new JsonStringLookup(fieldDescription);
            // NOT LIKE reuses StringRegexFilter wrapped in NotFilter, with the same String-only
            // rule as LIKE.
            return new NotFilter(new StringRegexFilter(leftStringLookup, literalString));
          default:
            throw new IOException(LOGGER.translate("QUERY_FIELD_INVALID_TYPE", fieldName));
        }
      } catch (IOException ex) {
        this.error = ex.getMessage();
      }
      return null;
    }
  }
  
  /**
   * The schema is set, and an earlier error cleared, before each visit, so one parsed Query can
   * build filters for different schemas. Field lookups and type checks happen only in this method.
   */
  public JsonFilter buildFilter(FeatureSchema schema) throws IOException {
    factory.setSchema(schema);
    factory.error = null;
    // Visitors that reject a field set error and return null; the check below is on error, so a
    // filter holding such a null, even deep inside an And or Or, is never returned.
    JsonFilter filter = factory.visit(tree);
    if (factory.getError() == null)
      return filter;
    else
      throw new IOException(factory.getError());
  }
  
  /**
   * Parses two sample expressions and prints their trees. No schema is involved, so the second
   * sample, which compares one field with both a string and a number, parses without error; those
   * type checks only run in buildFilter.
   */
  public static void main(String[] args) throws IOException {
    Query q = new Query("AircraftCategory LIKE 'TURBO'");
    q.printTree();
    q = new Query("AircraftCategory = 'PROP' OR AircraftCategory > 100");
    q.printTree();
  }
}
