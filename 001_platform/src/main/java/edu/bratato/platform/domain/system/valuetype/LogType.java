/*
 * Categories of system log entry, persisted by constant name in plt_logtype. Renaming a constant
 * leaves stored rows unmatched, while reordering or appending constants is harmless.
 */
package edu.bratato.platform.domain.system.valuetype;

public enum LogType {
    LOGIN,
    LOGOUT,
    OBJECT_CREATE,
    OBJECT_UPDATE,
    OBJECT_DELETE,
    OPERATION,

    USER_CREATE,
    USER_UPDATE,
    USER_DELETE,

    GROUP_CREATE,
    GROUP_UPDATE,
    GROUP_DELETE,

    VIEW_CREATE,
    VIEW_UPDATE,
    VIEW_DELETE,

    ACCESSRULE_CREATE,
    ACCESSRULE_UPDATE,
    ACCESSRULE_DELETE,

    ATTR_ACCESSRULE_CREATE,
    ATTR_ACCESSRULE_UPDATE,
    ATTR_ACCESSRULE_DELETE,

    OBJ_ACCESSRULE_CREATE,
    OBJ_ACCESSRULE_UPDATE,
    OBJ_ACCESSRULE_DELETE,

    ADDIN

}
