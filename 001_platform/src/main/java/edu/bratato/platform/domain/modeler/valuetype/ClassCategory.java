package edu.bratato.platform.domain.modeler.valuetype;

/**
 * 类的类别. Persisted by name in PLT_MDL_MetaClass.PLT_classCategory and compared by name in
 * native SQL, so constant names are part of the stored data.
 */
public enum ClassCategory {
    Root("根类"),
    ItemClass("实体类"),
    RelationClass("关联类"),
    ModuleClass("模块类"),
    OperationClass("操作类"),
    ExternalItemClass("外部实体类");

    private final String displayName;

    ClassCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
