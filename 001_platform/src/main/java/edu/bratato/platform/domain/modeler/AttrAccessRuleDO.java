/*
 * Holds one attribute access rule as a plain field-mapped entity: a unique name, an SQL statement
 * expected to return userId and objId columns, a note and a modification time. Plain getters and
 * setters expose each field with no checks or conversions.
 */
package edu.bratato.platform.domain.modeler;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 属性授权规则模型
 */

@Entity
@Table(name = "PLT_MDL_AttrAccessRule", indexes = {@Index(name = "PLT_MDL_AttrAccessRule_PLT_name_index", columnList = "PLT_name", unique = true)
})
@ApiModel(description = "属性授权规则数据库表模型")
public class AttrAccessRuleDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator is declared for the 32-character id, so callers must set it before the row is
    // persisted.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty(value = "属性授权规则id", example = "AC75A09D18FFCB42BD7CD8E29A47470A")
    private String id;

    // Uniqueness is declared twice, in the column definition and in the unique index on PLT_name.
    // Once the schema carries these constraints, saving a second rule with an existing name is
    // rejected.
    @Column(name = "PLT_name", columnDefinition = "varchar(20) not null unique")
    @ApiModelProperty(value = "规则名称", example = "人号-机号")
    private String name;

    @Column(name = "PLT_content", columnDefinition = "varchar(1000)")
    @ApiModelProperty(value = "规则SQL语句，应返回userId、objId两列", example = "select a.id as userId, b.areaid as objId from Account a left join Oprt_Info b on a.oprt_id = b.id")
    private String content;

    @Column(name = "PLT_note", columnDefinition = "varchar(100)")
    @ApiModelProperty(value = "备注", example = "根据人号、机号授权访问指定属性")
    private String note;

    // Unlike lastModifyTime in ComponentDO, this field has no Java initializer, so it stays null
    // until setLastModifyTime is called.
    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp not null default now()")
    @ApiModelProperty("上次修改时间")
    private Date lastModifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
