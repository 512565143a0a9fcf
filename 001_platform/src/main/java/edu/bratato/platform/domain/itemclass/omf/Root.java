/*
 * Abstract root of the entity hierarchy. All attribute values live in one map keyed by property
 * name. Subclass getters and setters read and write that map, and JPA property access goes through
 * them.
 */
package edu.bratato.platform.domain.itemclass.omf;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 所有对象的根类. 属性值都放在attrMap中, 以属性名为键; 子类的getter上用@Column把键映射到列
 * (属性访问方式, 由getOid上的@Id决定).
 * 没有JPQL查询直接针对Root, 所以它只是映射超类, 每个具体子类各有自己的完整表.
 */
@MappedSuperclass
public abstract class Root implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values of any type can be stored. Typed getters cast on read.
     */
    protected Map<String, Object> attrMap = new HashMap<>();

    @Id
    @Column(name = "plt_oid", columnDefinition = "VARCHAR(32)")
    public String getOid() {
        return (String) attrMap.get("oid");
    }

    public void setOid(String oid) {
        attrMap.put("oid", oid);
    }

    /**
     * 按属性名取值, 如 get("oid").
     */
    @JsonIgnore
    public Object get(String name) {
        return attrMap.get(name);
    }

    /**
     * Accepts any name, including names that no getter maps, and overwrites an existing value.
     */
    public void put(String name, Object val) {
        attrMap.put(name, val);
    }

    /**
     * 返回保存属性值的map本身(不是副本).
     */
    public Map<String, Object> toMap() {
        return attrMap;
    }
}
