/*
 * Maps relations between users and groups to table PLT_ORG_R_User2Group, adding nothing to
 * Relation beyond its own table and serialVersionUID.
 */
package edu.bratato.platform.domain.itemclass.org;

import edu.bratato.platform.domain.itemclass.omf.Relation;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * User2Group， User与Group之间的关系
 */
@Entity
@Table(name = "PLT_ORG_R_User2Group")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class User2Group extends Relation implements Serializable {

    private static final long serialVersionUID = 1L;

}
