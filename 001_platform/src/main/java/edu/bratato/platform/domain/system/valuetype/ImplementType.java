package edu.bratato.platform.domain.system.valuetype;

/**
 * Persisted by name in plt_implementtype, so renaming a constant breaks existing rows.
 */
public enum ImplementType {
    ADDIN, // 插件调用
    SERVER_SCRIPT, // 后端脚本
    CLIENT_SCRIPT, // 前端脚本
    PROCEDURE, // 存储过程
    ADDIN_ALIAS, // 插件别名

}
