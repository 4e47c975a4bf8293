/*
 * Lexer of the script language (a small Lua subset) read by the hand-written LuaParser.
 * Names, numbers and quoted strings (kept whole with their quotes and escapes) are single tokens;
 * whitespace and Lua comments are skipped (not hidden), as LuaParser reads nextToken() directly.
 */
lexer grammar LuaLexer;

@header {
package net.dorroria.ccps.script.lua;
}

NAME    : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9')* ;

NUMBER  : DIGIT+ ('.' DIGIT*)? EXPONENT?
        | '.' DIGIT+ EXPONENT?
        ;

STRING  : '"' (ESCAPE | ~('\\' | '"'))* '"'
        | '\'' (ESCAPE | ~('\\' | '\''))* '\''
        ;

LPAREN   : '(' ;
RPAREN   : ')' ;
LBRACE   : '{' ;
RBRACE   : '}' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
COMMA    : ',' ;
SEMI     : ';' ;
COLON    : ':' ;
ELLIPSIS : '...' ;
CONCAT   : '..' ;
DOT      : '.' ;
EQ       : '==' ;
NEQ      : '~=' ;
LE       : '<=' ;
GE       : '>=' ;
LT       : '<' ;
GT       : '>' ;
ASSIGN   : '=' ;
PLUS     : '+' ;
MINUS    : '-' ;
STAR     : '*' ;
SLASH    : '/' ;
PERCENT  : '%' ;
CARET    : '^' ;
HASH     : '#' ;

BLOCK_COMMENT : '--[[' (options {greedy=false;} : .)* ']]' { skip(); } ;

LINE_COMMENT  : '--' ~('\n' | '\r')* { skip(); } ;

WS      : (' ' | '\t' | '\r' | '\n' | '\f')+ { skip(); } ;

fragment DIGIT    : '0'..'9' ;
fragment EXPONENT : ('e' | 'E') ('+' | '-')? DIGIT+ ;
fragment ESCAPE   : '\\' . ;
