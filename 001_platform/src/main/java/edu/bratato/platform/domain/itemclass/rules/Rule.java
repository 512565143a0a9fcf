/*
 * Persists rules as an ItemClass subtype. Its one extra property, a note of up to 300 characters,
 * is kept in the inherited attrMap under the key "note".
 */
package edu.bratato.platform.domain.itemclass.rules;

import edu.bratato.platform.domain.itemclass.omf.ItemClass;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "PLT_RUL_Rule")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Rule extends ItemClass implements Serializable {
    @Column(name = "plt_note", columnDefinition = "VARCHAR(300)")
    public String getNote() {
        return (String)attrMap.get("note");
    }

    public void setNote(String note) {
        attrMap.put("note", note);
    }
}
