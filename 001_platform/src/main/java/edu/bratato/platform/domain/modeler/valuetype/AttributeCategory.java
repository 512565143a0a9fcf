package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 属性是常量还是变量. Persisted by name in PLT_attributeCategory (varchar(20)).
 */
public enum AttributeCategory {
    Constant,
    Variable
}
