/*
 * Maps group-to-group relations to table PLT_ORG_R_Group2Group. All state comes from Relation, and
 * table-per-class inheritance gives this subtype its own complete table.
 */
package edu.bratato.platform.domain.itemclass.org;

import edu.bratato.platform.domain.itemclass.omf.Relation;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Group2Group， Group之间的关系
 */
@Entity
@Table(name = "PLT_ORG_R_Group2Group")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Group2Group extends Relation implements Serializable {

    private static final long serialVersionUID = 1L;

}
