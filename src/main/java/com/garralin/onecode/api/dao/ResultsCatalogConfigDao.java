/*
 * MyBatis mapper for ResultsCatalogConfig: single-row CRUD by primary key, full and selective
 * insert or update, and a select of all rows.
 */
package com.garralin.onecode.api.dao;

import com.garralin.onecode.api.entity.ResultsCatalogConfig;

import java.util.List;

public interface ResultsCatalogConfigDao {

    int deleteByPrimaryKey(String id);

    int insert(ResultsCatalogConfig record);

    int insertSelective(ResultsCatalogConfig record);

    ResultsCatalogConfig selectByPrimaryKey(String id);

    List<ResultsCatalogConfig> selectAll();

    int updateByPrimaryKeySelective(ResultsCatalogConfig record);

    int updateByPrimaryKey(ResultsCatalogConfig record);

}
