package com.garralin.onecode.api.entity;

import com.garralin.onecode.api.dto.EntityClassSpecialDataDTO;

import java.util.List;

/**
 * One node of the entity class tree. Only id, pid, code, name, level and strSpecialDatasets are
 * stored; specialDatasets is parsed from strSpecialDatasets, and children and count are filled in
 * when a tree is built.
 */
public class CodeEntityClass {
    private String id;

    /**
     * Id of the parent class; "" (or null) marks a top-level class.
     */
    private String pid;

    /**
     * Unique across classes: saving a code that another class holds is refused.
     */
    private String code;

    private String name;

    /**
     * 1 for a top-level class, one more for each level below.
     */
    private Integer level;

    /**
     * The special datasets as stored, a JSON array of EntityClassSpecialDataDTO.
     */
    private String strSpecialDatasets;

    /**
     * Filled from strSpecialDatasets when read; this setter leaves the stored string untouched.
     */
    private List<EntityClassSpecialDataDTO> specialDatasets;

    /**
     * Null until a tree is built; child order follows the order the tree was built in.
     */
    private List<CodeEntityClass> children;

    /**
     * Number of kept nodes in this subtree, the node itself included.
     */
    private Integer count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getStrSpecialDatasets() {
        return strSpecialDatasets;
    }

    public void setStrSpecialDatasets(String strSpecialDatasets) {
        this.strSpecialDatasets = strSpecialDatasets;
    }

    public List<EntityClassSpecialDataDTO> getSpecialDatasets() {
        return specialDatasets;
    }

    public void setSpecialDatasets(List<EntityClassSpecialDataDTO> specialDatasets) {
        this.specialDatasets = specialDatasets;
    }

    public List<CodeEntityClass> getChildren() {
        return children;
    }

    public void setChildren(List<CodeEntityClass> children) {
        this.children = children;
    }

    /**
     * Null until a tree is built. For example, a root kept with one child and one grandchild has
     * count 3.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
