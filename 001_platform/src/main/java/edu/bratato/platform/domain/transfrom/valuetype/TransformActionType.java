/*
 * Kinds of data-model change, covering class and attribute events.
 */
package edu.bratato.platform.domain.transfrom.valuetype;

public enum TransformActionType {

    ADD_CLASS,

    DEL_CLASS,

    UPDATE_CLASS,

    BIND_ATTR_TO_CLASS,
    UNTIE_ATTR,
    UPDATE_ATTRIBUTE,
}
