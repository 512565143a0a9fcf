/*
 * 条件表达式语言 (授权条件)
 * Produces the AST that the hand-kept tree parsers CondEvaluator and CondValidator walk. Their
 * token type numbers are fixed, so they come from imports/CondNew2Tree.tokens (tokenVocab).
 *
 * Examples:
 *   true
 *   $obj.flow == 12 and not isnull($env.userName)
 *   $obj.weight * 2 >= 10.5 or $obj.name == 'pump \'A\''
 *   $obj.created < #2024-01-31 23:59:59#
 *   inlist($obj.state, {'new', 'open'}) ? {1, 2, 3}[0] > 0 : false
 *
 * Variables are written $obj.<attr> or $env.<attr>; the FIELD token keeps the '$', which
 * CondEvaluator drops (substring(1)). A bare name without parentheses (e.g. AlwaysTrue) is a
 * call without arguments: a function or another condition by its id.
 * Syntax errors are thrown as RecognitionException, not reported and recovered from.
 */
grammar CondNew2;

options {
    output = AST;
    ASTLabelType = CommonTree;
    tokenVocab = CondNew2Tree;
}

tokens {
    SIMPLE_VAR_ACCESS;
    LIST_VAR_ACCESS;
    UNARY_MINUS;
    EXPR_STMT;
    FUNC_CALL;
    PARAM_LIST;
}

@header {
package edu.bratato.platform.dao.modeler.impl.condition;
}

@lexer::header {
package edu.bratato.platform.dao.modeler.impl.condition;
}

@members {
    // A mismatched token ends the parse instead of being inserted or deleted.
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    // A lexical error is reported before the syntax error it may have caused.
    private RecognitionException firstError(RecognitionException e) {
        RecognitionException lexError = lexerError();
        return lexError != null ? lexError : e;
    }

    private RecognitionException lexerError() {
        TokenSource source = input.getTokenSource();
        if (source instanceof CondNew2Lexer) {
            return ((CondNew2Lexer) source).getFirstError();
        }
        return null;
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw firstError(re);
    }
}

@lexer::members {
    private RecognitionException firstError;

    public RecognitionException getFirstError() {
        return firstError;
    }

    // Keeps the first error for the parser to throw, with a token so that callers can print
    // e.token.getText() as for syntax errors.
    @Override
    public void reportError(RecognitionException e) {
        if (firstError != null) return;
        if (e.token == null) {
            CommonToken t = new CommonToken(Token.INVALID_TOKEN_TYPE,
                    e.c == CharStream.EOF ? "<EOF>" : String.valueOf((char) e.c));
            t.setLine(e.line);
            t.setCharPositionInLine(e.charPositionInLine);
            e.token = t;
        }
        firstError = e;
    }
}

/* ---------------- parser ---------------- */

program
@after {
    RecognitionException lexError = lexerError();
    if (lexError != null) throw lexError;
}
    : statement EOF -> statement
    ;

statement
    : expressionStatement
    ;

expressionStatement
    : expression -> ^(EXPR_STMT expression)
    ;

// c ? a : b, right associative
expression
    : orExpression (QO^ expression COLON! expression)?
    ;

orExpression
    : andExpression (OR^ andExpression)*
    ;

andExpression
    : notExpression (AND^ notExpression)*
    ;

// not binds looser than comparison: not $obj.a > 1 is not ($obj.a > 1)
notExpression
    : NOT^ notExpression
    | relationalExpression
    ;

relationalExpression
    : additiveExpression ((LT | GT | EQEQ | LE | GE | NE)^ additiveExpression)?
    ;

additiveExpression
    : multiplicativeExpression ((PLUS | MINUS)^ multiplicativeExpression)*
    ;

multiplicativeExpression
    : unaryExpression ((MUL | DIV | MOD)^ unaryExpression)*
    ;

unaryExpression
    : MINUS unaryExpression -> ^(UNARY_MINUS[$MINUS] unaryExpression)
    | primary
    ;

primary
    : LPAREN! expression RPAREN!
    | TRUE
    | FALSE
    | INT
    | FLOAT
    | STRING
    | DATE
    | FIELD -> ^(SIMPLE_VAR_ACCESS FIELD)
    | listOrCall
        ( LBRACK expression RBRACK -> ^(LIST_VAR_ACCESS[$LBRACK] listOrCall expression)
        |                          -> listOrCall
        )
    ;

listOrCall
    : functionCall
    | listLiteral
    ;

// name(args) has a PARAM_LIST (empty for name()); a bare name has none
functionCall
    : ID
        ( LPAREN (expression (COMMA expression)*)? RPAREN -> ^(FUNC_CALL ID ^(PARAM_LIST[$LPAREN] expression*))
        |                                                 -> ^(FUNC_CALL ID)
        )
    ;

// {e1, e2, ...}
listLiteral
    : LBRACE (expression (COMMA expression)*)? RBRACE -> ^(PARAM_LIST[$LBRACE] expression*)
    ;

/* ---------------- lexer ---------------- */

QO      : '?' ;
COLON   : ':' ;
LPAREN  : '(' ;
RPAREN  : ')' ;
COMMA   : ',' ;
LBRACE  : '{' ;
RBRACE  : '}' ;
LBRACK  : '[' ;
RBRACK  : ']' ;
EQEQ    : '==' ;
EQ      : '=' ;     // no operator; lexed so that "a = b" is reported at the '='
NE      : '!=' | '<>' ;
LE      : '<=' ;
GE      : '>=' ;
LT      : '<' ;
GT      : '>' ;
PLUS    : '+' ;
MINUS   : '-' ;
MUL     : '*' ;
DIV     : '/' ;
MOD     : '%' ;

// keywords are case-insensitive and come before ID
OR      : O R | '||' ;
AND     : A N D | '&&' ;
NOT     : N O T | '!' ;
TRUE    : T R U E ;
FALSE   : F A L S E ;

// $obj.<attr> or $env.<attr>; the attribute may itself contain dots (map key a.b)
FIELD
    : '$' (OBJ | ENV) '.' NAME_START NAME_PART* ('.' NAME_START NAME_PART*)*
    ;

ID
    : NAME_START NAME_PART*
    ;

INT
    : DIGIT+
    ;

FLOAT
    : DIGIT+ '.' DIGIT* EXPONENT?
    | '.' DIGIT+ EXPONENT?
    | DIGIT+ EXPONENT
    ;

STRING
    : '"' (ESC_SEQ | ~('\\' | '"'))* '"'
    | '\'' (ESC_SEQ | ~('\\' | '\''))* '\''
    ;

// #yyyy-MM-dd HH:mm:ss#, the pattern CondEvaluator parses (with the #)
DATE
    : '#' DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ' ' DIGIT DIGIT ':' DIGIT DIGIT ':' DIGIT DIGIT '#'
    ;

COMMENT
    : '//' ~('\n' | '\r')* {$channel = HIDDEN;}
    | '/*' (options {greedy = false;} : .)* '*/' {$channel = HIDDEN;}
    ;

WS
    : (' ' | '\t' | '\r' | '\n')+ {$channel = HIDDEN;}
    ;

fragment OBJ : O B J ;
fragment ENV : E N V ;

fragment NAME_START : 'a'..'z' | 'A'..'Z' | '_' | '\u4e00'..'\u9fa5' ;
fragment NAME_PART  : NAME_START | DIGIT ;

fragment DIGIT : '0'..'9' ;

fragment EXPONENT : ('e' | 'E') ('+' | '-')? DIGIT+ ;

fragment HEX_DIGIT : DIGIT | 'a'..'f' | 'A'..'F' ;

// CondEvaluator decodes only the simple escapes; unicode and octal escapes give a null string
fragment ESC_SEQ
    : '\\' ('b' | 't' | 'n' | 'f' | 'r' | '"' | '\'' | '\\')
    | UNICODE_ESC
    | OCTAL_ESC
    ;

fragment OCTAL_ESC
    : '\\' ('0'..'3') ('0'..'7') ('0'..'7')
    | '\\' ('0'..'7') ('0'..'7')
    | '\\' ('0'..'7')
    ;

fragment UNICODE_ESC
    : '\\' 'u' HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT
    ;

fragment A : 'a' | 'A' ;
fragment B : 'b' | 'B' ;
fragment D : 'd' | 'D' ;
fragment E : 'e' | 'E' ;
fragment F : 'f' | 'F' ;
fragment J : 'j' | 'J' ;
fragment L : 'l' | 'L' ;
fragment N : 'n' | 'N' ;
fragment O : 'o' | 'O' ;
fragment R : 'r' | 'R' ;
fragment S : 's' | 'S' ;
fragment T : 't' | 'T' ;
fragment U : 'u' | 'U' ;
fragment V : 'v' | 'V' ;
