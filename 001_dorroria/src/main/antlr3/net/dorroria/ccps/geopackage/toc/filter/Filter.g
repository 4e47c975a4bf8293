/*
 * TOC group filter expressions, e.g. [PWC]=0 or ([PWC]=0 or [PWC]='' or [PWC]=1 and [WLE]=8).
 * The tree has AND/OR/NOT nodes with their operands as children and comparison nodes with the
 * property as child 0 and the operand as child 1. FilterParserImpl walks it by token number, so
 * the token names are chosen to keep the numbers it expects (token numbers follow the sorted
 * token names, fragments included).
 */
grammar Filter;

options {
    output = AST;
    ASTLabelType = CommonTree;
}

@header {
package net.dorroria.ccps.geopackage.toc.filter;
}

@lexer::header {
package net.dorroria.ccps.geopackage.toc.filter;
}

@members {
    @Override
    public void reportError(RecognitionException e) {
        throw new RuntimeException(e);
    }
}

@lexer::members {
    @Override
    public void reportError(RecognitionException e) {
        throw new RuntimeException(e);
    }
}

start_rule
    : or_expr EOF!
    ;

or_expr
    : and_expr (OR^ and_expr)*
    ;

and_expr
    : not_expr (AND^ not_expr)*
    ;

not_expr
    : NOT^ not_expr
    | primary
    ;

primary
    : LPAREN! or_expr RPAREN!
    | comparison
    ;

comparison
    : PROPERTY (EQUAL^ | NOT_EQUAL^ | LESS_THAN^ | LESS_EQUAL^ | GREATER_THAN^ | GREATER_EQUAL^ | LIKE^) operand
    | PROPERTY IS^ NOT? NULL
    | PROPERTY IN^ LPAREN! operand (COMMA! operand)* RPAREN!
    ;

operand
    : STRING
    | DOUBLE_QUOTED
    | DECIMAL
    | IDENTIFIER
    | PROPERTY
    | NULL
    ;

AND : A N D ;
OR : O R ;
NOT : N O T ;
IS : I S ;
IN : I N ;
LIKE : L I K E ;
NULL : N U L L ;

EQUAL : '=' ;
NOT_EQUAL : '<>' | '!=' ;
LESS_EQUAL : '<=' ;
LESS_THAN : '<' ;
GREATER_EQUAL : '>=' ;
GREATER_THAN : '>' ;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;

PROPERTY : '[' (~(']' | '\r' | '\n'))+ ']' ;

STRING : '\'' (ESCAPED_QUOTE | ~'\'')* '\'' ;

DOUBLE_QUOTED : '"' (~'"')* '"' ;

DECIMAL : '-'? (FLOAT | INT) ;

IDENTIFIER : LETTER (LETTER | DIGIT)* ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment ESCAPED_QUOTE : '\'\'' ;
fragment FLOAT : INT FRACTION EXPONENT? | INT EXPONENT | FRACTION EXPONENT? ;
fragment FRACTION : '.' DIGIT+ ;
fragment EXPONENT : E ('+' | '-')? INT ;
fragment INT : DIGIT+ ;
fragment DIGIT : '0'..'9' ;
fragment LETTER : 'a'..'z' | 'A'..'Z' | '_' ;

fragment A : 'a' | 'A' ;
fragment D : 'd' | 'D' ;
fragment E : 'e' | 'E' ;
fragment I : 'i' | 'I' ;
fragment K : 'k' | 'K' ;
fragment L : 'l' | 'L' ;
fragment N : 'n' | 'N' ;
fragment O : 'o' | 'O' ;
fragment R : 'r' | 'R' ;
fragment S : 's' | 'S' ;
fragment T : 't' | 'T' ;
fragment U : 'u' | 'U' ;
