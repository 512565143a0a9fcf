/*
 * Enumerates seven alignment modes: extremes, average, first, last, important and neighbor.
 */
package edu.bratato.platform.domain.dwf3s.valuetype;

public enum AlignType {
    MAX,
    MIN,
    AVG,
    FIRST,
    LAST,
    IMPORTANT,
    NEIGHBOR,
}
