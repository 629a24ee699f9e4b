package com.garralin.adf.dms.datasource.dto.dataset;

import lombok.Data;

/**
 * Stand-in for the platform's DatasetDTO: a table of a data source. id is "dsKey.name" as asked
 * for, name the table name, aliasName its comment (or the name), fullName the SQL name
 * "schema.table".
 */
@Data
public class DatasetDTO {
    private String id;
    private String name;
    private String aliasName;
    private String dsKey;
    private String fullName;
}
