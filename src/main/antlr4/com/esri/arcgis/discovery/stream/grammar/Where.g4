grammar Where;

// Keywords match in any case.
options { caseInsensitive = true; }

// Query calls booleanExpression directly, so the outermost call (the one without a parent
// context) must also match EOF; otherwise trailing input would be silently ignored.
booleanExpression
@after { if ($ctx.getParent() == null) match(EOF); }
  : NOT booleanExpression                                     # Not
  | booleanExpression AND booleanExpression                   # And
  | booleanExpression OR booleanExpression                    # Or
  | '(' booleanExpression ')'                                 # Parens
  | IDENTIFIER BETWEEN LITERAL_NUMBER AND LITERAL_NUMBER      # BetweenNumberTest
  | IDENTIFIER NOT BETWEEN LITERAL_NUMBER AND LITERAL_NUMBER  # NotBetweenNumberTest
  | IDENTIFIER BETWEEN LITERAL_STRING AND LITERAL_STRING      # BetweenDateTest
  | IDENTIFIER NOT BETWEEN LITERAL_STRING AND LITERAL_STRING  # NotBetweenDateTest
  | IDENTIFIER BINARY_COMPARISON_OPERATOR LITERAL_STRING      # ComparisonToString
  | IDENTIFIER BINARY_COMPARISON_OPERATOR LITERAL_NUMBER      # ComparisonToNumber
  | IDENTIFIER BINARY_COMPARISON_OPERATOR LITERAL_BOOLEAN     # ComparisonToBoolean
  | IDENTIFIER BINARY_COMPARISON_OPERATOR IDENTIFIER          # ComparisonToIdentifier
  | IDENTIFIER IS NULL                                        # NullTest
  | IDENTIFIER IS NOT NULL                                    # NotNullTest
  | IDENTIFIER IN stringLiteralList                           # InStringList
  | IDENTIFIER NOT IN stringLiteralList                       # NotInStringList
  | IDENTIFIER IN numericLiteralList                          # InNumberList
  | IDENTIFIER NOT IN numericLiteralList                      # NotInNumberList
  | IDENTIFIER LIKE LITERAL_STRING                            # LikeOperation
  | IDENTIFIER NOT LIKE LITERAL_STRING                        # NotLikeOperation
  ;

stringLiteralList : '(' LITERAL_STRING (',' LITERAL_STRING)* ')' ;

numericLiteralList : '(' LITERAL_NUMBER (',' LITERAL_NUMBER)* ')' ;

AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;
BETWEEN : 'BETWEEN' ;
IN : 'IN' ;
LIKE : 'LIKE' ;
IS : 'IS' ;
NULL : 'NULL' ;
LITERAL_BOOLEAN : 'TRUE' | 'FALSE' ;

BINARY_COMPARISON_OPERATOR : '=' | '<>' | '!=' | '<' | '<=' | '>' | '>=' ;

// A quote inside a string is written as two quotes.
LITERAL_STRING : '\'' (~'\'' | '\'\'')* '\'' ;
LITERAL_NUMBER : [+-]? [0-9]+ ('.' [0-9]+)? ;
IDENTIFIER : [A-Z_] [A-Z_0-9]* ;

WS : [ \t\r\n]+ -> skip ;

// Any other character becomes a token the parser rejects, so it is reported as a syntax error
// instead of being dropped by the lexer.
UNEXPECTED_CHAR : . ;
