package com.garralin.adf.dms.datasource.dto.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's ReturnField: a returned column's name and display alias.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReturnField {
    private String name;
    private String alias;
}
