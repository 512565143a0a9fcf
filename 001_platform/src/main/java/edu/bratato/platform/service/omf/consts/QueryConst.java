/*
 * Regexes that find LIMIT n, OFFSET n and ORDER BY in SQL; mixed-case keywords such as Limit do
 * not match.
 */
package edu.bratato.platform.service.omf.consts;

public class QueryConst {
    public static final String limitReg = "(limit|LIMIT)\\s+[0-9]\\d*";
    public static final String offsetReg = "(offset|OFFSET)\\s+[0-9]\\d*";
    public static final String orderByReg = "(order\\s+by |ORDER\\s+BY )";
}
