-- one-code business tables

-- 实体分类代码: a tree, pid = '' (or null) for the top level
CREATE TABLE IF NOT EXISTS t_code_entity_class (
    id                  varchar NOT NULL PRIMARY KEY,
    pid                 varchar,
    code                varchar,
    name                varchar,
    level               integer,
    special_datasets    text
);
CREATE INDEX IF NOT EXISTS idx_code_entity_class_pid ON t_code_entity_class (pid);
CREATE INDEX IF NOT EXISTS idx_code_entity_class_code ON t_code_entity_class (code);

COMMENT ON TABLE t_code_entity_class IS '实体分类代码';
COMMENT ON COLUMN t_code_entity_class.pid IS '上级分类id';
COMMENT ON COLUMN t_code_entity_class.code IS '分类代码';
COMMENT ON COLUMN t_code_entity_class.name IS '分类名称';
COMMENT ON COLUMN t_code_entity_class.level IS '层级，一级类为1';
COMMENT ON COLUMN t_code_entity_class.special_datasets IS '专项数据(JSON)';

-- 赋码记录: one row per coded dataset
CREATE TABLE IF NOT EXISTS t_code_record (
    dataset_id          varchar NOT NULL PRIMARY KEY,
    data_year           varchar,
    biz_class_code      varchar,
    previous_dataset_id varchar,
    previous_year       varchar,
    coding_time         timestamp
);

COMMENT ON TABLE t_code_record IS '赋码记录';
COMMENT ON COLUMN t_code_record.dataset_id IS '数据集id';
COMMENT ON COLUMN t_code_record.data_year IS '数据年份';
COMMENT ON COLUMN t_code_record.biz_class_code IS '业务分类代码';
COMMENT ON COLUMN t_code_record.previous_dataset_id IS '前期数据集id';
COMMENT ON COLUMN t_code_record.previous_year IS '前期数据年份';
COMMENT ON COLUMN t_code_record.coding_time IS '赋码时间';

-- 成果目录配置: one row per catalog node
CREATE TABLE IF NOT EXISTS t_results_catalog_config (
    node_id             varchar NOT NULL PRIMARY KEY,
    attachment_path     varchar
);

COMMENT ON TABLE t_results_catalog_config IS '成果目录配置';
COMMENT ON COLUMN t_results_catalog_config.node_id IS '目录节点id';
COMMENT ON COLUMN t_results_catalog_config.attachment_path IS '附件路径';
