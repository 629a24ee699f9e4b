/*
 * MyBatis mapper for CodeEntityClass rows: single and batch deletes and inserts, selective and
 * full updates, and reads by id, code, level, or the highest level.
 */
package com.garralin.onecode.api.dao;

import com.garralin.onecode.api.entity.CodeEntityClass;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CodeEntityClassDao {

    /**
     * Returns the affected row count, per the MyBatis convention for int results.
     */
    int deleteByPrimaryKey(String id);

    int deleteAll();

    int batchDeleteByIds(@Param(value="ids") List<String> ids);

    int insert(CodeEntityClass record);

    int batchInsert(@Param(value="list") List<CodeEntityClass> records);

    int insertSelective(CodeEntityClass record);

    CodeEntityClass selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CodeEntityClass record);

    int updateByPrimaryKey(CodeEntityClass record);

    List<CodeEntityClass> selectAll();

    Integer queryMaxLevel();

    List<CodeEntityClass> selectByLevel(Integer level);

    CodeEntityClass selectByCode(String classCode);

}
