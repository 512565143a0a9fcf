package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 应用/视图类型. Persisted and compared by name (e.g. obj.formType = 'PC').
 */
public enum AppFormType {
    PC,
    Mobile
}
