/*
 * Holds string keys grouped by prefix: F_ for field names, TAG_ for two tag labels, N_ for node
 * properties, E_ for edge properties, and a code flag.
 */
package com.garralin.onecode.api.constants;

public class CodingConstants {

    public static final String F_BSM = "bsm";
    public static final String F_DLMC = "dlmc";
    public static final String F_DLBM = "dlbm";
    public static final String F_TBMJ = "tbmj";

    public static final String F_TBBH = "tbbh";
    public static final String TAG_ENTITY = "自然资源实体";
    public static final String TAG_BIZ = "自然资源业务";

    public static final String N_EntityClass = "stfl";
    public static final String N_EntityID = "stma";
    public static final String N_node_id = "node_id";
    public static final String N_node_class = "node_class";
    public static final String N_node_name = "node_name";
    public static final String N_year = "year";
    public static final String N_xzqdm = "xzqdm";
    public static final String N_ywlx = "ywlx";
    /**
     * N_bsm, N_dlbm, N_tbmj and N_tbbh hold the same strings as their F_ counterparts, so both
     * prefixes resolve to the same key.
     */
    public static final String N_bsm = "bsm";
    public static final String N_dlbm = "dlbm";
    public static final String N_tbmj = "tbmj";

    public static final String N_tbbh = "tbbh";

    public static final String N_code_type = "code_type";
    /**
     * Edge keys follow the node keys' id, class and name pattern.
     */
    public static final String E_edge_id = "edge_id";
    public static final String E_edge_class = "edge_class";
    public static final String E_edge_name = "edge_name";
    public static final String E_yygx = "yygx";
    public static final String E_mj = "mj";

    public static final String Code_flag = "dltb";


}
