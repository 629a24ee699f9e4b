/*
 * MyBatis mapper for CodeRecord: insert, full or selective update, delete and select by primary
 * key, and select all.
 */
package com.garralin.onecode.api.dao;

import com.garralin.onecode.api.entity.CodeRecord;

import java.util.List;

public interface CodeRecordDao {

    int deleteByPrimaryKey(String id);

    int insert(CodeRecord record);

    int insertSelective(CodeRecord record);

    CodeRecord selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CodeRecord record);

    int updateByPrimaryKey(CodeRecord record);

    List<CodeRecord> selectAll();

}
