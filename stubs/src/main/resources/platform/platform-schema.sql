-- Stand-in for the platform's own tables: dictionaries, system parameters, colour schemes,
-- front-end schemes and catalog nodes, in schema platform of the onecode database.
-- Run at start by com.garralin.adf.dms.config.PlatformSchemaInitializer; safe to run again.
CREATE SCHEMA IF NOT EXISTS platform;

CREATE TABLE IF NOT EXISTS platform.dict_value (
    id bigint PRIMARY KEY,
    dict_code varchar(100) NOT NULL,
    father_id bigint,
    code varchar(100) NOT NULL,
    name varchar(200)
);

CREATE TABLE IF NOT EXISTS platform.sys_param (
    param_name varchar(100) NOT NULL,
    param_key varchar(100) NOT NULL,
    value text,
    PRIMARY KEY (param_name, param_key)
);

CREATE TABLE IF NOT EXISTS platform.color_item (
    scheme_name varchar(100) NOT NULL,
    code varchar(100) NOT NULL,
    color varchar(50),
    PRIMARY KEY (scheme_name, code)
);

CREATE TABLE IF NOT EXISTS platform.front_scheme (
    id serial PRIMARY KEY,
    type varchar(100) NOT NULL,
    name varchar(200) NOT NULL,
    content text,
    UNIQUE (type, name)
);

CREATE TABLE IF NOT EXISTS platform.app_catalog_node (
    node_id varchar(100) PRIMARY KEY,
    node_name varchar(200),
    res_node_id varchar(100)
);

CREATE TABLE IF NOT EXISTS platform.res_catalog_node (
    node_id varchar(100) PRIMARY KEY,
    dataset_id varchar(300),
    name_field varchar(100),
    area_field varchar(100)
);
