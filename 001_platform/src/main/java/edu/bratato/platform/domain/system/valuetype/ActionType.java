/*
 * Kinds of action recorded in a system log entry, persisted by name.
 */
package edu.bratato.platform.domain.system.valuetype;

public enum ActionType {
    CREATE,
    NEXT_CREATE,
    URL,
    IMPLEMENT,
    EDIT,
    VISIT,
}
