/*
 * Declares a persistable ItemClass subtype with no extra properties, stored in table
 * PLT_SYS_SystemClass under table-per-class inheritance.
 */
package edu.bratato.platform.domain.itemclass.script;

import edu.bratato.platform.domain.itemclass.omf.ItemClass;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "PLT_SYS_SystemClass")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class SystemClass extends ItemClass implements Serializable {
}
