/*
 * Abstract mapped superclass that adds nothing to Root. Entities such as QueryOprConfig extend it
 * to inherit the oid mapping and the attribute map.
 */
package edu.bratato.platform.domain.itemclass.omf;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * 实体类(ItemClass)的基类. 与关系类(Relation)相对; 存储过程按它区分itemclass与relation.
 */
@MappedSuperclass
public abstract class ItemClass extends Root implements Serializable {

    private static final long serialVersionUID = 1L;

}
