package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 操作脚本类型. The name is the top-level key in a QueryOprConfig's oprScript JSON, e.g.
 * {"implement": {"server": {...}}}.
 */
public enum OprScriptType {
    implement,
    condition
}
