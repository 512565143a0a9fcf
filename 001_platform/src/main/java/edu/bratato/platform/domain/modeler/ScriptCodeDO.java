/*
 * JPA entity for one named script in PLT_MDL_ScriptCode: the row key oid, the script name held in
 * the field called id, the script text and a note. The field called id is not the JPA identifier;
 * oid is, and the script name lives in PLT_id. The PrePersist callback gives a blank oid a UUID
 * when the entity is first persisted, so oid may be left unset before saving.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.utils.UUIDGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * 脚本代码. PLT_ID 是脚本名（唯一），PLT_OID 是行主键.
 */
@ApiModel(description = "脚本代码模型")
@Entity
@Table(name = "PLT_MDL_ScriptCode")
public class ScriptCodeDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("主键")
    private String oid;

    // 脚本名，例如 类名+事件名 生成的id
    @Column(name = "PLT_id", columnDefinition = "varchar")
    @ApiModelProperty("脚本id（名称）")
    private String id;

    /**
     * The script text is kept in an unbounded text column; this class does not check it.
     */
    @Column(name = "PLT_scriptExp", columnDefinition = "text")
    @ApiModelProperty("脚本内容")
    private String scriptExp;

    @Column(name = "PLT_note", columnDefinition = "varchar")
    @ApiModelProperty("备注")
    private String note;

    public ScriptCodeDO() {
    }

    /**
     * ScriptCodeDaoImpl clears the oid before persist, so a fresh one is generated here.
     */
    @PrePersist
    private void fillOid() {
        // Null and empty both count as missing; a non-empty oid is kept unchanged.
        if (oid == null || oid.isEmpty()) {
            oid = UUIDGenerator.getUUID();
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScriptExp() {
        return scriptExp;
    }

    public void setScriptExp(String scriptExp) {
        this.scriptExp = scriptExp;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
