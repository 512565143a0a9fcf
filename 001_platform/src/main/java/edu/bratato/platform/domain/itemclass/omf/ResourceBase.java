/*
 * Registers an ItemClass subtype with no members of its own in table PLT_RSC_ResourceBase;
 * ScriptAction builds on it.
 */
package edu.bratato.platform.domain.itemclass.omf;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "PLT_RSC_ResourceBase")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class ResourceBase extends ItemClass implements Serializable {

}
