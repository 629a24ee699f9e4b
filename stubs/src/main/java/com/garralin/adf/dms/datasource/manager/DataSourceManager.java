package com.garralin.adf.dms.datasource.manager;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's DataSourceManager: the data sources bound at start from
 * platform.datasources in application.yml, found by key or as the default of a store type and type.
 */
@Component
public class DataSourceManager {

    @Resource
    private Environment environment;

    private List<DataSourceDTO> dataSources = new ArrayList<>();

    @PostConstruct
    public void init() {
        dataSources = Binder.get(environment)
                .bind("platform.datasources", Bindable.listOf(DataSourceDTO.class))
                .orElseGet(ArrayList::new);
    }

    /** The data source with this key; an error when there is none. */
    public DataSourceDTO getDataSourceDetail(String key) {
        for (DataSourceDTO dataSource : dataSources) {
            if (dataSource.getKey() != null && dataSource.getKey().equals(key)) {
                return dataSource;
            }
        }
        throw new RuntimeException("数据源不存在:" + key);
    }

    /** The data source of that store type and type marked isDefault, else the first of them; null when none. */
    public DataSourceDTO getDefaultDataSource(String storeType, String type) {
        DataSourceDTO first = null;
        for (DataSourceDTO dataSource : dataSources) {
            if (!storeType.equalsIgnoreCase(dataSource.getStoreType()) || !type.equalsIgnoreCase(dataSource.getType())) {
                continue;
            }
            if (Boolean.TRUE.equals(dataSource.getIsDefault())) {
                return dataSource;
            }
            if (first == null) {
                first = dataSource;
            }
        }
        return first;
    }
}
