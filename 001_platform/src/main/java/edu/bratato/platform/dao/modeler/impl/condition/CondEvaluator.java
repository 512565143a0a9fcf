/*
 * Evaluates an ANTLR tree built from a condition expression and reduces it to a verdict of true,
 * false, or null for no decision. program, statement and expressionStatement descend to
 * expression, which picks one of 27 node shapes, evaluates the children recursively and combines
 * their values. functionCall hands named calls to FunctorUtil, and param_list gathers argument
 * values into a list. Variables are read from the obj map and the Environment, which setObj and
 * setEnv supply before program runs; absent or null values become the shared ignored sentinel,
 * which arithmetic and comparisons pass on and the logical operators drop. exprLevel, listLevel
 * and the param_list scope stack are shared by expression and param_list so that each direct child
 * of a list lands in that list.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import edu.bratato.platform.service.org.bo.Environment;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.DFA;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * A tree parser over nodes typed by the constants below. Besides the ANTLR machinery it keeps
 * per-instance evaluation state: the variable sources, the sentinel, two nesting counters and two
 * scope stacks.
 */
public class CondEvaluator  extends TreeParser {

    /**
     * Indexed by token type, so each name sits at its type's number. For example, index 16 is
     * "OR", matching OR=16, and index 14 is "QO", matching QO=14. Error reporting uses these names
     * to print tokens.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ARRAY_VAR_DECL", "ARRAY_VAR_DECL_INIT", "ARRAY_LITERAL", "SIMPLE_VAR_ACCESS", "LIST_VAR_ACCESS", "UNARY_MINUS", "EXPR_STMT", "FUNC_CALL", "PARAM_LIST", "FIELD", "QO", "COLON", "OR", "AND", "NOT", "ID", "LPAREN", "RPAREN", "COMMA", "LBRACE", "RBRACE", "LBRACK", "RBRACK", "TRUE", "FALSE", "INT", "FLOAT", "STRING", "DATE", "MINUS", "LT", "GT", "EQEQ", "LE", "GE", "NE", "PLUS", "MUL", "DIV", "MOD", "EQ", "OBJ", "ENV", "R", "E", "T", "U", "N", "RETURN", "V", "A", "VAR", "F", "L", "S", "O", "D", "B", "J", "EXPONENT", "COMMENT", "WS", "ESC_SEQ", "DIGIT", "HEX_DIGIT", "UNICODE_ESC", "OCTAL_ESC", "C", "G", "H", "I", "K", "M", "P", "Q", "W", "X", "Y", "Z"
    };
    /**
     * Token type numbers must agree with the tree producer's numbering. The follow sets, the
     * param_list range test and the DFA tables all rely on these exact values.
     */
    public static final int EXPONENT=63;
    public static final int LT=34;
    public static final int LBRACK=25;
    public static final int ENV=46;
    public static final int MOD=43;
    public static final int LBRACE=23;
    public static final int OCTAL_ESC=70;
    public static final int FLOAT=30;
    public static final int NOT=18;
    public static final int ARRAY_LITERAL=6;
    public static final int AND=17;
    public static final int ID=19;
    public static final int EOF=-1;
    public static final int LPAREN=20;
    public static final int FUNC_CALL=11;
    public static final int RPAREN=21;
    public static final int ESC_SEQ=66;
    public static final int OBJ=45;
    public static final int COMMA=22;
    public static final int QO=14;
    public static final int SIMPLE_VAR_ACCESS=7;
    public static final int RETURN=52;
    public static final int PLUS=40;
    public static final int VAR=55;
    public static final int DIGIT=67;
    public static final int EQ=44;
    public static final int COMMENT=64;
    public static final int EQEQ=36;
    public static final int NE=39;
    public static final int D=60;
    public static final int RBRACK=26;
    public static final int E=48;
    public static final int F=56;
    public static final int GE=38;
    public static final int G=72;
    public static final int A=54;
    public static final int B=61;
    public static final int RBRACE=24;
    public static final int C=71;
    public static final int L=57;
    public static final int M=76;
    public static final int N=51;
    public static final int O=59;
    public static final int H=73;
    public static final int UNICODE_ESC=69;
    public static final int I=74;
    public static final int J=62;
    public static final int K=75;
    public static final int U=50;
    public static final int T=49;
    public static final int HEX_DIGIT=68;
    public static final int W=79;
    public static final int UNARY_MINUS=9;
    public static final int V=53;
    public static final int INT=29;
    public static final int Q=78;
    public static final int P=77;
    public static final int S=58;
    public static final int MINUS=33;
    public static final int R=47;
    public static final int MUL=41;
    public static final int TRUE=27;
    public static final int EXPR_STMT=10;
    public static final int Y=81;
    public static final int X=80;
    public static final int Z=82;
    public static final int COLON=15;
    public static final int LIST_VAR_ACCESS=8;
    public static final int PARAM_LIST=12;
    public static final int WS=65;
    public static final int OR=16;
    public static final int ARRAY_VAR_DECL=4;
    public static final int GT=35;
    public static final int FIELD=13;
    public static final int DIV=42;
    public static final int DATE=32;
    public static final int FALSE=28;
    public static final int ARRAY_VAR_DECL_INIT=5;
    public static final int LE=37;
    public static final int STRING=31;


        /**
         * Starts with fresh recognizer state, which holds the follow-set stack and the error
         * flags.
         */
        public CondEvaluator(TreeNodeStream input) {
            this(input, new RecognizerSharedState());
        }
        /**
         * The supplied state carries the follow-set stack that pushFollow and state._fsp-- work
         * on, and the error-recovery flags used by reportError and recover.
         */
        public CondEvaluator(TreeNodeStream input, RecognizerSharedState state) {
            super(input, state);
        }
        

    /**
     * Returned to the ANTLR runtime so that error messages can name tokens by type.
     */
    public String[] getTokenNames() { return CondEvaluator.tokenNames; }
    public String getGrammarFileName() { return "D:\\mro\\workspace\\mroCondition\\src\\edu\\thss\\platform\\rules\\CondEvaluator.g"; }


    /**
     * Parses DATE literals, which must carry a literal '#' on both sides around a date and a
     * 24-hour time. It is only used with a ParsePosition, so text that does not match yields null
     * instead of an exception.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("#yyyy-MM-dd HH:mm:ss#");
  
    /**
     * Marker type whose only role is identity: no member is ever read, and values are tested
     * against the single instance below.
     */
    class Ignored {};
    /**
     * Shared "unknown" value. getVarValue returns it for missing or null attributes; arithmetic
     * and comparisons pass it on; AND, OR and QO treat it as absent; expressionStatement turns it
     * into false. Checks use ==, so only this instance counts as unknown outside the LT case.
     */
    private Ignored ignored = new Ignored();
    /**
     * Depth of active expression calls. It is raised on entry and lowered after the chosen
     * alternative runs, so a param_list can tell its direct children from deeper sub-expressions.
     */
    private int exprLevel = 0;
    /**
     * Number of param_list calls currently open. The collection step at the end of expression does
     * nothing while it is zero.
     */
    private int listLevel = 0;
    
    /**
     * Source for obj.name fields. It starts empty, so every obj lookup yields ignored until setObj
     * supplies a map.
     */
    Map<String, Object> obj = new HashMap<String, Object>();
    /**
     * Source for env.name fields. It must be set before any env field is evaluated, because
     * getVarValue calls toMap and get on it.
     */
    Environment env; 

    /**
     * Stores the reference as given, not a copy, so later changes to the caller's map are seen by
     * later evaluations.
     */
    public void setObj(Map<String, Object> objMap) {
        this.obj = objMap;
    }

    public void setEnv(Environment env){
        this.env = env;
    }
    
    /**
     * Splits a FIELD token's text into an object name and an attribute name, then looks the
     * attribute up in obj or env. For example, a text ?obj.price gives the object name obj and the
     * attribute price. A missing attribute and a null value both yield ignored, so the logic
     * operators can skip it.
     */
    private Object getVarValue(String varText) {
        // The first character is skipped, and the object name runs up to the first dot. A text
        // with no dot makes substring throw, which case 19 of expression wraps with the token
        // position.
        String objectName = varText.substring(1, varText.indexOf('.'));
        String attributeName = varText.substring(varText.indexOf('.') + 1);
        // Object names are matched without regard to case, so OBJ.price and Obj.price read the
        // same map.
        if (objectName.equalsIgnoreCase("obj")) {
            // containsKey is checked first so that a missing key and a key mapped to null both end
            // up as ignored rather than as null.
            if (obj.containsKey(attributeName)) {
                Object result = obj.get(attributeName);
                if (result == null) return ignored;
                else return result;
            } else {
                return ignored;
            }
        } else if (objectName.equalsIgnoreCase("env")) {
        	// Membership is tested on toMap() while the value comes from env.get. A key found by
        	// one but not the other gives ignored or a null result, depending on which side misses
        	// it.
        	if (env.toMap().containsKey(attributeName)) {
                Object result = env.get(attributeName);
                if (result == null) return ignored;
                else return result;
            } else {
                return ignored;
            }
        } else {
            // Any object name other than obj or env is rejected. The caller in expression prefixes
            // this message with the token's line and column.
            throw new RuntimeException("invalid attribute name");
        }
    }

    /**
     * Delegates to FunctorUtil. Any RuntimeException it throws is caught in functionCall and
     * re-thrown with the identifier's position in front.
     */
    private Object call(String functorName, List parameters) {
    	return FunctorUtil.call(functorName, parameters);
    }
    
    private Object call(String functorName) { // may be global variable when no parenthesis shown
    	return FunctorUtil.call(functorName, null);
    }
    
    /**
     * Builds the position prefix used by the error messages, e.g. "error at 3:7 near price".
     * Callers append their own detail directly after it, with no separator.
     */
    private String getExceptionMessage(CommonTree ct) {
        Token t = ct.getToken();
        return new String("error at " + t.getLine() + ":" + t.getCharPositionInLine() + " near " + t.getText());
    }
    
    /**
     * Turns a quoted STRING token into its value by dropping the outer quotes and resolving
     * escapes. For the six-character text quote, x, backslash, n, y, quote, the loop reads x,
     * backslash, n, y and returns x, newline, y. It returns null for a text shorter than two
     * characters, for an unknown escape and on a read failure.
     */
    private String parseStringToken(String text) {
        StringBuilder sb = new StringBuilder("");
        boolean escaped = false;
        StringReader sr = new StringReader(text);
        // A text must hold at least the two quotes; an empty quoted string of length 2 gives "".
        if (text.length() < 2) return null;
        // Advances the reader past the opening quote so that reads inside the loop line up with
        // index i.
        try{sr.read();}catch(IOException e){return null;} // discard the first quote
        // The loop runs once per inner character and never reads the closing quote, whatever
        // character it is.
        for(int i=1;i<text.length()-1;i++) { // also discard the last quote
            int c;
            try{c=sr.read();}catch(IOException e){return null;}
            // The character after a backslash is interpreted here, and the flag is cleared before
            // the switch so that each escape covers exactly one character.
            if (escaped) {
                escaped = false;
                switch (c) {
                case '\"':
                    sb.append('\"');
                    break;
                case '\'':
                    sb.append('\'');
                    break;
                case '\\':
                    sb.append('\\');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                // An escape outside the listed set invalidates the whole string, so a text such as
                // quote, a, backslash, q, quote gives null, and expression then yields null for
                // that literal.
                default:
                    return null;
                }
            } else if (c == '\\') {
                // The backslash itself is not copied. A backslash just before the closing quote
                // leaves the flag set when the loop ends, so it simply disappears from the result.
                escaped = true; // escape used
            } else {
                // StringReader yields UTF-16 code units, so each read maps to exactly one char.
                sb.append((char)c);
            }
        }
        return sb.toString();
    }



    /**
     * Follow sets that match and pushFollow hand to the ANTLR runtime for error reporting and
     * recovery. Each is named for the rule element it follows, and none affects the computed
     * values.
     */
    public static final BitSet FOLLOW_statement_in_program59 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expressionStatement_in_statement90 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_EXPR_STMT_in_expressionStatement132 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expressionStatement134 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_QO_in_expression189 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression193 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression197 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression201 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_AND_in_expression216 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression220 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression224 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_OR_in_expression245 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression249 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression253 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NOT_in_expression274 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression278 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_PLUS_in_expression299 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression303 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression307 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MINUS_in_expression328 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression332 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression336 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MUL_in_expression358 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression362 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression366 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_DIV_in_expression388 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression392 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression396 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MOD_in_expression417 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression421 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression425 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_GT_in_expression459 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression463 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression467 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_GE_in_expression488 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression492 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression496 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_EQEQ_in_expression517 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression521 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression525 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NE_in_expression546 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression550 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression554 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LT_in_expression575 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression579 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression583 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LE_in_expression604 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression608 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression612 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_UNARY_MINUS_in_expression634 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression638 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_functionCall_in_expression662 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_param_list_in_expression673 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_SIMPLE_VAR_ACCESS_in_expression685 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_FIELD_in_expression687 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LIST_VAR_ACCESS_in_expression708 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_param_list_in_expression710 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression714 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LIST_VAR_ACCESS_in_expression726 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_functionCall_in_expression730 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression734 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TRUE_in_expression749 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FALSE_in_expression768 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_INT_in_expression787 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FLOAT_in_expression806 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_STRING_in_expression825 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_DATE_in_expression844 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FUNC_CALL_in_functionCall890 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_ID_in_functionCall892 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_param_list_in_functionCall894 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_FUNC_CALL_in_functionCall909 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_ID_in_functionCall911 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_PARAM_LIST_in_param_list949 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_param_list951 = new BitSet(new long[]{0x00000FFFF8075B88L});

     


// $ANTLR start "program"
    public final Boolean program() throws RecognitionException {
        // Result of the whole evaluation: the statement's verdict, or null when no decision is
        // reached or when a RecognitionException was reported and recovered from before value was
        // set.
        Boolean value = null;

        Boolean s = null;


        try {
            {
            // Every pushFollow before a rule call is matched by state._fsp-- after it, keeping the
            // follow-set stack balanced. If the pair is dropped, error recovery later reads the
            // wrong sets.
            pushFollow(FOLLOW_statement_in_program59);
            s=statement();

            state._fsp--;


            	  value = s;

            }

        }
        catch (RecognitionException e) {
            // Recognition errors are reported and recovered here instead of being thrown, so the
            // caller sees null. RuntimeExceptions raised while evaluating are not caught and reach
            // the caller.
            reportError(e);
            recover(input, e);
        }
        return value;
    }
    // $ANTLR end "program"



// $ANTLR start "statement"
    public final Boolean statement() throws RecognitionException {
        // Passes the expression statement's verdict through unchanged, including null.
        Boolean value = null;

        Boolean expressionStatement2 =null;


        try {
            {
            pushFollow(FOLLOW_expressionStatement_in_statement90);
            expressionStatement2=expressionStatement();

            state._fsp--;


            	  value = expressionStatement2;

            }

        }
        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return value;
    }
    // $ANTLR end "statement"



// $ANTLR start "expressionStatement"
    public final Boolean expressionStatement() throws RecognitionException {
        // Reduces the root expression's value to the three-way verdict that program returns.
        Boolean value = null;

        Object expression3 =null;


        try {
            {
            // Matches an EXPR_STMT node, steps down into its single child expression, and steps
            // back up. DOWN and UP mark entry into and exit from a node's children.
            match(input,EXPR_STMT,FOLLOW_EXPR_STMT_in_expressionStatement132); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_expressionStatement134);
            expression3=expression();

            state._fsp--;


            match(input, Token.UP, null); 
            	  // A Boolean is returned as it is; the ignored sentinel becomes false, so a
            	  // condition over missing data is treated as not satisfied; any other value, such
            	  // as a Double, string, date or list, gives null for no decision.
            	  if (expression3 instanceof Boolean ) {
            	      value = (Boolean)expression3;
            	  } else if (expression3 == ignored) { // condition evaluates to invalid, or not satisfied
            	      value = false;
            	  } else {
            		  value = null; // no decision
            	  }

            }

        }
        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return value;
    }
    // $ANTLR end "expressionStatement"



// $ANTLR start "expression"
    public final Object expression() throws RecognitionException {
        // Evaluates one node. It increments exprLevel, asks dfa1 which of the 27 shapes comes
        // next, runs that alternative, lowers exprLevel again and, when inside a param list, adds
        // the value to the list if this call is a direct child. Every numeric value it produces is
        // a Double.
        Object value = null;

        CommonTree QO4=null;
        CommonTree AND5=null;
        CommonTree OR6=null;
        CommonTree NOT7=null;
        CommonTree PLUS8=null;
        CommonTree MINUS9=null;
        CommonTree MUL10=null;
        CommonTree DIV11=null;
        CommonTree MOD12=null;
        CommonTree GT13=null;
        CommonTree GE14=null;
        CommonTree EQEQ15=null;
        CommonTree NE16=null;
        CommonTree LT17=null;
        CommonTree LE18=null;
        CommonTree UNARY_MINUS19=null;
        CommonTree FIELD21=null;
        CommonTree LIST_VAR_ACCESS23=null;
        CommonTree LIST_VAR_ACCESS24=null;
        CommonTree INT25=null;
        CommonTree FLOAT26=null;
        CommonTree STRING27=null;
        CommonTree DATE28=null;

        Object e1 =null;

        Object e2 =null;

        Object e3 =null;

        Object e =null;

        Object f =null;

        List param_list20 =null;

        List param_list22 =null;


        		  // Raised before prediction and before any child call, so each child sees a depth
        		  // one greater than its parent's. A child that returns normally restores the
        		  // level.
        		  exprLevel++;

        try {
            int alt1=27;
            // The prediction depends only on upcoming node types. The case number follows the
            // order of the alternatives in DFA1's description string.
            alt1 = dfa1.predict(input);

            switch (alt1) {
                case 1 :
                    {
                    // Conditional node with three children. All three are evaluated before
                    // choosing, so an error in the branch not taken is still thrown.
                    QO4=(CommonTree)match(input,QO,FOLLOW_QO_in_expression189); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression193);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression197);
                    e2=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression201);
                    e3=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // An unknown condition selects the else branch. For example, with e1 ignored,
                    // e2 1.0 and e3 2.0 the result is 2.0. A non-Boolean condition is an error.
                    if(e1 == ignored)
                    		{
                    		  value =  e3;
                    		}
                    		 else if (e1 instanceof Boolean)
                    		{
                    		  value = ((Boolean)e1) ? e2 : e3;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(QO4) + " not a valid boolean expression");
                    		}

                    }
                    break;
                case 2 :
                    {
                    // Both operands are always evaluated; there is no short-circuit, so an error
                    // on the right is thrown even when the left is false.
                    AND5=(CommonTree)match(input,AND,FOLLOW_AND_in_expression216); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression220);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression224);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // An unknown operand is dropped and the other decides. For example, ignored
                    // AND true gives true, ignored AND false gives false, and ignored on both
                    // sides gives false. A non-Boolean operand throws with the AND token's
                    // position.
                    if(e1 == ignored && e2 == ignored)
                    		{
                    		  value = false;
                    		}
                    		else if (e1 == ignored && e2 instanceof Boolean)
                    		{
                    		  value = (Boolean)e2;
                    		}
                    		else if (e2 == ignored && e1 instanceof Boolean)
                    		{
                    		  value = (Boolean)e1;
                    		}
                    		else if (e1 instanceof Boolean && e2 instanceof Boolean)
                    		{
                    		  value = (Boolean)e1 && (Boolean)e2;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(AND5));
                    		}

                    }
                    break;
                case 3 :
                    {
                    // Same rules as AND, with both operands always evaluated.
                    OR6=(CommonTree)match(input,OR,FOLLOW_OR_in_expression245); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression249);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression253);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Both unknown gives false rather than ignored, and one unknown side leaves
                    // the other to decide. For example, ignored OR false gives false, and true OR
                    // ignored gives true.
                    if(e1 == ignored && e2 == ignored)
                    		{
                    		  value = false;
                    		}
                    		else if (e1 == ignored && e2 instanceof Boolean)
                    		{
                    		  value = (Boolean)e2;
                    		}
                    		else if (e2 == ignored && e1 instanceof Boolean)
                    		{
                    		  value = (Boolean)e1;
                    		}
                    		else if (e1 instanceof Boolean && e2 instanceof Boolean)
                    		{
                    		  value = (Boolean)e1 || (Boolean)e2;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(OR6));
                    		}

                    }
                    break;
                case 4 :
                    {
                    // Single-child negation.
                    NOT7=(CommonTree)match(input,NOT,FOLLOW_NOT_in_expression274); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression278);
                    e=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // NOT of an unknown value gives false, not true, so "not X" over a missing
                    // attribute is also unsatisfied.
                    if(e == ignored)
                    		{
                    		  value = false;
                    		}
                    		else if (e instanceof Boolean)
                    		{
                    		  value = !(Boolean)((Boolean)e);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(NOT7));
                    		}

                    }
                    break;
                case 5 :
                    {
                    // Addition applies only to numbers; there is no string concatenation.
                    PLUS8=(CommonTree)match(input,PLUS,FOLLOW_PLUS_in_expression299); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression303);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression307);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Unknown on either side makes the sum unknown. Both sides must be Double,
                    // which holds for numeric literals and for converted function results. For
                    // example, 2 + 3 gives 5.0.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e2 instanceof Double && e1 instanceof Double)
                    		{
                    		  value = (Double)e1 + (Double)e2;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(PLUS8));
                    		}

                    }
                    break;
                case 6 :
                    {
                    MINUS9=(CommonTree)match(input,MINUS,FOLLOW_MINUS_in_expression328); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression332);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression336);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Same rules as PLUS. For example, 2 - 5 gives -3.0.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    	  	else if (e2 instanceof Double && e1 instanceof Double)
                    		{
                    		  value = (Double)e1 - (Double)e2;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(MINUS9));
                    		}

                    }
                    break;
                case 7 :
                    {
                    MUL10=(CommonTree)match(input,MUL,FOLLOW_MUL_in_expression358); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression362);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression366);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Same rules as PLUS. For example, 2.5 * 4 gives 10.0.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e2 instanceof Double && e1 instanceof Double)
                    		{
                    		  value = (Double)e1 * (Double)e2;
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(MUL10));
                    		}

                    }
                    break;
                case 8 :
                    {
                    DIV11=(CommonTree)match(input,DIV,FOLLOW_DIV_in_expression388); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression392);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression396);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e2 instanceof Double && e1 instanceof Double)
                    		{
                    		  // An exact zero divisor is rejected with a message that carries no
                    		  // position. Any non-zero divisor, however small, proceeds. For
                    		  // example, 7 / 2 gives 3.5.
                    		  if (((Double)e2).doubleValue() == 0) {
                    		  	throw new RuntimeException("Divide by 0!");
                    		  } else {
                    		    value = (Double)e1 / (Double)e2;
                    		  }
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(DIV11));
                    		}

                    }
                    break;
                case 9 :
                    {
                    MOD12=(CommonTree)match(input,MOD,FOLLOW_MOD_in_expression417); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression421);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression425);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e2 instanceof Double && e1 instanceof Double)
                    		{
                    		  // Uses Java's floating remainder, which takes the sign of the
                    		  // dividend: 7 % 3 gives 1.0 and -7 % 3 gives -1.0. A zero divisor is
                    		  // rejected as in DIV.
                    		  if (((Double)e2).doubleValue() == 0) {
                    		  	throw new RuntimeException("Divide by 0!");
                    		  } else {
                    		    value = (Double)e1 % (Double)e2;
                    		  }
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(MOD12));
                    		}

                    }
                    break;
                case 10 :
                    {
                    GT13=(CommonTree)match(input,GT,FOLLOW_GT_in_expression459); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression463);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression467);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Comparisons accept pairs of strings, Doubles or Dates. A mixed pair, such as
                    // a string and a number, throws with the operator's position.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  // Strings compare without regard to case, so "abc" > "ABB" is true
                    		  // and "abc" > "ABC" is false.
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) > 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = (Double)e1 > (Double)e2;
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  // Dates compare by instant. A DATE literal that failed to parse is
                    		  // null, matches no branch and throws.
                    		  value = ((Date)e1).after((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(GT13));
                    		}

                    }
                    break;
                case 11 :
                    {
                    GE14=(CommonTree)match(input,GE,FOLLOW_GE_in_expression488); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression492);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression496);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) >= 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = (Double)e1 >= (Double)e2;
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  value = !((Date)e1).before((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(GE14));
                    		}

                    }
                    break;
                case 12 :
                    {
                    EQEQ15=(CommonTree)match(input,EQEQ,FOLLOW_EQEQ_in_expression517); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression521);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression525);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Numbers compare with Double.equals, which treats NaN as equal to itself and
                    // 0.0 as different from -0.0, unlike ==.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  // Case is ignored, so "Yes" == "yes" is true.
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) == 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = ((Double)e1).equals((Double)e2);
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  value = ((Date)e1).equals((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(EQEQ15));
                    		}

                    }
                    break;
                case 13 :
                    {
                    NE16=(CommonTree)match(input,NE,FOLLOW_NE_in_expression546); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression550);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression554);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // The exact negation of the EQEQ rules, including case-insensitive strings and
                    // Double.equals semantics.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) != 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = !((Double)e1).equals((Double)e2);
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  value = !((Date)e1).equals((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(NE16));
                    		}

                    }
                    break;
                case 14 :
                    {
                    LT17=(CommonTree)match(input,LT,FOLLOW_LT_in_expression575); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression579);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression583);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // This case tests for any Ignored instance instead of the shared one; since
                    // the class has a single instance here, the outcome is the same as in the
                    // other comparisons.
                    if(e1 instanceof Ignored || e2 instanceof Ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  // Case is ignored, so "apple" < "Banana" is true because "apple"
                    		  // sorts before "banana".
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) < 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = (Double)e1 < (Double)e2;
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  value = ((Date)e1).before((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(LT17));
                    		}

                    }
                    break;
                case 15 :
                    {
                    LE18=(CommonTree)match(input,LE,FOLLOW_LE_in_expression604); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression608);
                    e1=expression();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression612);
                    e2=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Same type rules as LT.
                    if(e1 == ignored || e2 == ignored)
                    		{
                    		  value = ignored;
                    		}
                    		else if (e1 instanceof String && e2 instanceof String)
                    		{
                    		  value = e1.toString().compareToIgnoreCase(e2.toString()) <= 0;
                    		}
                    		else if (e1 instanceof Double && e2 instanceof Double)
                    		{
                    		  value = (Double)e1 <= (Double)e2;
                    		}
                    		else if (e1 instanceof Date && e2 instanceof Date)
                    		{
                    		  // Written as "not after" so that equal dates count as less-or-equal.
                    		  value = !((Date)e1).after((Date) e2);
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(LE18));
                    		}

                    }
                    break;
                case 16 :
                    {
                    UNARY_MINUS19=(CommonTree)match(input,UNARY_MINUS,FOLLOW_UNARY_MINUS_in_expression634); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_expression638);
                    e=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Negation keeps the unknown marker and accepts only Double operands, so -2
                    // gives -2.0.
                    if(e == ignored)
                      			{
                      			  value = ignored;
                    			}
                      			else if(e instanceof Double )
                    			{
                    			  value = -(Double)(Double)e;
                    			}
                    			else
                    			{
                    			  throw new RuntimeException(getExceptionMessage(UNARY_MINUS19));
                    			}

                    }
                    break;
                case 17 :
                    {
                    // A function call or global name used as a value. functionCall already turns
                    // Long, BigDecimal, Integer and Float results into Double, so f normally
                    // arrives as a Double, the sentinel, or a non-numeric object, which passes
                    // through unchanged.
                    pushFollow(FOLLOW_functionCall_in_expression662);
                    f=functionCall();

                    state._fsp--;

                    if(f instanceof Integer) {
                    			  value = ((Integer)f).doubleValue();
                    			}
                    			else if(f instanceof Long) {
                    			  value = ((Integer)f).doubleValue();
                    			}			
                    			else if(f instanceof Float) {
                    			  value = ((Integer)f).doubleValue(); 
                    			}			
                    			else {
                    			  value = f;
                    			}
                    		  	

                    }
                    break;
                case 18 :
                    {
                    // A bare parameter list used as a value evaluates to the list of its element
                    // values, e.g. (1, 2+3) gives [1.0, 5.0].
                    pushFollow(FOLLOW_param_list_in_expression673);
                    param_list20=param_list();

                    state._fsp--;

                    value = param_list20;

                    }
                    break;
                case 19 :
                    {
                    // A SIMPLE_VAR_ACCESS node wraps one FIELD leaf whose text names obj or env
                    // and an attribute.
                    match(input,SIMPLE_VAR_ACCESS,FOLLOW_SIMPLE_VAR_ACCESS_in_expression685); 

                    match(input, Token.DOWN, null); 
                    FIELD21=(CommonTree)match(input,FIELD,FOLLOW_FIELD_in_expression687); 

                    match(input, Token.UP, null); 
                    // Lookup errors, such as an unknown object name or a text without a dot, are
                    // re-thrown with the FIELD token's position in front.
                    try {
                    					    value = getVarValue((FIELD21!=null?FIELD21.getText():null));
                    					}
                    					catch (RuntimeException ex) {
                    					  throw new RuntimeException(getExceptionMessage(FIELD21) + ex.getMessage());
                    					}

                    }
                    break;
                case 20 :
                    {
                    // Indexes into a literal list: the first child builds the list and the second
                    // gives the index.
                    LIST_VAR_ACCESS23=(CommonTree)match(input,LIST_VAR_ACCESS,FOLLOW_LIST_VAR_ACCESS_in_expression708); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_param_list_in_expression710);
                    param_list22=param_list();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression714);
                    e=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // The index must be a Double and is truncated by intValue. For example, (10,
                    // 20, 30) at 1 gives 20.0, at 1.9 also gives 20.0, and at 3 throws "index out
                    // of range".
                    if (e instanceof Double )
                    		{
                    		  if (param_list22.size() <= ((Double)e).intValue()) 
                    		  	throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS23) + " index out of range.");
                    		  //TODO: check list type
                    		  value = param_list22.get(((Double)e).intValue());
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS23) + " not a valid list member access.");
                    		}

                    }
                    break;
                case 21 :
                    {
                    // Indexes into the result of a function call, which must be a List at run
                    // time.
                    LIST_VAR_ACCESS24=(CommonTree)match(input,LIST_VAR_ACCESS,FOLLOW_LIST_VAR_ACCESS_in_expression726); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_functionCall_in_expression730);
                    f=functionCall();

                    state._fsp--;


                    pushFollow(FOLLOW_expression_in_expression734);
                    e=expression();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    // Anything other than a List result with a Double index is rejected, including
                    // a function that returned ignored. The same truncation and upper bound apply
                    // as in case 20.
                    if (f instanceof List && e instanceof Double )
                    		{
                    		  if (((List)f).size() <= ((Double)e).intValue()) 
                    		  	throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS24) + " index out of range.");
                    		  //TODO: check list type
                    		  value = ((List)f).get(((Double)e).intValue());
                    		}
                    		else
                    		{
                    		  throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS24) + " not a valid list member access.");
                    		}

                    }
                    break;
                case 22 :
                    {
                    // Boolean literals are the only source of Boolean values besides comparisons
                    // and logic.
                    match(input,TRUE,FOLLOW_TRUE_in_expression749); 
                    value = true;

                    }
                    break;
                case 23 :
                    {
                    match(input,FALSE,FOLLOW_FALSE_in_expression768); 
                    value = false;

                    }
                    break;
                case 24 :
                    {
                    // Integer literals are stored as Double so that they mix freely with FLOAT
                    // values; 3 becomes 3.0.
                    INT25=(CommonTree)match(input,INT,FOLLOW_INT_in_expression787); 
                    value = Double.parseDouble((INT25!=null?INT25.getText():null));

                    }
                    break;
                case 25 :
                    {
                    FLOAT26=(CommonTree)match(input,FLOAT,FOLLOW_FLOAT_in_expression806); 
                    value = Double.parseDouble((FLOAT26!=null?FLOAT26.getText():null));

                    }
                    break;
                case 26 :
                    {
                    // Yields null for a malformed string literal; null then fails every typed
                    // branch of the operators that use it.
                    STRING27=(CommonTree)match(input,STRING,FOLLOW_STRING_in_expression825); 
                    value = parseStringToken((STRING27!=null?STRING27.getText():null));

                    }
                    break;
                case 27 :
                    {
                    DATE28=(CommonTree)match(input,DATE,FOLLOW_DATE_in_expression844); 
                    // Parses from position 0 with the '#'-delimited pattern; on a mismatch the
                    // result is null instead of an exception.
                    value = sdf.parse((DATE28!=null?DATE28.getText():null), new ParsePosition(0));

                    }
                    break;

            }
            // Restores the depth before the collection check, so the level compared is the one
            // this call had before entry.
            exprLevel--;


            			  // keep parameters in a list when in parameter list
            			  if (listLevel>0) {
            			    // A value joins the innermost open list only when its level equals the
            			    // level recorded when that list opened, which is true only for the
            			    // list's direct children. For (1+2, 3) opened at level L, the PLUS
            			    // node returns to L and adds 3.0, while its operands return to L+1 and
            			    // are skipped; the list becomes [3.0, 3.0].
            			    if(((param_list_scope)param_list_stack.peek()).paramLevel==exprLevel)
            			  	  ((param_list_scope)param_list_stack.peek()).paramList.add(value);
            			  }
            			
        }
        catch (RecognitionException re) {
            // Recognition errors leave value as it was, usually null, and the exprLevel
            // bookkeeping above is skipped.
            reportError(re);
            recover(input, re);
        }
        return value;
    }
    // $ANTLR end "expression"

    protected static class functionCall_scope {
        /**
         * Holds a field that the call branches compare against the shared sentinel before deciding
         * whether to call.
         */
        Ignored ignored;
    } 
    /**
     * One scope per active functionCall, pushed on entry and popped in finally.
     */
    protected Stack functionCall_stack = new Stack();



// $ANTLR start "functionCall"
    public final Object functionCall() throws RecognitionException {
        // The scope is pushed before the lookahead so that the finally block's pop always has a
        // matching entry, even when no alternative fits.
        functionCall_stack.push(new functionCall_scope());
        Object value = null;

        CommonTree ID29=null;
        CommonTree ID31=null;

        List param_list30 =null;

        try {
            int alt2=2;
            // Looks up to four nodes ahead: FUNC_CALL, DOWN, ID, and then PARAM_LIST for a call
            // with arguments or UP for a bare name.
            int LA2_0 = input.LA(1);

            if ( (LA2_0==FUNC_CALL) ) {
                int LA2_1 = input.LA(2);

                if ( (LA2_1==DOWN) ) {
                    int LA2_2 = input.LA(3);

                    if ( (LA2_2==ID) ) {
                        int LA2_3 = input.LA(4);

                        // A PARAM_LIST after the ID selects the call with arguments; an immediate
                        // UP selects the bare-name form.
                        if ( (LA2_3==PARAM_LIST) ) {
                            alt2=1;
                        }
                        else if ( (LA2_3==UP) ) {
                            alt2=2;
                        }
                        else {
                            // Each NoViableAltException is caught by the handler at the end of
                            // this method and reported; functionCall then returns null.
                            NoViableAltException nvae = new NoViableAltException("", 2, 3, input);
                            throw nvae;
                        }
                    }
                    else {
                        NoViableAltException nvae = new NoViableAltException("", 2, 2, input);
                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae = new NoViableAltException("", 2, 1, input);
                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae = new NoViableAltException("", 2, 0, input);
                throw nvae;
            }
            switch (alt2) {
                case 1 :
                    {
                    // Call with arguments: the identifier is followed by a param_list whose values
                    // are passed to FunctorUtil in order.
                    match(input,FUNC_CALL,FOLLOW_FUNC_CALL_in_functionCall890); 

                    match(input, Token.DOWN, null); 
                    ID29=(CommonTree)match(input,ID,FOLLOW_ID_in_functionCall892); 
                    pushFollow(FOLLOW_param_list_in_functionCall894);
                    param_list30=param_list();

                    state._fsp--;


                    match(input, Token.UP, null); 
                    try {
                    				if (((functionCall_scope)functionCall_stack.peek()).ignored == ignored)
                    				   value = ignored;
                    				else
                    					value = call((ID29!=null?ID29.getText():null), param_list30);
                    					
                    				  // really Long?
                    				  if(value instanceof Long) {
                    					  // Numeric results become Double because arithmetic and
                    					  // comparisons in expression accept only Double. For
                    					  // example, an Integer 5 becomes 5.0, and 5.0 > 3 then
                    					  // holds. A BigDecimal goes through doubleValue, so very
                    					  // long decimals are rounded to the nearest double.
                    					  value = ((Long) value).doubleValue();
                    				  }
                    				  else 
                    				  if(value instanceof BigDecimal) {
                    					  value = ((BigDecimal) value).doubleValue();
                    				  }
                    				  // really int?
                    				  else if(value instanceof Integer) {
                    					  value = ((Integer) value).doubleValue();
                    				  }
                    				  // really float?
                    				  else if(value instanceof Float) {
                    					  value = ((Float) value).doubleValue(); 
                    				  }			
                    				}
                    				catch (RuntimeException ex) {
                    				  // Failures from the functor, and cast failures here, are
                    				  // re-thrown with the identifier's line, column and text in
                    				  // front.
                    				  throw new RuntimeException(getExceptionMessage(ID29) + ex.getMessage());
                    				}

                    }
                    break;
                case 2 :
                    {
                    // Bare name without a PARAM_LIST: it is called with null parameters, unlike a
                    // call with empty parentheses, which would bring a PARAM_LIST node and an
                    // empty list.
                    match(input,FUNC_CALL,FOLLOW_FUNC_CALL_in_functionCall909); 

                    match(input, Token.DOWN, null); 
                    ID31=(CommonTree)match(input,ID,FOLLOW_ID_in_functionCall911); 

                    match(input, Token.UP, null); 
                    try {
                    				if (((functionCall_scope)functionCall_stack.peek()).ignored == ignored)
                    				   value = ignored;
                    				else
                    				{
                    				  value = call((ID31!=null?ID31.getText():null), null);
                    				}
                    				  // really Long?
                    				  if(value instanceof Long) {
                    					  // Same numeric normalisation as the call with arguments.
                    					  value = ((Long) value).doubleValue();
                    				  }
                    				  else 
                    				  if(value instanceof BigDecimal) {
                    					  value = ((BigDecimal) value).doubleValue();
                    				  }
                    				  // really int?
                    				  else if(value instanceof Integer) {
                    					  value = ((Integer) value).doubleValue();
                    				  }
                    				  // really float?
                    				  else if(value instanceof Float) {
                    					  value = ((Float) value).doubleValue(); 
                    				  }			
                    				}
                    				catch (RuntimeException ex) {
                    				  // Wrapped with the identifier's position, as in the call
                    				  // with arguments.
                    				  throw new RuntimeException(getExceptionMessage(ID31) + ex.getMessage());
                    				}

                    }
                    break;

            }
        }
        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // Popped in finally so that a thrown RuntimeException cannot leave a stale scope on
            // the stack.
            functionCall_stack.pop();
        }
        return value;
    }
    // $ANTLR end "functionCall"

    protected static class param_list_scope {
        /**
         * Receives the value of each direct child expression, in source order, through the
         * collection step at the end of expression.
         */
        List paramList;
        Ignored ignored;
        /**
         * The exprLevel at the moment the list opened. A child expression adds itself only when it
         * returns to exactly this level.
         */
        int paramLevel;
    } 
    /**
     * Stack of open lists; peek always gives the innermost list, so a nested list collects its own
     * elements and then becomes a single element of the outer list.
     */
    protected Stack param_list_stack = new Stack();



// $ANTLR start "param_list"
    public final List param_list() throws RecognitionException {
        // A fresh scope and ArrayList are made for every list, so nested or repeated lists never
        // share storage.
        param_list_stack.push(new param_list_scope());
        List value = null;


        		  ((param_list_scope)param_list_stack.peek()).paramList = new ArrayList();
        		  // Raising listLevel switches on the collection step in expression, and
        		  // paramLevel is recorded as the caller's current depth.
        		  listLevel++;
        		  ((param_list_scope)param_list_stack.peek()).paramLevel = exprLevel;

        try {
            {
            // A PARAM_LIST with no children has no DOWN/UP pair, so the result is an empty list
            // rather than null.
            match(input,PARAM_LIST,FOLLOW_PARAM_LIST_in_param_list949); 

            if ( input.LA(1)==Token.DOWN ) {
                match(input, Token.DOWN, null); 
                loop3:
                do {
                    int alt3=2;
                    int LA3_0 = input.LA(1);

                    // Keeps looping while the next node type can start an expression: types 7 to
                    // 9, 11 to 12, QO, 16 to 18, or 27 to 43. Any other type, normally UP, ends
                    // the list.
                    if ( ((LA3_0>=SIMPLE_VAR_ACCESS && LA3_0<=UNARY_MINUS)||(LA3_0>=FUNC_CALL && LA3_0<=PARAM_LIST)||LA3_0==QO||(LA3_0>=OR && LA3_0<=NOT)||(LA3_0>=TRUE && LA3_0<=MOD)) ) {
                        alt3=1;
                    }


                    switch (alt3) {
                	case 1 :
                	    {
                	    pushFollow(FOLLOW_expression_in_param_list951);
                	    // The return value is ignored here because the element was already added
                	    // to paramList by the collection step in expression.
                	    expression();

                	    state._fsp--;


                	    }
                	    break;

                	default :
                	    break loop3;
                    }
                } while (true);


                match(input, Token.UP, null); 
            }
            // Hands back the scope's list, which the finally block then detaches from the stack.
            value = ((param_list_scope)param_list_stack.peek()).paramList;
            		  // Lowered only on normal completion; after this, the collection step in
            		  // expression applies to the next outer list, if any.
            		  listLevel--;

            }

        }
        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // Pops the scope pushed on entry, keeping the stack in step with the nesting of calls.
            param_list_stack.pop();
        }
        return value;
    }
    // $ANTLR end "param_list"


    protected DFA1 dfa1 = new DFA1(this);
    /**
     * Prediction tables for the expression rule in ANTLR's packed run-length form. They are
     * unpacked once in the static initializer and read only by DFA1.
     */
    static final String DFA1_eotS =
        "\36\uffff";
    static final String DFA1_eofS =
        "\36\uffff";
    static final String DFA1_minS =
        "\1\7\23\uffff\1\2\6\uffff\1\13\2\uffff";
    static final String DFA1_maxS =
        "\1+\23\uffff\1\2\6\uffff\1\14\2\uffff";
    static final String DFA1_acceptS =
        "\1\uffff\1\1\1\2\1\3\1\4\1\5\1\6\1\7\1\10\1\11\1\12\1\13\1\14\1\15"+
        "\1\16\1\17\1\20\1\21\1\22\1\23\1\uffff\1\26\1\27\1\30\1\31\1\32"+
        "\1\33\1\uffff\1\25\1\24";
    static final String DFA1_specialS =
        "\36\uffff}>";
    static final String[] DFA1_transitionS = {
            "\1\23\1\24\1\20\1\uffff\1\21\1\22\1\uffff\1\1\1\uffff\1\3\1"+
            "\2\1\4\10\uffff\1\25\1\26\1\27\1\30\1\31\1\32\1\6\1\16\1\12"+
            "\1\14\1\17\1\13\1\15\1\5\1\7\1\10\1\11",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "\1\33",
            "",
            "",
            "",
            "",
            "",
            "",
            "\1\34\1\35",
            "",
            ""
    };

    /**
     * Unpacks each packed table into the array form that the DFA base class walks.
     */
    static final short[] DFA1_eot = DFA.unpackEncodedString(DFA1_eotS);
    static final short[] DFA1_eof = DFA.unpackEncodedString(DFA1_eofS);
    static final char[] DFA1_min = DFA.unpackEncodedStringToUnsignedChars(DFA1_minS);
    static final char[] DFA1_max = DFA.unpackEncodedStringToUnsignedChars(DFA1_maxS);
    static final short[] DFA1_accept = DFA.unpackEncodedString(DFA1_acceptS);
    static final short[] DFA1_special = DFA.unpackEncodedString(DFA1_specialS);
    static final short[][] DFA1_transition;

    static {
        // The transition table needs a per-state unpack because each state has its own packed row.
        int numStates = DFA1_transitionS.length;
        DFA1_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA1_transition[i] = DFA.unpackEncodedString(DFA1_transitionS[i]);
        }
    }

    /**
     * Predictor for the expression rule. The DFA base class walks the unpacked tables over the
     * lookahead nodes and returns the alternative number that expression switches on.
     */
    class DFA1 extends DFA {

        public DFA1(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            // Decision number 1 identifies this prediction in NoViableAltException reports.
            this.decisionNumber = 1;
            this.eot = DFA1_eot;
            this.eof = DFA1_eof;
            this.min = DFA1_min;
            this.max = DFA1_max;
            this.accept = DFA1_accept;
            this.special = DFA1_special;
            this.transition = DFA1_transition;
        }
        public String getDescription() {
            // Lists the alternatives in the same order as the case numbers in expression: 1 is QO,
            // 17 the function call, 20 and 21 the two list-access forms, and 27 the DATE literal.
            return "167:1: expression returns [Object value] : ( ^( QO e1= expression e2= expression e3= expression ) | ^( AND e1= expression e2= expression ) | ^( OR e1= expression e2= expression ) | ^( NOT e= expression ) | ^( PLUS e1= expression e2= expression ) | ^( MINUS e1= expression e2= expression ) | ^( MUL e1= expression e2= expression ) | ^( DIV e1= expression e2= expression ) | ^( MOD e1= expression e2= expression ) | ^( GT e1= expression e2= expression ) | ^( GE e1= expression e2= expression ) | ^( EQEQ e1= expression e2= expression ) | ^( NE e1= expression e2= expression ) | ^( LT e1= expression e2= expression ) | ^( LE e1= expression e2= expression ) | ^( UNARY_MINUS e= expression ) | f= functionCall | param_list | ^( SIMPLE_VAR_ACCESS FIELD ) | ^( LIST_VAR_ACCESS param_list e= expression ) | ^( LIST_VAR_ACCESS f= functionCall e= expression ) | TRUE | FALSE | INT | FLOAT | STRING | DATE );";
        }
    }
 

}
