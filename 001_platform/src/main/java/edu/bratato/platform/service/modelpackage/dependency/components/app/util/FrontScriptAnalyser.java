/*
 * Finds the global operations a front-end operation script depends on, using a lexical scan rather
 * than a parser. split divides a script into code, with strings and comments blanked, and the text
 * of its literals. Regexes then collect declared and referenced names from that code.
 * getGlobalFunctions scans the script once and tests each candidate through uses. uses looks for
 * the candidate's name or oid in the literals, and for its name, or a function its own script
 * defines, among the referenced names.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.app.util;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分析操作的脚本(conditionExpre, 如 "clientScript:..."), 找出它用到的全局操作.
 * 一个全局操作被视为用到, 当脚本中:
 * - 有一个字符串字面量等于它的英文名(authority), 或含有它的oid(视图中的 opr_path 等存的是oid);
 * - 或以标识符引用它的英文名(如 authority(...)), 且该名不是脚本自己声明的;
 * - 或引用了它的脚本所定义的函数(全局实现脚本拼接在每个脚本之前, 其中的函数可被直接调用).
 * 注释中的内容不算. 属性访问(obj.name)不算引用.
 */
public class FrontScriptAnalyser {

    /**
     * Only one prefix is removed, and only at the very start, so leading whitespace leaves the
     * prefix inside the code.
     */
    private static final String[] SCRIPT_PREFIXES = {"clientScript:", "serverScript:", "procedure:", "addin:"};

    /** 标识符, 前面不是标识符字符或点号(即不是属性访问) */
    private static final Pattern IDENTIFIER = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*)");

    /** function NAME( 的函数声明 */
    private static final Pattern FUNCTION_DECL = Pattern.compile("\\bfunction\\s*\\*?\\s*([A-Za-z_$][\\w$]*)\\s*\\(");

    /** var/let/const NAME = function... 或箭头函数 */
    private static final Pattern FUNCTION_VAR = Pattern.compile(
            "\\b(?:var|let|const)\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*(?:async\\s+)?(?:function\\b|\\([^()]*\\)\\s*=>|[A-Za-z_$][\\w$]*\\s*=>)");

    /** var/let/const/class 声明的名字(包括 let a, b 中的第一个) */
    private static final Pattern VAR_DECL = Pattern.compile("\\b(?:var|let|const|class)\\s+([A-Za-z_$][\\w$]*)");

    private FrontScriptAnalyser() {
    }

    /**
     * 返回 globalFunctions 中被 script 用到的全局操作, 按 globalFunctions 的顺序, 不重复.
     * script 或 globalFunctions 为空时返回空列表, 从不返回null.
     */
    public static List<QueryOprConfig> getGlobalFunctions(String script, List<QueryOprConfig> globalFunctions) {
        List<QueryOprConfig> res = new ArrayList<>();
        if (script == null || script.trim().isEmpty() || globalFunctions == null || globalFunctions.isEmpty()) {
            return res;
        }
        ScriptParts parts = split(stripPrefix(script));
        Set<String> declared = declaredNames(parts.code);
        Set<String> referenced = referencedNames(parts.code);
        // Names the script declares itself are removed. A local function authority(...) therefore
        // does not count as a use of a global operation called authority.
        referenced.removeAll(declared);

        Set<QueryOprConfig> seen = new HashSet<>();
        for (QueryOprConfig gf : globalFunctions) {
            if (gf == null || seen.contains(gf)) {
                continue;
            }
            // 脚本就是该全局操作自己的脚本时, 不算它依赖自己
            if (script.equals(gf.getConditionExpre())) {
                continue;
            }
            if (uses(parts, referenced, gf)) {
                seen.add(gf);
                res.add(gf);
            }
        }
        return res;
    }

    private static boolean uses(ScriptParts parts, Set<String> referenced, QueryOprConfig gf) {
        String authority = gf.getAuthority();
        if (authority != null && !authority.trim().isEmpty()) {
            authority = authority.trim();
            // Both sides are trimmed, and a literal must equal the name as a whole. For example, '
            // doSave ' matches authority doSave, but 'doSave2' does not.
            if (parts.literals.contains(authority) || referenced.contains(authority)) {
                return true;
            }
        }
        String oid = gf.getOid();
        if (oid != null && !oid.trim().isEmpty()) {
            for (String literal : parts.literals) {
                // Unlike the name test, the oid only needs to appear somewhere inside a literal,
                // so a path string that embeds it counts.
                if (literal.contains(oid)) {
                    return true;
                }
            }
        }
        // The candidate's own script is split and scanned again for every candidate. Only its
        // declared function names count, not its plain variables, and the step is skipped when
        // nothing is referenced.
        if (gf.getConditionExpre() != null && !referenced.isEmpty()) {
            for (String fn : functionNames(split(stripPrefix(gf.getConditionExpre())).code)) {
                if (referenced.contains(fn)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String stripPrefix(String script) {
        for (String prefix : SCRIPT_PREFIXES) {
            if (script.startsWith(prefix)) {
                return script.substring(prefix.length());
            }
        }
        return script;
    }

    /** 脚本中定义的函数名 */
    static Set<String> functionNames(String code) {
        Set<String> res = new LinkedHashSet<>();
        addGroup(FUNCTION_DECL.matcher(code), res);
        addGroup(FUNCTION_VAR.matcher(code), res);
        return res;
    }

    /** 脚本自己声明的名字: 函数, var/let/const/class */
    static Set<String> declaredNames(String code) {
        Set<String> res = functionNames(code);
        addGroup(VAR_DECL.matcher(code), res);
        return res;
    }

    /** 代码中(不含字符串和注释)以标识符出现、不是属性访问的名字 */
    static Set<String> referencedNames(String code) {
        Set<String> res = new HashSet<>();
        addGroup(IDENTIFIER.matcher(code), res);
        return res;
    }

    private static void addGroup(Matcher m, Set<String> res) {
        while (m.find()) {
            res.add(m.group(1));
        }
    }

    /**
     * 把脚本分成代码(字符串与注释替换为空格)和字符串字面量的内容(去掉首尾空白).
     * 模板字符串中 ${...} 的内容仍算代码.
     */
    static ScriptParts split(String script) {
        ScriptParts parts = new ScriptParts();
        StringBuilder code = new StringBuilder(script.length());
        // 每个未结束的 ${ 开始时的大括号深度
        Deque<Integer> templateBraces = new ArrayDeque<>();
        int braces = 0;
        int n = script.length();
        int i = 0;
        while (i < n) {
            char c = script.charAt(i);
            char next = i + 1 < n ? script.charAt(i + 1) : '\0';
            // A line comment runs up to the newline, which stays in the code, while an
            // unterminated block comment swallows the rest of the script. Each comment becomes one
            // space, so the tokens on either side stay apart.
            if (c == '/' && next == '/') {
                int end = script.indexOf('\n', i);
                i = end < 0 ? n : end;
                code.append(' ');
            } else if (c == '/' && next == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
                code.append(' ');
            } else if (c == '\'' || c == '"') {
                i = readLiteral(script, i + 1, c, parts, templateBraces, braces);
                code.append(' ');
            } else if (c == '`' || (c == '}' && !templateBraces.isEmpty() && templateBraces.peek() == braces)) {
                if (c == '}') {
                    templateBraces.pop();
                }
                // The text after the closing } continues the same template, so a template with
                // substitutions adds several literals. For example, `a${x}b` yields "a" and "b",
                // and x stays in the code.
                i = readLiteral(script, i + 1, '`', parts, templateBraces, braces);
                code.append(' ');
            } else {
                if (c == '{') {
                    braces++;
                } else if (c == '}') {
                    braces--;
                }
                code.append(c);
                i++;
            }
        }
        parts.code = code.toString();
        return parts;
    }

    /**
     * 从 from 读一个以 quote 结束的字面量, 内容加入 parts.literals, 返回其后的位置.
     * 模板字符串遇到 ${ 时停下, 记下当前大括号深度, 返回 ${ 之后的位置.
     */
    private static int readLiteral(String script, int from, char quote, ScriptParts parts,
                                   Deque<Integer> templateBraces, int braces) {
        StringBuilder literal = new StringBuilder();
        int n = script.length();
        int i = from;
        while (i < n) {
            char d = script.charAt(i);
            // An escape keeps only the escaped character, so "\n" contributes n, and an escaped
            // quote does not end the literal.
            if (d == '\\' && i + 1 < n) {
                literal.append(script.charAt(i + 1));
                i += 2;
            } else if (d == quote) {
                i++;
                break;
            } else if (quote != '`' && d == '\n') {
                // 未闭合的普通字符串在行尾结束
                break;
            } else if (quote == '`' && d == '$' && i + 1 < n && script.charAt(i + 1) == '{') {
                templateBraces.push(braces);
                i += 2;
                break;
            } else {
                literal.append(d);
                i++;
            }
        }
        // Literals are stored in a set, so repeats collapse into one entry, and trimming means
        // surrounding spaces never affect the match in uses.
        parts.literals.add(literal.toString().trim());
        return i;
    }

    static class ScriptParts {
        String code;
        Set<String> literals = new HashSet<>();
    }
}
