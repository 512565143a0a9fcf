/*
 * Enumerates four alignment parameter keys: window, time delta, display and selection matching.
 */
package edu.bratato.platform.domain.dwf3s.valuetype;

public enum AlignParameters {
    WINDOW, DELTA_T, DISPLAY, MATCHSELECTION
}
