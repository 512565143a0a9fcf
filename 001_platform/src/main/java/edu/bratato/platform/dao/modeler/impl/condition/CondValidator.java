/*
 * Checks a condition expression tree with the ANTLR 3 tree-parser runtime, verifying that operand
 * types fit together and that the whole tree can serve as a condition. program() descends through
 * statement() and expressionStatement() into expression(). expression() uses the dfa1 table to
 * pick one of 22 node shapes, walks the children, and combines their int type codes by
 * per-operator rules. functionCall() and param_list() handle call and argument-list nodes, and
 * function return types come from FunctorUtil. Type conflicts end the walk with a RuntimeException
 * carrying the offending token's position, while tree-shape mismatches go through the
 * RecognitionException report-and-recover path instead.
 */
package edu.bratato.platform.dao.modeler.impl.condition;

import java.util.List;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.DFA;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * 基于AST的抽象语法树
 * 分析抽象语法树，检查语义正确性
 * 仍然有漏洞，不能100%保证正确性
 */

public class CondValidator extends TreeParser {
    /**
     * Token display names indexed by token type, so each int constant below equals the index of
     * its name here; for example tokenNames[34] is "LT" and LT = 34. The first four entries are
     * the runtime's reserved invalid, end-of-rule, DOWN and UP markers.
     */
    public static final String[] tokenNames = new String[]{
            "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ARRAY_VAR_DECL", "ARRAY_VAR_DECL_INIT", "ARRAY_LITERAL", "SIMPLE_VAR_ACCESS", "LIST_VAR_ACCESS", "UNARY_MINUS",
            "EXPR_STMT", "FUNC_CALL", "PARAM_LIST", "FIELD", "QO", "COLON", "OR", "AND", "NOT", "ID",
            "LPAREN", "RPAREN", "COMMA", "LBRACE", "RBRACE", "LBRACK", "RBRACK", "TRUE", "FALSE", "INT",
            "FLOAT", "STRING", "DATE", "MINUS", "LT", "GT", "EQEQ", "LE", "GE", "NE",
            "PLUS", "MUL", "DIV", "MOD", "EQ", "OBJ", "ENV", "R", "E", "T",
            "U", "N", "RETURN", "V", "A", "VAR", "F", "L", "S", "O",
            "D", "B", "J", "EXPONENT", "COMMENT", "WS", "ESC_SEQ", "DIGIT", "HEX_DIGIT", "UNICODE_ESC",
            "OCTAL_ESC", "C", "G", "H", "I", "K", "M", "P", "Q", "W",
            "X", "Y", "Z"};
    /**
     * Token type codes of the tree nodes this walker matches. They must stay in step with
     * tokenNames and with the code that built the tree, because match() and the lookahead tests
     * compare these raw ints directly.
     */
    public static final int EXPONENT = 63;
    public static final int LT = 34;
    public static final int LBRACK = 25;
    public static final int ENV = 46;
    public static final int MOD = 43;
    public static final int LBRACE = 23;
    public static final int OCTAL_ESC = 70;
    public static final int FLOAT = 30;
    public static final int NOT = 18;
    public static final int ARRAY_LITERAL = 6;
    public static final int AND = 17;
    public static final int ID = 19;
    public static final int EOF = -1;
    public static final int LPAREN = 20;
    public static final int FUNC_CALL = 11;
    public static final int RPAREN = 21;
    public static final int ESC_SEQ = 66;
    public static final int OBJ = 45;
    public static final int COMMA = 22;
    public static final int QO = 14;
    public static final int SIMPLE_VAR_ACCESS = 7;
    public static final int RETURN = 52;
    public static final int PLUS = 40;
    public static final int VAR = 55;
    public static final int DIGIT = 67;
    public static final int EQ = 44;
    public static final int COMMENT = 64;
    public static final int EQEQ = 36;
    public static final int NE = 39;
    public static final int D = 60;
    public static final int RBRACK = 26;
    public static final int E = 48;
    public static final int F = 56;
    public static final int GE = 38;
    public static final int G = 72;
    public static final int A = 54;
    public static final int B = 61;
    public static final int RBRACE = 24;
    public static final int C = 71;
    public static final int L = 57;
    public static final int M = 76;
    public static final int N = 51;
    public static final int O = 59;
    public static final int H = 73;
    public static final int UNICODE_ESC = 69;
    public static final int I = 74;
    public static final int J = 62;
    public static final int K = 75;
    public static final int U = 50;
    public static final int T = 49;
    public static final int HEX_DIGIT = 68;
    public static final int W = 79;
    public static final int UNARY_MINUS = 9;
    public static final int V = 53;
    public static final int INT = 29;
    public static final int Q = 78;
    public static final int P = 77;
    public static final int S = 58;
    public static final int MINUS = 33;
    public static final int R = 47;
    public static final int MUL = 41;
    public static final int TRUE = 27;
    public static final int EXPR_STMT = 10;
    public static final int Y = 81;
    public static final int X = 80;
    public static final int Z = 82;
    public static final int COLON = 15;
    public static final int LIST_VAR_ACCESS = 8;
    public static final int PARAM_LIST = 12;
    public static final int WS = 65;
    public static final int OR = 16;
    public static final int ARRAY_VAR_DECL = 4;
    public static final int GT = 35;
    public static final int FIELD = 13;
    public static final int DIV = 42;
    public static final int DATE = 32;
    public static final int FALSE = 28;
    public static final int ARRAY_VAR_DECL_INIT = 5;
    public static final int LE = 37;
    public static final int STRING = 31;
    /**
     * Delegates the lookup to FunctorUtil. Both functionCall alternatives pass null for params, so
     * the answer can depend only on the function name.
     */
    public int getFunctionReturnType(String name, List params) {
        return FunctorUtil.getFunctionReturnType(name, params);
    }

    public String getExceptionMessage(CommonTree node) {
        Token t = node.getToken();
        return new String("error at " + t.getLine() + ":" + t.getCharPositionInLine() + " near " + t.getText());
    }

    class Ignored {
    }

    private Ignored ignored = new Ignored();

    /**
     * Starts with a fresh RecognizerSharedState, so the follow stack, the error-recovery flag and
     * the error count all begin empty for this walk.
     */
    public CondValidator(TreeNodeStream input) {
        this(input, new RecognizerSharedState());
    }

    /**
     * Lets a caller supply its own shared state, for example to inspect the syntax error count
     * recorded by reportError once the walk is over.
     */
    public CondValidator(TreeNodeStream input, RecognizerSharedState state) {
        super(input, state);
    }

    @Override
    public String[] getTokenNames() {
        // The ANTLR runtime uses this when it formats error messages, to turn token type numbers
        // into readable names.
        return CondValidator.tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "D:\\mro\\workspace\\mroCondition\\src\\edu\\thss\\platform\\rules\\CondValidator.g";
    }

    /**
     * Type codes returned by expression(). TYPE_UNKNOWN marks a type that can't be settled here
     * (fields, list elements, ?: results, bare calls), and each check lets it through on its own.
     * Pairing it with an unsuitable other operand can still fail, as with a field compared against
     * TRUE. INT and FLOAT literals both report TYPE_NUMBER.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_FLOAT = 4;
    public static final int TYPE_DATE = 5;
    public static final int TYPE_NUMBER_OR_STRING = 6;
    public static final int TYPE_NUMBER = 7;
    public static final int TYPE_LIST = 8;
    private int funcLevel = 0;//函数调用层级
    private int paramLevel = 0;//参数层级
    private boolean inList = false;//标记是否处于列表访问参数中
    private boolean inFunc = false;//标记是否处于函数调用参数中

    /**
     * Entry point. Returns TRUE when the tree is an expression statement whose type is boolean or
     * unknown, and null if a recognition error is caught before a value is assigned. It throws
     * RuntimeException for type conflicts.
     */
    public final Boolean program() throws RecognitionException {
        Boolean value = null;
        Boolean e = null;


        try {
            {
                // Each pushFollow is paired with state._fsp-- after the rule returns, which keeps
                // the follow stack that recover() consults balanced. Dropping either side would
                // misalign recovery for every later rule.
                pushFollow(FOLLOW_statement_in_program58);
                e = statement();

                state._fsp--;
                value = e;

            }

        } catch (RecognitionException re) {
            // Tree-shape errors are logged and skipped here rather than thrown, so value stays
            // null. The RuntimeExceptions raised for type errors are not RecognitionExceptions and
            // pass straight through to the caller.
            reportError(re);
            recover(input, re);
        }
        return value;
    }
    // $ANTLR end "program"


    // $ANTLR start "statement"
    public final Boolean statement() throws RecognitionException {
        // Passes expressionStatement's result through unchanged, with the same null result when a
        // recognition error is caught.
        Boolean value = null;

        Boolean e = null;


        try {
            {
                pushFollow(FOLLOW_expressionStatement_in_statement89);
                e = expressionStatement();

                state._fsp--;

                value = e;
            }

        } catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
        return value;
    }
    // $ANTLR end "statement"


    // $ANTLR start "expressionStatement"
    public final Boolean expressionStatement() throws RecognitionException {
        // Matches an EXPR_STMT node and checks that its single child expression can act as a
        // condition.
        Boolean value = null;

        int e = 0;


        try {
            {
                // Tree nodes arrive flattened, with DOWN and UP markers around each node's
                // children. EXPR_STMT must therefore be followed by DOWN, one expression subtree,
                // then UP; any other layout raises a RecognitionException.
                match(input, EXPR_STMT, FOLLOW_EXPR_STMT_in_expressionStatement123);

                match(input, Token.DOWN, null);
                pushFollow(FOLLOW_expression_in_expressionStatement127);
                e = expression();

                state._fsp--;


                match(input, Token.UP, null);
                // Only boolean or unknown results count as conditions. The tree of 1 + 2 gives
                // TYPE_NUMBER and a "status" string literal gives TYPE_STRING, so both are
                // rejected.
                if (e == TYPE_BOOL || e == TYPE_UNKNOWN) {
                    value = true;
                } else {
                    // This exception escapes every catch block in the class, because those only
                    // handle RecognitionException.
                    throw new RuntimeException("not a valid condition expression");
                }
            }

        } catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
        return value;
    }
    // $ANTLR end "expressionStatement"


    // $ANTLR start "expression"
    public final int expression() throws RecognitionException {
        // Returns the type code of one expression subtree by walking its children first and then
        // applying the operator's rule. The result starts as TYPE_UNKNOWN, which is also what a
        // branch returns if it sets nothing.
        int type = TYPE_UNKNOWN;
        CommonTree o = null;
        CommonTree QO1 = null;
        CommonTree AND2 = null;
        CommonTree OR3 = null;
        CommonTree NOT4 = null;
        CommonTree PLUS5 = null;
        CommonTree MINUS6 = null;
        CommonTree MUL7 = null;
        CommonTree DIV8 = null;
        CommonTree MOD9 = null;
        CommonTree UNARY_MINUS10 = null;
        CommonTree LIST_VAR_ACCESS11 = null;
        CommonTree LIST_VAR_ACCESS12 = null;

        int e1 = 0;
        int e2 = 0;
        int e3 = 0;
        int e = 0;
        int f = 0;


        try {
            int alt1 = 22;
            // dfa1 inspects the upcoming node types to choose among the 22 alternatives. For
            // LIST_VAR_ACCESS it must look past the root, since cases 14 and 15 both start with
            // that node and differ only in whether the first child is a PARAM_LIST or a FUNC_CALL.
            alt1 = dfa1.predict(input);
            switch (alt1) {
                case 1:
                {
                    // Conditional ?: node with three children: the condition, the then-branch and
                    // the else-branch, walked in that order.
                    QO1 = (CommonTree) match(input, QO, FOLLOW_QO_in_expression178);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression182);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression186);
                    e2 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression190);
                    e3 = expression();

                    state._fsp--;


                    // UP must follow the third child; any extra child makes this match fail and
                    // the catch below reports it.
                    match(input, Token.UP, null);
                    // Only the condition's type is checked. The branches are validated only
                    // through their own recursion, and the whole ?: keeps TYPE_UNKNOWN, so x ? 1 :
                    // "a" passes.
                    if (e1 == TYPE_BOOL || e1 == TYPE_UNKNOWN) {
                        // the type of a ?: expression stays unknown
                    } else {
                        throw new RuntimeException(getExceptionMessage(QO1) + " not a valid ?: expression");
                    }
                }
                break;
                case 2:
                {
                    AND2 = (CommonTree) match(input, AND, FOLLOW_AND_in_expression205);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression209);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression213);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // AND yields TYPE_BOOL when each operand is TYPE_BOOL or TYPE_UNKNOWN. The
                    // four branches cover BOOL/BOOL, UNKNOWN/UNKNOWN and both mixed orders, so
                    // TRUE and 5 reaches the else and fails.
                    if (e1 == e2 && e1 == TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e1 == e2 && e1 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else if (e1 == TYPE_BOOL && e2 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else if (e2 == TYPE_BOOL && e1 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else {

                        // The message carries only the token position and text, with no reason
                        // appended, unlike the ?: case.
                        throw new RuntimeException(getExceptionMessage(AND2));
                    }
                }
                break;
                case 3:
                {
                    OR3 = (CommonTree) match(input, OR, FOLLOW_OR_in_expression234);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression238);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression242);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // OR uses the same rule as AND: both operands must be boolean or unknown, and
                    // the result is TYPE_BOOL. A date or string operand fails.
                    if (e1 == e2 && e1 == TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e1 == e2 && e1 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else if (e1 == TYPE_BOOL && e2 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else if (e2 == TYPE_BOOL && e1 == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else {
                        throw new RuntimeException(getExceptionMessage(OR3));
                    }
                }
                break;
                case 4:
                {
                    NOT4 = (CommonTree) match(input, NOT, FOLLOW_NOT_in_expression263);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression267);
                    e = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // NOT accepts a boolean or unknown operand and yields TYPE_BOOL, so NOT on a
                    // field passes while NOT on 3 throws.
                    if (e == TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e == TYPE_UNKNOWN) {
                        type = TYPE_BOOL;
                    } else {
                        throw new RuntimeException(getExceptionMessage(NOT4));
                    }
                }
                break;
                case 5:
                {
                    PLUS5 = (CommonTree) match(input, PLUS, FOLLOW_PLUS_in_expression288);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression292);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression296);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // PLUS covers both numeric addition and string concatenation, deciding first
                    // by the left operand. A NUMBER on the left accepts NUMBER, UNKNOWN or
                    // NUMBER_OR_STRING on the right and gives NUMBER, so 1 + 2 is NUMBER. A BOOL
                    // or DATE on the left always fails at the last else.
                    if (e1 == TYPE_NUMBER) {
                        if (e2 == TYPE_NUMBER || e2 == TYPE_UNKNOWN || e2 == TYPE_NUMBER_OR_STRING) {
                            type = TYPE_NUMBER;
                        } else {
                            throw new RuntimeException(getExceptionMessage(PLUS5));
                        }
                    } else if (e1 == TYPE_STRING) {
                        // A STRING on the left combines with any right operand except BOOL or DATE
                        // and stays STRING; for example "id" + 7 gives TYPE_STRING.
                        if (e2 == TYPE_NUMBER || e2 == TYPE_STRING || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN) {
                            type = TYPE_STRING;
                        } else {
                            throw new RuntimeException(getExceptionMessage(PLUS5));
                        }
                    } else if (e1 == TYPE_NUMBER_OR_STRING) {
                        // An ambiguous left operand takes the right operand's more specific type,
                        // so NUMBER_OR_STRING + STRING gives STRING. With an unknown right side
                        // the result stays NUMBER_OR_STRING.
                        if (e2 == TYPE_NUMBER || e2 == TYPE_STRING || e2 == TYPE_NUMBER_OR_STRING) {
                            type = e2;
                        } else if (e2 == TYPE_UNKNOWN) {
                            type = e1;
                        } else {
                            throw new RuntimeException(getExceptionMessage(PLUS5));
                        }
                    } else if (e1 == TYPE_UNKNOWN) {
                        // With an unknown left side the result is simply the right side's type, so
                        // field + 1 gives NUMBER and field + field stays UNKNOWN.
                        if (e2 == TYPE_NUMBER || e2 == TYPE_STRING || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN) {
                            type = e2;
                        } else {
                            throw new RuntimeException(getExceptionMessage(PLUS5));
                        }
                    } else {
                        throw new RuntimeException(getExceptionMessage(PLUS5));
                    }
                }
                break;
                case 6:
                {
                    MINUS6 = (CommonTree) match(input, MINUS, FOLLOW_MINUS_in_expression317);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression321);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression325);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);

                    // Subtraction needs each side to be NUMBER, NUMBER_OR_STRING or UNKNOWN and
                    // yields NUMBER. A STRING, BOOL or DATE side throws, so two dates can't be
                    // subtracted here.
                    if ((e1 == TYPE_NUMBER || e1 == TYPE_NUMBER_OR_STRING || e1 == TYPE_UNKNOWN) && (e2 == TYPE_NUMBER || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN)) {
                        type = TYPE_NUMBER;
                    } else {
                        throw new RuntimeException(getExceptionMessage(MINUS6));
                    }
                }
                break;
                case 7:
                {
                    // MUL, DIV and MOD below repeat the MINUS operand rule and also yield
                    // TYPE_NUMBER.
                    MUL7 = (CommonTree) match(input, MUL, FOLLOW_MUL_in_expression347);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression349);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression351);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    if ((e1 == TYPE_NUMBER || e1 == TYPE_NUMBER_OR_STRING || e1 == TYPE_UNKNOWN) && (e2 == TYPE_NUMBER || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN)) {
                        type = TYPE_NUMBER;
                    } else {
                        throw new RuntimeException(getExceptionMessage(MUL7));
                    }
                }
                break;
                case 8:
                {
                    DIV8 = (CommonTree) match(input, DIV, FOLLOW_DIV_in_expression374);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression376);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression378);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    if ((e1 == TYPE_NUMBER || e1 == TYPE_NUMBER_OR_STRING || e1 == TYPE_UNKNOWN) && (e2 == TYPE_NUMBER || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN)) {
                        type = TYPE_NUMBER;
                    } else {
                        throw new RuntimeException(getExceptionMessage(DIV8));
                    }
                }
                break;
                case 9:
                {
                    MOD9 = (CommonTree) match(input, MOD, FOLLOW_MOD_in_expression400);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression402);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression404);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    if ((e1 == TYPE_NUMBER || e1 == TYPE_NUMBER_OR_STRING || e1 == TYPE_UNKNOWN) && (e2 == TYPE_NUMBER || e2 == TYPE_NUMBER_OR_STRING || e2 == TYPE_UNKNOWN)) {
                        type = TYPE_NUMBER;
                    } else {
                        throw new RuntimeException(getExceptionMessage(MOD9));
                    }
                }
                break;
                case 10:
                {
                    // The operator node is captured before it is consumed. This alternative
                    // matches a set of token types rather than one fixed type, and the node is
                    // needed later for the error message.
                    o = (CommonTree) input.LT(1);
                    // LT through NE are the consecutive codes 34 to 39 (LT, GT, EQEQ, LE, GE and
                    // NE), so one range test recognises any comparison operator.
                    if ((input.LA(1) >= LT && input.LA(1) <= NE)) {
                        input.consume();
                        // Clearing errorRecovery after a successful consume mirrors what match()
                        // does, so error reporting resumes normally afterwards.
                        state.errorRecovery = false;
                    } else {
                        MismatchedSetException mse = new MismatchedSetException(null, input);
                        throw mse;
                    }
                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression457);
                    e1 = expression();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression461);
                    e2 = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // Comparisons yield TYPE_BOOL in three cases: both sides share a non-boolean
                    // type (DATE with DATE, STRING with STRING), one side is unknown and the other
                    // isn't boolean, or NUMBER meets NUMBER_OR_STRING in either order. So 3 < "a"
                    // fails, and a date compared with 5 fails.
                    if (e1 == e2 && e1 != TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e1 == TYPE_UNKNOWN && e2 != TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e2 == TYPE_UNKNOWN && e1 != TYPE_BOOL) {
                        type = TYPE_BOOL;
                    } else if (e1 == TYPE_NUMBER && e2 == TYPE_NUMBER_OR_STRING) {
                        type = TYPE_BOOL;
                    } else if (e2 == TYPE_NUMBER && e1 == TYPE_NUMBER_OR_STRING) {
                        type = TYPE_BOOL;
                    } else {
                        throw new RuntimeException(getExceptionMessage(o));
                    }
                }
                break;
                case 11:
                {
                    UNARY_MINUS10 = (CommonTree) match(input, UNARY_MINUS, FOLLOW_UNARY_MINUS_in_expression481);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_expression_in_expression485);
                    e = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // Unary minus accepts only a NUMBER or UNKNOWN operand and yields NUMBER, so
                    // -"a" throws.
                    if (e == TYPE_NUMBER) {
                        type = TYPE_NUMBER;
                    } else if (e == TYPE_UNKNOWN) {
                        type = TYPE_NUMBER;
                    } else {
                        throw new RuntimeException(getExceptionMessage(UNARY_MINUS10));
                    }
                }
                break;
                case 12:
                {
                    // The returned function type is not stored in type, so a bare call expression
                    // is TYPE_UNKNOWN here whatever FunctorUtil reports.
                    pushFollow(FOLLOW_functionCall_in_expression507);
                    functionCall();

                    state._fsp--;
                }
                break;
                case 13:
                {
                    // A bare argument list used as an expression also leaves type at TYPE_UNKNOWN,
                    // though its elements are still walked and checked.
                    pushFollow(FOLLOW_param_list_in_expression512);
                    param_list();

                    state._fsp--;
                }
                break;
                case 14:
                {
                    // Element access on an argument-list value: the first child is the list and
                    // the second is the index expression.
                    LIST_VAR_ACCESS11 = (CommonTree) match(input, LIST_VAR_ACCESS, FOLLOW_LIST_VAR_ACCESS_in_expression519);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_param_list_in_expression521);
                    param_list();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression525);
                    e = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // The index must be able to act as a number, so a STRING, BOOL or DATE index
                    // fails. The element's own type is not known, hence TYPE_UNKNOWN.
                    if (e == TYPE_NUMBER || e == TYPE_NUMBER_OR_STRING || e == TYPE_UNKNOWN) {
                        type = TYPE_UNKNOWN;
                    } else {
                        throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS11));
                    }
                }
                break;
                case 15:
                {
                    // Element access on a function result: the call comes first, then the index.
                    LIST_VAR_ACCESS12 = (CommonTree) match(input, LIST_VAR_ACCESS, FOLLOW_LIST_VAR_ACCESS_in_expression538);

                    match(input, Token.DOWN, null);
                    pushFollow(FOLLOW_functionCall_in_expression542);
                    f = functionCall();

                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_expression546);
                    e = expression();

                    state._fsp--;


                    match(input, Token.UP, null);
                    // Besides an index that can act as a number, the call's return type from
                    // FunctorUtil must be exactly TYPE_LIST. A function returning anything else
                    // fails, TYPE_UNKNOWN included.
                    if ((e == TYPE_NUMBER || e == TYPE_NUMBER_OR_STRING || e == TYPE_UNKNOWN) && f == TYPE_LIST) {
                        type = TYPE_UNKNOWN;
                    } else {
                        throw new RuntimeException(getExceptionMessage(LIST_VAR_ACCESS12));
                    }
                }
                break;
                case 16:
                {
                    // A field reference is a SIMPLE_VAR_ACCESS with one FIELD child. Its value
                    // type isn't known at this point, so it is TYPE_UNKNOWN and passes most
                    // operator checks.
                    match(input, SIMPLE_VAR_ACCESS, FOLLOW_SIMPLE_VAR_ACCESS_in_expression561);

                    match(input, Token.DOWN, null);
                    match(input, FIELD, FOLLOW_FIELD_in_expression563);

                    match(input, Token.UP, null);
                    type = TYPE_UNKNOWN;
                }
                break;
                case 17:
                {
                    // Literals map directly to type codes: TRUE and FALSE to BOOL, INT and FLOAT
                    // both to NUMBER, STRING to STRING, and DATE to DATE.
                    match(input, TRUE, FOLLOW_TRUE_in_expression583);
                    type = TYPE_BOOL;
                }
                break;
                case 18:
                {
                    match(input, FALSE, FOLLOW_FALSE_in_expression602);
                    type = TYPE_BOOL;
                }
                break;
                case 19:
                {
                    match(input, INT, FOLLOW_INT_in_expression621);
                    type = TYPE_NUMBER;
                }
                break;
                case 20:
                {
                    match(input, FLOAT, FOLLOW_FLOAT_in_expression640);
                    type = TYPE_NUMBER;
                }
                break;
                case 21:
                {
                    match(input, STRING, FOLLOW_STRING_in_expression659);
                    type = TYPE_STRING;
                }
                break;
                case 22:
                {
                    match(input, DATE, FOLLOW_DATE_in_expression678);
                    type = TYPE_DATE;
                }
                break;

            }
        } catch (RecognitionException re) {
            // After a reported recognition error the method returns whatever type was set so far,
            // usually TYPE_UNKNOWN, so the caller's checks continue with a lenient type.
            reportError(re);
            recover(input, re);
        }
        return type;
    }
    // $ANTLR end "expression"


    // $ANTLR start "functionCall"
    public final int functionCall() throws RecognitionException {
        // Matches a FUNC_CALL node with an ID child and an optional PARAM_LIST child, walks any
        // arguments, and returns the type FunctorUtil gives for the function name.
        int type = TYPE_UNKNOWN;
        CommonTree ID13 = null;
        CommonTree ID14 = null;

        try {
            int alt2 = 2;
            // Hand-coded four-node lookahead: FUNC_CALL, DOWN, ID, then PARAM_LIST picks the form
            // with arguments, while UP picks the form without. Each earlier mismatch throws
            // NoViableAltException with the depth it reached, and the catch below reports it.
            int LA2_0 = input.LA(1);

            if ((LA2_0 == FUNC_CALL)) {
                int LA2_1 = input.LA(2);

                if ((LA2_1 == DOWN)) {
                    int LA2_2 = input.LA(3);

                    if ((LA2_2 == ID)) {
                        int LA2_3 = input.LA(4);

                        if ((LA2_3 == PARAM_LIST)) {
                            alt2 = 1;
                        } else if ((LA2_3 == UP)) {
                            alt2 = 2;
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("", 2, 3, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("", 2, 2, input);

                        throw nvae;
                    }
                } else {
                    NoViableAltException nvae =
                            new NoViableAltException("", 2, 1, input);

                    throw nvae;
                }
            } else {
                NoViableAltException nvae =
                        new NoViableAltException("", 2, 0, input);

                throw nvae;
            }
            switch (alt2) {
                case 1:
                {
                    match(input, FUNC_CALL, FOLLOW_FUNC_CALL_in_functionCall727);

                    match(input, Token.DOWN, null);
                    ID13 = (CommonTree) match(input, ID, FOLLOW_ID_in_functionCall729);
                    // Arguments are checked only within themselves; their types are never compared
                    // with what the function expects.
                    pushFollow(FOLLOW_param_list_in_functionCall731);
                    param_list();

                    state._fsp--;


                    match(input, Token.UP, null);
                    type = getFunctionReturnType(ID13 != null ? ID13.getText() : null, null);
                }
                break;
                case 2:
                {
                    match(input, FUNC_CALL, FOLLOW_FUNC_CALL_in_functionCall754);

                    match(input, Token.DOWN, null);
                    ID14 = (CommonTree) match(input, ID, FOLLOW_ID_in_functionCall756);

                    match(input, Token.UP, null);
                    // Zero-argument form: the same lookup by name, with no PARAM_LIST to walk.
                    type = getFunctionReturnType(ID14 != null ? ID14.getText() : null, null);
                }
                break;

            }
        } catch (RecognitionException re) {
            // On a shape error, type stays TYPE_UNKNOWN, which a LIST_VAR_ACCESS over this call
            // then rejects because it requires TYPE_LIST.
            reportError(re);
            recover(input, re);
        }
        return type;
    }
    // $ANTLR end "functionCall"


    // $ANTLR start "param_list"
    public final int param_list() throws RecognitionException {
        // Walks a PARAM_LIST node, checks each child expression while discarding its type, and
        // reports the list itself as TYPE_LIST.
        int type = TYPE_UNKNOWN;
        try {
            {
                match(input, PARAM_LIST, FOLLOW_PARAM_LIST_in_param_list800);

                // A PARAM_LIST with no arguments has no DOWN/UP pair in the node stream, so DOWN
                // is matched only when present. An empty list still returns TYPE_LIST.
                if (input.LA(1) == Token.DOWN) {
                    match(input, Token.DOWN, null);
                    loop3:
                    while (true) {
                        int alt3 = 2;
                        int LA3_0 = input.LA(1);

                        // The loop continues while the next node can start an expression:
                        // SIMPLE_VAR_ACCESS, LIST_VAR_ACCESS, UNARY_MINUS, FUNC_CALL, PARAM_LIST,
                        // QO, OR, AND, NOT, or any code from TRUE (27) to MOD (43). That last
                        // range spans literals, binary MINUS, comparisons and arithmetic
                        // operators. The UP that closes the list is outside this set and ends the
                        // loop.
                        if ((LA3_0 == SIMPLE_VAR_ACCESS || (LA3_0 >= LIST_VAR_ACCESS && LA3_0 <= UNARY_MINUS) || (LA3_0 >= FUNC_CALL && LA3_0 <= PARAM_LIST) || LA3_0 == QO || (LA3_0 >= OR && LA3_0 <= NOT) || (LA3_0 >= TRUE && LA3_0 <= MOD))) {
                            alt3 = 1;
                        }

                        switch (alt3) {
                            case 1:
                            {
                                pushFollow(FOLLOW_expression_in_param_list802);
                                expression();

                                state._fsp--;

                            }
                            break;

                            default:
                                break loop3;
                        }
                    }


                    match(input, Token.UP, null);
                }

                // All three callers in this class discard this value; only the FUNC_CALL return
                // type is ever tested against TYPE_LIST.
                type = TYPE_LIST;
            }

        } catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
        return type;
    }
    // $ANTLR end "param_list"


    protected DFA1 dfa1 = new DFA1(this);
    /**
     * Packed transition tables for the expression-rule DFA, in ANTLR's run-length string encoding.
     * They must stay in step with the alternative numbering in expression(), so changing those
     * alternatives means rebuilding these tables with them.
     */
    static final String DFA1_eotS =
            "\u0019\uffff";
    static final String DFA1_eofS =
            "\u0019\uffff";
    static final String DFA1_minS =
            "\1\7\r\uffff\1\2\7\uffff\1\13\2\uffff";
    static final String DFA1_maxS =
            "\1+\r\uffff\1\2\7\uffff\1\14\2\uffff";
    static final String DFA1_acceptS =
            "\1\uffff\1\1\1\2\1\3\1\4\1\5\1\6\1\7\1\10\1\11\1\12\1\13\1\14\1\15\1\uffff\1\20\1\21\1\22\1\23\1\24\1\25\1\26\1\uffff\1\17\1\16";
    static final String DFA1_specialS =
            "\u0019\uffff}>";
    static final String[] DFA1_transitionS = {
            "\1\17\1\16\1\13\1\uffff\1\14\1\15\1\uffff\1\1\1\uffff\1\3\1\2\1\4\10\uffff\1\20\1\21\1\22\1\23\1\24\1\25\1\6\6\12\1\5\1\7\1\10\1\11",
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
            "\1\26",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "\1\27\1\30",
            "",
            ""
    };

    /**
     * Unpacked once at class load and shared by every validator instance; prediction only reads
     * them.
     */
    static final short[] DFA1_eot = DFA.unpackEncodedString(DFA1_eotS);
    static final short[] DFA1_eof = DFA.unpackEncodedString(DFA1_eofS);
    static final char[] DFA1_min = DFA.unpackEncodedStringToUnsignedChars(DFA1_minS);
    static final char[] DFA1_max = DFA.unpackEncodedStringToUnsignedChars(DFA1_maxS);
    static final short[] DFA1_accept = DFA.unpackEncodedString(DFA1_acceptS);
    static final short[] DFA1_special = DFA.unpackEncodedString(DFA1_specialS);
    static final short[][] DFA1_transition;

    static {
        // Each state's transition row is unpacked separately because the rows differ in length.
        int numStates = DFA1_transitionS.length;
        DFA1_transition = new short[numStates][];
        for (int i = 0; i < numStates; i++) {
            DFA1_transition[i] = DFA.unpackEncodedString(DFA1_transitionS[i]);
        }
    }

    /**
     * Binds the static tables into ANTLR's table-driven DFA, so dfa1.predict() can choose an
     * expression alternative.
     */
    class DFA1 extends DFA {

        public DFA1(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            // Decision number 1 identifies this choice point in error reports.
            this.decisionNumber = 1;
            this.eot = DFA1_eot;
            this.eof = DFA1_eof;
            this.min = DFA1_min;
            this.max = DFA1_max;
            this.accept = DFA1_accept;
            this.special = DFA1_special;
            this.transition = DFA1_transition;
        }

        /**
         * Grammar text for the expression rule, supplied by the DFA when no alternative matches.
         * It lists the 22 alternatives in the same order as the switch cases.
         */
        public String getDescription() {
            return "65:1: expression returns [int type] : ( ^( QO e1= expression e2= expression e3= expression ) | ^( AND e1= expression e1= expression ) | ^( OR e1= expression e2= expression ) | ^( NOT e= expression ) | ^( PLUS e1= expression e2= expression ) | ^( MINUS e1= expression e2= expression ) | ^( MUL expression expression ) | ^( DIV expression expression ) | ^( MOD expression expression ) | ^(o= ( GT | GE | EQEQ | NE | LT | LE ) e1= expression e2= expression ) | ^( UNARY_MINUS e= expression ) | functionCall | param_list | ^( LIST_VAR_ACCESS param_list e= expression ) | ^( LIST_VAR_ACCESS f= functionCall e= expression ) | ^( SIMPLE_VAR_ACCESS FIELD ) | TRUE | FALSE | INT | FLOAT | STRING | DATE );";
        }
    }

    /**
     * Follow sets handed to match() and pushFollow(). ANTLR's recovery uses them to decide which
     * nodes may follow each element when it resynchronises after an error.
     */
    public static final BitSet FOLLOW_statement_in_program58 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expressionStatement_in_statement89 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_EXPR_STMT_in_expressionStatement123 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expressionStatement127 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_QO_in_expression178 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression182 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression186 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression190 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_AND_in_expression205 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression209 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression213 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_OR_in_expression234 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression238 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression242 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NOT_in_expression263 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression267 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_PLUS_in_expression288 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression292 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression296 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MINUS_in_expression317 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression321 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression325 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MUL_in_expression347 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression349 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression351 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_DIV_in_expression374 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression376 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression378 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_MOD_in_expression400 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression402 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression404 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_set_in_expression441 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression457 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression461 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_UNARY_MINUS_in_expression481 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_expression_in_expression485 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_functionCall_in_expression507 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_param_list_in_expression512 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LIST_VAR_ACCESS_in_expression519 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_param_list_in_expression521 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression525 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_LIST_VAR_ACCESS_in_expression538 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_functionCall_in_expression542 = new BitSet(new long[]{0x00000FFFF8075B80L});
    public static final BitSet FOLLOW_expression_in_expression546 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_SIMPLE_VAR_ACCESS_in_expression561 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_FIELD_in_expression563 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_TRUE_in_expression583 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FALSE_in_expression602 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_INT_in_expression621 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FLOAT_in_expression640 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_STRING_in_expression659 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_DATE_in_expression678 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_FUNC_CALL_in_functionCall727 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_ID_in_functionCall729 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_param_list_in_functionCall731 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_FUNC_CALL_in_functionCall754 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_ID_in_functionCall756 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_PARAM_LIST_in_param_list800 = new BitSet(new long[]{0x0000000000000004L});
    /**
     * Used by the loop in param_list, where each argument may be followed either by another
     * argument or by the end of the list.
     */
    public static final BitSet FOLLOW_expression_in_param_list802 = new BitSet(new long[]{0x00000FFFF8075B88L});
}
