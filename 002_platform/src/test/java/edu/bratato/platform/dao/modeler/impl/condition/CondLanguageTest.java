package edu.bratato.platform.dao.modeler.impl.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.junit.jupiter.api.Test;

/**
 * The condition language: the trees that the generated CondNew2Parser builds are walked by the
 * hand-kept CondValidator and CondEvaluator (token numbers shared through tokenVocab).
 */
class CondLanguageTest {

    private static CommonTree parse(String expr) throws RecognitionException {
        return (CommonTree) new CondNew2Parser(new CommonTokenStream(new CondNew2Lexer(new ANTLRStringStream(expr))))
                .program().getTree();
    }

    /** Validates, then evaluates on obj {age=20.0, status="active", tags=[...]}. */
    private static Boolean eval(String expr) throws RecognitionException {
        CommonTree t = parse(expr);
        assertEquals(Boolean.TRUE, new CondValidator(new CommonTreeNodeStream(t)).program(), expr);
        Map<String, Object> obj = new HashMap<>();
        obj.put("age", 20.0);
        obj.put("status", "active");
        obj.put("note", null);
        CondEvaluator evaluator = new CondEvaluator(new CommonTreeNodeStream(t));
        evaluator.setObj(obj);
        return evaluator.program();
    }

    @Test
    void precedenceAndTernary() throws Exception {
        assertEquals("(EXPR_STMT (OR (FUNC_CALL a) (AND (FUNC_CALL b ()) (NOT (GT 1 (UNARY_MINUS 2))))))",
                tree("a or b() and not 1 > -2"));
        assertTrue(eval("1 + 2 * 3 == 7 and (1 + 2) * 3 == 9 and 10 - 4 - 3 == 3 and 7 % 4 == 3 and 7 / 2 == 3.5"));
        assertTrue(eval("-$obj.age < 0 && !(2 > 3) || false"));
        assertTrue(eval("$obj.age >= 18 and $obj.status == \"ACTIVE\""));
        // right associative: true ? false : (true ? true : false)
        assertEquals(false, eval("true ? false : true ? true : false"));
        assertTrue(eval("($obj.age > 30 ? 1 : 2) == 2"));
        // a missing or null variable never satisfies a comparison, nor its negation
        assertEquals(false, eval("$obj.missing == 1"));
        assertEquals(false, eval("not ($obj.note == 'x')"));
        assertTrue(eval("isnull($obj.note) and TRUE AND NOT FALSE"));
    }

    @Test
    void listsDatesAndStrings() throws Exception {
        assertEquals("(EXPR_STMT (EQEQ (LIST_VAR_ACCESS (PARAM_LIST 1 2 3) 1) (SIMPLE_VAR_ACCESS $obj.a)))",
                tree("{1, 2, 3}[1] == $obj.a"));
        assertTrue(eval("{1, 2, 3}[2] == 3 and size({'a', 'b'}) == 2 and inlist('b', {'a', 'b'})"));
        assertThrows(RuntimeException.class, () -> eval("{1, 2}[5] == 1"));
        assertTrue(eval("#2024-01-31 23:59:59# > #2024-01-01 00:00:00# and #2024-01-01 00:00:00# == #2024-01-01 00:00:00#"));
        // like takes * and ? as wildcards; every other character stands for itself
        assertTrue(eval("like('a.b', 'a.b') and not like('axb', 'a.b') and like('f(1)', 'f(*')"));
        assertTrue(eval("strlen(\"a\\nb\") == 3 and 'it\\'s' == \"it's\" and strlen('\\\\') == 1 and strcat('a', \"b\") == 'ab'"));
    }

    @Test
    void syntaxAndTypeErrors() throws Exception {
        for (String bad : new String[] {"$obj.age = 18", "$obj.age >=", "true and", "\"abc", "1 @ 2", "1 2",
                "$foo.a == 1", "#2024-01-01# == 1", ""}) {
            assertThrows(RecognitionException.class, () -> parse(bad), bad);
        }
        // the validator throws its type errors with the position of the operator
        for (String bad : new String[] {"1 + 'a' > 2", "'x' == 1", "true == true", "1 and true"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> eval(bad), bad);
            assertTrue(e.getMessage().startsWith("error at 1:"), e.getMessage());
        }
    }

    /** The tree with the tree parsers' token names for inner nodes (so their numbers are checked too). */
    private static String tree(String expr) throws RecognitionException {
        return names(parse(expr));
    }

    private static String names(CommonTree t) {
        if (t.getChildCount() == 0) {
            return t.getType() == CondEvaluator.PARAM_LIST ? "()" : t.getText();
        }
        StringBuilder sb = new StringBuilder("(").append(CondEvaluator.tokenNames[t.getType()]);
        for (int i = 0; i < t.getChildCount(); i++) {
            sb.append(' ').append(names((CommonTree) t.getChild(i)));
        }
        return sb.append(')').toString();
    }
}
