package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 持久类或动态类. Persisted by name.
 */
public enum ClassType {
    PersistentClass,
    DynamicClass
}
