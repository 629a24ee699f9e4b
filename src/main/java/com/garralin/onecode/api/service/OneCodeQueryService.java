/*
 * Answers entity and patch queries by combining a Neo4j graph, whose entity and business nodes are
 * linked by typed relationships, with the geodatabase layer, where features are fetched by object
 * id or by geometry. Dictionaries, color schemes, system parameters and entity-class settings
 * supply the lookups. Each public graph query opens its own driver through getNeo4jDriver, runs
 * Cypher, and turns nodes and relationships into DTOs with convert2EntityRecord, convert2TbDTO and
 * convert2RelationDTO. Those converters read lookup lists loaded once at the start of each call.
 * Patch ids take the form datasetId-objectId, and several methods split them at the last hyphen to
 * reach the feature in the geodatabase.
 */
package com.garralin.onecode.api.service;

import cn.hutool.core.lang.UUID;

import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.entity.CmColorItem;
import com.garralin.adf.dms.config.service.ColorItemService;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.SysParamsService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.onecode.api.constants.CodingConstants;
import com.garralin.onecode.api.constants.RelationKeys;
import com.garralin.onecode.api.dto.BizGroupDTO;
import com.garralin.onecode.api.dto.DltbDTO;
import com.garralin.onecode.api.dto.DltbThroughResultDTO;
import com.garralin.onecode.api.dto.EntityClassSpecialDataDTO;
import com.garralin.onecode.api.dto.EntityConditionFilterDTO;
import com.garralin.onecode.api.dto.EntityDTO;
import com.garralin.onecode.api.dto.EntityFilterDTO;
import com.garralin.onecode.api.dto.EntitySpatialFilterDTO;
import com.garralin.onecode.api.dto.RelateFileDTO;
import com.garralin.onecode.api.dto.TbDTO;
import com.garralin.onecode.api.dto.TbRelationDTO;
import com.garralin.onecode.api.dto.TbTypeEnum;
import com.garralin.onecode.api.entity.CodeEntityClass;
import com.garralin.onecode.api.entity.CodeRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.internal.value.FloatValue;
import org.neo4j.driver.internal.value.IntegerValue;
import org.neo4j.driver.internal.value.StringValue;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Registered as a Spring bean. Collaborators are field-injected, and the only other fields are a
 * color scheme name and a list of field names to hide, so calls share no per-request state.
 */
@Service
public class OneCodeQueryService {
    private final static Logger log = LoggerFactory.getLogger(OneCodeQueryService.class);
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private CodeEntityClassService codeEntityClassService;
    @Resource
    private CodeRecordService codeRecordService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private ColorItemService colorItemService;
    @Resource
    private SysParamsService sysParamsService;
    @Resource
    private RelatedResultsService relatedResultsService;

    //颜色配置方案名
    private final String colorSchemeName = "三调地类色值";
    //要过滤的字段
    private final List<String> invisibleFields = Arrays.asList("fid", "objectid" ,"objectid_1", "shape_length", "shape_len","shape_leng",
            "shape_area","f_frame","f_importtime");

    /**
     * 查询实体
     *
     * @param filter 查询过滤器
     * @return 查询结果
     */
    public PageList<EntityDTO> queryEntitys(EntityFilterDTO filter) {
        // A new driver is built for every call and closed when the try block ends. Any failure,
        // including the precondition errors raised inside, is rethrown as a RuntimeException whose
        // message carries the original cause's message.
        try (Driver driver = getNeo4jDriver()) {
            //查询参数
            Map<String, Object> params = new HashMap<>();
            // Every query starts from nodes whose code_type is '01'. Each optional filter below
            // adds an AND clause and binds its value as a Cypher parameter instead of inlining it.
            String whereClause = String.format("n.%s='01'", CodingConstants.N_code_type);
            //编号
            if (!StringUtil.isEmptyOrWhiteSpace(filter.getEntityID())) {
                whereClause += String.format(" and n.%s=$entityId", CodingConstants.N_EntityID);
                params.put("entityId", filter.getEntityID().trim());
            }
            //实体分类
            if (!StringUtil.isEmptyOrWhiteSpace(filter.getEntityClassIds())) {
                // The comma list is trimmed as a whole and de-duplicated, but its items are not
                // trimmed. For example, "A, B" yields "A" and " B", and the second can only match
                // a class code that has a leading space.
                List<String> classIds = Arrays.stream(filter.getEntityClassIds().trim().split(",")).distinct().collect(Collectors.toList());
                whereClause += String.format(" and n.%s in $classIds", CodingConstants.N_EntityClass);
                params.put("classIds", classIds);
            }
            //行政区划
            if (!StringUtil.isEmptyOrWhiteSpace(filter.getXzqdm())) {
                String shortXzqdm = filter.getXzqdm();
                // Trailing "00" pairs are removed so the code works as a prefix. For example,
                // "320100" becomes "3201" and matches every node whose xzqdm starts with 3201. If
                // nothing is left after stripping, no region clause is added.
                while (shortXzqdm.endsWith("00")) {
                    shortXzqdm = shortXzqdm.substring(0, shortXzqdm.length() - 2);
                }
                if (shortXzqdm.length() > 0) {
                    whereClause += String.format(" and n.%s STARTS WITH $xzqdm", CodingConstants.N_xzqdm);
                    params.put("xzqdm", shortXzqdm);
                }
            }
            // This is the query without relationship filters. The count and page queries below
            // append their own RETURN clauses to it.
            String sql = String.format("Match (n:`%s`) where %s", CodingConstants.TAG_ENTITY, whereClause);
            //涉及业务类型或用覆关系
            if ((!StringUtil.isEmptyOrWhiteSpace(filter.getYygxCodes())) || (!StringUtil.isEmptyOrWhiteSpace(filter.getYwlxCodes()))) {
                // The node at the far end of a relationship must carry either the entity label or
                // the business label. Relationship-code and business-type clauses are then ANDed
                // onto that test.
                String relWhereClause = String.format("(b:`%s` OR b:`%s`)", CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ);
                //用覆关系
                if (!StringUtil.isEmptyOrWhiteSpace(filter.getYygxCodes())) {
                    List<String> yygxCodes = Arrays.stream(filter.getYygxCodes().trim().split(",")).distinct().collect(Collectors.toList());
                    relWhereClause += String.format(" AND r.%s IN $yygxCodes", CodingConstants.E_yygx);
                    params.put("yygxCodes", yygxCodes);
                }
                //业务类型
                if (!StringUtil.isEmptyOrWhiteSpace(filter.getYwlxCodes())) {
                    List<String> ywlxCodes = Arrays.stream(filter.getYwlxCodes().trim().split(",")).distinct().collect(Collectors.toList());
                    relWhereClause += String.format(" AND b.%s IN $ywlxCodes", CodingConstants.N_ywlx);
                    params.put("ywlxCodes", ywlxCodes);
                }
                // When a yygx or ywlx filter is given, the query first finds entity nodes m that
                // have a matching relationship r to a neighbour b, and collects their distinct
                // EntityID values. It then matches every entity node n that has one of those ids
                // and passes the base filters. As a result, n may be a sibling of m that shares
                // its EntityID rather than m itself.
                sql = String.format("MATCH (m:`%s`)-[r]-(b) where %s WITH DISTINCT m.%s AS mstma MATCH (n:`%s`) WHERE mstma = n.%s AND %s",
                        CodingConstants.TAG_ENTITY, relWhereClause, CodingConstants.N_EntityID, CodingConstants.TAG_ENTITY,
                        CodingConstants.N_EntityID, whereClause);
            }
            // If the count query yields no row, this empty page with total 0 is returned.
            PageList<EntityDTO> pageResult = new PageList<>();
            List<EntityDTO> entityList = new ArrayList<>();
            pageResult.setTotal(0L);
            pageResult.setList(entityList);
            try (Session session = driver.session()) {
                //查询总数
                String countSql = sql + " return count(n)";
                Result countResult = session.run(countSql, params);
                if (!countResult.hasNext()) {
                    return pageResult;
                }
                Record record = countResult.next();
                pageResult.setTotal(record.values().get(0).asLong());

                // Entity classes are loaded once here and reused for every node converted on this
                // page.
                List<CodeEntityClass> allEntityClass = codeEntityClassService.list();

                //分页查询
                String entitySql = sql + String.format(" return n SKIP %d LIMIT %d", filter.getRows() * filter.getPage(), filter.getRows());
                Result result = session.run(entitySql, params);

                while (result.hasNext()) {
                    Record record1 = result.next();
                    Node node = record1.get("n").asNode();
                    entityList.add(convert2EntityRecord(node, allEntityClass));
                }
                return pageResult;
            }
        } catch (Exception e) {
            throw new RuntimeException("实体查询失败！" + e.getMessage(), e);
        }
    }

    /**
     * 空间查询实体
     *
     * @param filter 查询过滤器
     * @return 查询结果
     */
    public PageList<EntityDTO> queryEntitys(EntitySpatialFilterDTO filter) {
        // These assertions run before the driver is opened and sit outside the try block. A blank
        // dataset list or geometry therefore raises the assertion's own exception without the
        // query-failure wrapping.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(filter.getDatasetIds()), "数据集为空");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(filter.getGeometry()), "查询范围为空");

        try (Driver driver = getNeo4jDriver()) {
            //空间查询图斑
            List<String> datasetIds = Arrays.asList(filter.getDatasetIds().trim().split(","));
            // This call returns ids of the form datasetId-objectId for every feature inside the
            // query geometry. An empty result stops the query with an error.
            List<String> dltbIds = queryDLTBIds(datasetIds, filter);
            if (dltbIds.size() == 0) {
                throw new RuntimeException("未查询到地类图斑数据");
            }
            List<CodeEntityClass> allEntityClass = codeEntityClassService.list();

            // The patch ids are inlined as quoted literals inside the IN list. Nodes without an
            // EntityID are excluded, because the map below is keyed by that value.
            String sql = String.format("Match (n:`%s`) where n.%s in [%s] and n.%s IS NOT NULL RETURN n", CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id, String.join(",", ListUtil.convertAll(dltbIds, c -> "'" + c + "'")), CodingConstants.N_EntityID);
            // The map holds one node per EntityID and keeps the order in which entities were first
            // seen.
            Map<String, Node> nodeMap = new LinkedHashMap<>();
            try (Session session = driver.session()) {
                Result result = session.run(sql);

                while (result.hasNext()) {
                    Record record = result.next();
                    Node node = record.get("n").asNode();
                    String entityID = node.get(CodingConstants.N_EntityID).asString();
                    // For a repeated EntityID, a later node replaces the stored one only when its
                    // code_type is '01'. A non-'01' duplicate never replaces, and among several
                    // '01' nodes the last one read wins.
                    if (nodeMap.containsKey(entityID)) {
                        //保留编码类型为01的
                        String code_type = node.get(CodingConstants.N_code_type).asString();
                        if ("01".equals(code_type)) {
                            nodeMap.put(entityID, node);
                        }
                    } else {
                        nodeMap.put(entityID, node);
                    }
                }

                List<EntityDTO> entityList = new ArrayList<>();
                nodeMap.values().forEach(node -> entityList.add(convert2EntityRecord(node, allEntityClass)));
                // All matched entities are converted, and the full list goes to the PageList
                // constructor together with the requested page and row count.
                return new PageList<>(entityList, filter.getPage(), filter.getRows());
            }

        } catch (Exception e) {
            throw new RuntimeException("实体查询失败！" + e.getMessage(), e);
        }
    }

    /**
     * 查询地类图斑历史数据
     *
     * @param dltbID 图斑ID
     * @return 查询结果
     */
    public DltbThroughResultDTO queryDLTBThrough(String dltbID) {
        // Builds a lineage graph around one patch in four stages, all sharing the maps declared
        // below. First come the patches of the same entity along CLASS_GTDC links. Next come
        // one-hop changes before the earliest and after the latest of those patches. Then business
        // patches tied to them are merged into group nodes. Finally, when the entity has more than
        // one patch, CLASS_GTDC neighbours that belong to other entities are added.
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            // The same parameter map is used for the lookup of the starting node and for the
            // traversal from it.
            Map<String, Object> nodeIdParams = Collections.singletonMap("nodeId", dltbID);
            Result result = session.run(String.format("MATCH (n:`%s` {%s: $nodeId}) return n", CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id), nodeIdParams);
            // A missing starting node is logged by id and reported as an error, which the catch
            // block below rewraps.
            if (!result.hasNext()) {
                log.error(dltbID);
                throw new RuntimeException("数据不存在");
            }

            //字典数据
            List<DmDictValueDTO> allBizCodeDictValues = dictionaryService.getDictionaryValueList("ZRZY_YWFL");
            if (allBizCodeDictValues == null) {
                allBizCodeDictValues = new ArrayList<>();
            }
            //自然资源用覆关系字典
            DmDictValueDTO relationDictValue = dictionaryService.getDictionaryTree("ZRZY_YYGX");
            //实体分类
            List<CodeEntityClass> allEntityClass = codeEntityClassService.list();
            //地类颜色编码
            List<CmColorItem> colorItems = colorItemService.queryBySchemeName(colorSchemeName);
            // Maps each land-class code to its color in the named scheme. convert2TbDTO uses it to
            // color patches by their dlbm.
            Map<String, String> dlbmColorMap = new HashMap<>();
            for (CmColorItem cmColorItem : colorItems) {
                dlbmColorMap.put(cmColorItem.getCode(), cmColorItem.getColor());
            }

            // Nodes are keyed by Neo4j's internal node id as a string, which lets each graph node
            // be converted only once and keeps insertion order. Business group nodes are added to
            // the same map later under random UUID keys.
            Map<String, TbDTO> nodes = new LinkedHashMap<>();
            List<TbRelationDTO> edges = new ArrayList<>();
            //当前实体的地类图斑
            List<TbDTO> entityDltbS = new ArrayList<>();
            //历史年份
            List<String> throughYears = new ArrayList<>();

            // Only the first row is used if several nodes share the node_id.
            Node node = result.next().get("n").asNode();
            //实体ID
            String entityID = node.get(CodingConstants.N_EntityID).asString();

            DltbThroughResultDTO throughResultDTO = new DltbThroughResultDTO();
            throughResultDTO.setTbID(dltbID);
            throughResultDTO.setName(node.get(CodingConstants.N_node_name).asString());
            throughResultDTO.setEntityId(entityID);
            // The year goes through valueOf, so a numeric year such as 2020 is stored as the
            // string "2020".
            throughResultDTO.setYear(valueOf(node.get(CodingConstants.N_year)));
            throughResultDTO.setEdges(edges);

            //查询同一实体下通过国土调查关系关联的地类图斑
            String entitySql = String.format(
                    "MATCH (n:`%s` {node_id: $nodeId})\n" +
                            "WITH n, n.stma AS stma\n" +
                            "CALL {WITH n, stma\n" +
                            "MATCH path = (n)-[:%s*1..20]-(m:`%s`)\n" +
                            "WHERE m.stma = stma AND all(node IN nodes(path) WHERE node.stma = stma)\n" +
                            "UNWIND relationships(path) AS rel RETURN DISTINCT rel}\n" +
                            "RETURN startNode(rel) AS StartNode, rel AS Relationship, endNode(rel) AS EndNode",
                    CodingConstants.TAG_ENTITY, RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY);

            // The traversal follows CLASS_GTDC links in either direction for up to 20 hops, and
            // keeps only paths in which every node has the starting node's stma value. It returns
            // each distinct relationship with its start and end node. The query refers to node_id
            // and stma by literal property names rather than through the constants.
            result = session.run(entitySql, nodeIdParams);
            // With no such relationship, the starting node is the entity's only patch. This also
            // keeps entityDltbS non-empty for the sort below.
            if (!result.hasNext()) {
                //无关联图斑时，仅返回当前图斑
                TbDTO tbDTO = convert2TbDTO(node, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                entityDltbS.add(tbDTO);
                throughYears.add(tbDTO.getYear());
                nodes.put(String.valueOf(node.id()), tbDTO);
            }
            while (result.hasNext()) {
                Record record = result.next();
                Node startNode = record.get("StartNode").asNode();
                Node endNode = record.get("EndNode").asNode();
                Relationship relationship = record.get("Relationship").asRelationship();

                // Each endpoint is converted once and recorded as one of the entity's patches with
                // its year. The starting node is caught here too, because it lies on every
                // returned path.
                if (!nodes.containsKey(String.valueOf(startNode.id()))) {
                    TbDTO tbDTO = convert2TbDTO(startNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    entityDltbS.add(tbDTO);
                    throughYears.add(tbDTO.getYear());
                    nodes.put(String.valueOf(startNode.id()), tbDTO);
                }
                if (!nodes.containsKey(String.valueOf(endNode.id()))) {
                    TbDTO tbDTO = convert2TbDTO(endNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    entityDltbS.add(tbDTO);
                    throughYears.add(tbDTO.getYear());
                    nodes.put(String.valueOf(endNode.id()), tbDTO);
                }

                // Edges refer to patches by their node_id property, which matches the tbID given
                // to each TbDTO, not by Neo4j's internal id.
                TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                relationDto.setFrom(startNode.get(CodingConstants.N_node_id).asString());
                relationDto.setTo(endNode.get(CodingConstants.N_node_id).asString());
                edges.add(relationDto);
            }

            //查询下游有变化的地类图斑关联，当前实体可能存在多个地类图斑，包括多个时间
            List<String> diffCodeNodeIds = new ArrayList<>();
            // Years are compared as strings, which orders four-digit years chronologically. The
            // first element is the earliest patch and the last element is the latest.
            entityDltbS.sort((t1, t2) -> t1.getYear().compareTo(t2.getYear()));
            TbDTO firstTB = entityDltbS.get(0);
            TbDTO lastTB = entityDltbS.get(entityDltbS.size() - 1);
            //查询当前图斑和更新图斑的变化：地类图斑属性发生变化
            String diffCodeSql = String.format("MATCH path = (n:`%s` {%s: '%s'})-[:`%s`]->(m:`%s`) return path",
                    CodingConstants.TAG_ENTITY, CodingConstants.N_node_id, lastTB.getTbID(),
                    RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY);

            // The first part finds one-hop CLASS_GTDC paths leaving the latest patch. UNION adds
            // one-hop paths entering the earliest patch, so the graph extends one step past the
            // entity's own chain in each direction.
            diffCodeSql += " union ";

            //查询上游有变化的地类图斑关联
            diffCodeSql += String.format("MATCH path = (m:`%s`)-[:`%s`]->(n:`%s`{%s: '%s'}) return path",
                    CodingConstants.TAG_ENTITY, RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id, firstTB.getTbID());

            // Nodes from these paths that are not yet in the map are recorded in diffCodeNodeIds.
            // The business-patch query uses that list, but these nodes are not added to
            // entityDltbS.
            Result diffCodeResult = session.run(diffCodeSql);
            while (diffCodeResult.hasNext()) {
                Record record = diffCodeResult.next();
                org.neo4j.driver.types.Path path = record.get(0).asPath();
                for (Node node1 : path.nodes()) {
                    if (!nodes.containsKey(String.valueOf(node1.id()))) {
                        TbDTO tbDTO = convert2TbDTO(node1, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                        throughYears.add(tbDTO.getYear());
                        diffCodeNodeIds.add(tbDTO.getTbID());
                        nodes.put(String.valueOf(node1.id()), tbDTO);
                    }
                }
                for (Relationship relationship : path.relationships()) {
                    TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                    // The endpoints of each relationship are resolved through the node map by
                    // internal id. This works because every node of the path was added to the map
                    // in the loop just above.
                    relationDto.setFrom(nodes.get(String.valueOf(relationship.startNodeId())).getTbID());
                    relationDto.setTo(nodes.get(String.valueOf(relationship.endNodeId())).getTbID());
                    edges.add(relationDto);
                }
            }

            //查询与有变化的地类图斑有关联的业务图斑
            String entityNodeIds = entityDltbS.stream().map(n -> "'" + n.getTbID() + "'").collect(Collectors.joining(","));
            // When no neighbouring patches were found this string is empty. The level-2 clause
            // then reads IN [] and matches nothing.
            String diffNodeIds = diffCodeNodeIds.stream().map(n -> "'" + n + "'").collect(Collectors.joining(","));

            //查询与当前地类图斑有关联的业务图斑，level1
            String bizSql = String.format("MATCH p = (n:`%s`)-[r]-(m:`%s`)\n" +
                            "WHERE n.%s IN [%s] AND NONE(rel IN relationships(p) WHERE type(rel) = '%s') \n" +
                            "WITH DISTINCT relationships(p) AS rels UNWIND rels AS rel\n" +
                            "RETURN DISTINCT startNode(rel) AS StartNode, rel AS Relationship, endNode(rel) AS EndNode",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ, CodingConstants.N_node_id, entityNodeIds,
                    RelationKeys.CLASS_GTDC);

            //查询与上游有变化的地类图斑相关联的业务图斑，level2
            bizSql += " UNION ";
            // Level 1, built just above, returns every non-CLASS_GTDC relationship between one of
            // the entity's patches and a business node. Level 2 returns the relationships on paths
            // that run from an entity patch through a business node to one of the neighbouring
            // changed patches. Both parts return each distinct relationship with its endpoints.
            bizSql += String.format("MATCH p = (n:`%s`)-[r]-(m:`%s`)-[r2]-(n2:`%s`)\n" +
                            "WHERE n.%s IN [%s] AND n2.%s IN [%s] AND NONE(rel IN relationships(p) WHERE type(rel) = '%s') \n" +
                            "WITH DISTINCT relationships(p) AS rels UNWIND rels AS rel\n" +
                            "RETURN DISTINCT startNode(rel) AS StartNode, rel AS Relationship, endNode(rel) AS EndNode",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ, CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id, entityNodeIds, CodingConstants.N_node_id, diffNodeIds,
                    RelationKeys.CLASS_GTDC);

            result = session.run(bizSql);

            //组合所有业务图斑
            Map<String, TbDTO> bizTbDTOs = new HashMap<>();
            // Only business nodes are kept, keyed by internal id. bizRels avoids duplicates
            // through List.contains, and therefore through TbRelationDTO's equality.
            List<TbRelationDTO> bizRels = new ArrayList<>();
            while (result.hasNext()) {
                Record record = result.next();

                Node startNode = record.get("StartNode").asNode();
                Node endNode = record.get("EndNode").asNode();
                Relationship relationship = record.get("Relationship").asRelationship();

                // The node_class property, not the node label, decides whether an endpoint is a
                // business patch.
                if (CodingConstants.TAG_BIZ.equals(startNode.get(CodingConstants.N_node_class).asString()) &&
                        (!bizTbDTOs.containsKey(String.valueOf(startNode.id())))) {
                    TbDTO tbDTO = convert2TbDTO(startNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    bizTbDTOs.put(String.valueOf(startNode.id()), tbDTO);
                }
                if (CodingConstants.TAG_BIZ.equals(endNode.get(CodingConstants.N_node_class).asString()) &&
                        (!bizTbDTOs.containsKey(String.valueOf(endNode.id())))) {
                    TbDTO tbDTO = convert2TbDTO(endNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    bizTbDTOs.put(String.valueOf(endNode.id()), tbDTO);
                }
                TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                relationDto.setFrom(startNode.get(CodingConstants.N_node_id).asString());
                relationDto.setTo(endNode.get(CodingConstants.N_node_id).asString());
                if (!bizRels.contains(relationDto)) {
                    bizRels.add(relationDto);
                }
            }
            //根据相同的编码、年度，和用覆关系分类分组；
            //向上游，即作为终点；向下游，即作为起点
            Map<String, List<TbDTO>> tbGroups = bizTbDTOs.values().stream().collect(Collectors.groupingBy(tb -> {
                // The grouping key is bizCode:year:incoming pairs;outgoing pairs, where each pair
                // is relationClass-relationCode and both lists are sorted. For example, a patch
                // with bizCode X, year 2021, one incoming relation of class C and code 1, and no
                // outgoing relations gets the key "X:2021:C-1;". Sorting makes the key independent
                // of relationship order, so patches with identical connection patterns share one
                // group.
                List<String> upRelCodes = new ArrayList<>();
                List<String> downRelCodes = new ArrayList<>();
                for (TbRelationDTO rel : bizRels) {
                    if (rel.getTo().equals(tb.getTbID())) {
                        upRelCodes.add(rel.getRelationClass() + "-" + rel.getRelationCode());
                    }
                    if (rel.getFrom().equals(tb.getTbID())) {
                        downRelCodes.add(rel.getRelationClass() + "-" + rel.getRelationCode());
                    }
                }
                upRelCodes.sort(String::compareTo);
                downRelCodes.sort(String::compareTo);

                return tb.getBizCode() + ":" + tb.getYear() + ":" + String.join(",", upRelCodes) + ";" + String.join(",", downRelCodes);
            }));
            // Each group becomes a BizGroupDTO with a random UUID as its id and as its key in
            // nodes. Its descriptive fields come from the first member, and members share bizCode
            // and year by construction. Individual business patches appear only inside their
            // group, and bizRels are not added to edges; only the aggregated edges built below
            // are.
            for (List<TbDTO> bizTbs : tbGroups.values()) {
                BizGroupDTO bizGroupDTO = new BizGroupDTO();
                bizGroupDTO.setTbID(UUID.randomUUID().toString());
                bizGroupDTO.setBizTbs(bizTbs);
                nodes.put(bizGroupDTO.getTbID(), bizGroupDTO);
                bizGroupDTO.setName(bizTbs.get(0).getBizName());
                bizGroupDTO.setYear(bizTbs.get(0).getYear());
                bizGroupDTO.setBizCode(bizTbs.get(0).getBizCode());
                bizGroupDTO.setBizName(bizTbs.get(0).getBizName());
                bizGroupDTO.setBizGroupCode(bizTbs.get(0).getBizGroupCode());
                bizGroupDTO.setBizGroupName(bizTbs.get(0).getBizGroupName());

                // Every relation that touches any member is collected, on the incoming side by its
                // target and on the outgoing side by its source.
                List<TbRelationDTO> upRels = new ArrayList<>();
                List<TbRelationDTO> downRels = new ArrayList<>();
                for (TbRelationDTO rel : bizRels) {
                    for (TbDTO tb : bizTbs) {
                        if (rel.getTo().equals(tb.getTbID())) {
                            upRels.add(rel);
                        }
                        if (rel.getFrom().equals(tb.getTbID())) {
                            downRels.add(rel);
                        }
                    }
                }

                //合并相同的关系
                Map<String, List<TbRelationDTO>> upRelGroups = upRels.stream().collect(Collectors.groupingBy(r -> r.getFrom() + ":" + r.getRelationClass() + ":" + r.getRelationCode()));
                // Incoming relations are merged by source node, class and code into one synthetic
                // edge ending at the group, with mj summed. For example, mj 3.5 and 1.5 from the
                // same patch P under class C and code 1 become one edge P→group with mj 5.0. sumMj
                // adds up both directions, so 5.0 in and 5.0 out give the group a tbmj of 10.0.
                double sumMj = 0;
                for (List<TbRelationDTO> rels : upRelGroups.values()) {
                    //设置新的多义性图斑和其关联的地类图斑之间的关系：不是真实的，而是聚合的
                    TbRelationDTO relationDto = new TbRelationDTO();
                    relationDto.setFrom(rels.get(0).getFrom());
                    relationDto.setTo(bizGroupDTO.getTbID());
                    relationDto.setRelationCode(rels.get(0).getRelationCode());
                    relationDto.setRelationName(rels.get(0).getRelationName());
                    relationDto.setRelationClass(rels.get(0).getRelationClass());
                    relationDto.setRelationClassName(rels.get(0).getRelationClassName());

                    double mj = 0;
                    for (TbRelationDTO rel : rels) {
                        mj += rel.getMj();
                    }
                    relationDto.setMj(mj);
                    sumMj += mj;

                    edges.add(relationDto);
                }
                // This mirrors the incoming case: outgoing relations are merged by target, class
                // and code into edges that start at the group node.
                Map<String, List<TbRelationDTO>> downRelGroups = downRels.stream().collect(Collectors.groupingBy(r -> r.getTo() + ":" + r.getRelationClass() + ":" + r.getRelationCode()));
                for (List<TbRelationDTO> rels : downRelGroups.values()) {
                    //设置新的多义性图斑和其关联的地类图斑之间的关系：不是真实的，而是聚合的
                    TbRelationDTO relationDto = new TbRelationDTO();
                    relationDto.setFrom(bizGroupDTO.getTbID());
                    relationDto.setTo(rels.get(0).getTo());
                    relationDto.setRelationCode(rels.get(0).getRelationCode());
                    relationDto.setRelationName(rels.get(0).getRelationName());
                    relationDto.setRelationClass(rels.get(0).getRelationClass());
                    relationDto.setRelationClassName(rels.get(0).getRelationClassName());

                    double mj = 0;
                    for (TbRelationDTO rel : rels) {
                        mj += rel.getMj();
                    }
                    relationDto.setMj(mj);
                    sumMj += mj;
                    edges.add(relationDto);
                }
                bizGroupDTO.setTbmj(sumMj);
            }

            // This step runs only when the entity has more than one patch. It adds CLASS_GTDC
            // neighbours of those patches whose EntityID differs from this entity's. These nodes
            // add no year and are not used for grouping, and their edges are de-duplicated through
            // edges.contains.
            if (entityDltbS.size() > 1) {
                //查询当前实体关联的其它图斑信息
                String otherSql = String.format("MATCH path = (n:`%s`)-[:`%s`]-(m:`%s`) where n.%s IN [%s] AND m.%s<>'%s' return path",
                        CodingConstants.TAG_ENTITY, RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY,
                        CodingConstants.N_node_id, entityNodeIds,
                        CodingConstants.N_EntityID, entityID);

                Result otherResult = session.run(otherSql);
                while (otherResult.hasNext()) {
                    Record record = otherResult.next();
                    org.neo4j.driver.types.Path path = record.get(0).asPath();
                    for (Node node1 : path.nodes()) {
                        if (!nodes.containsKey(String.valueOf(node1.id()))) {
                            TbDTO tbDTO = convert2TbDTO(node1, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                            nodes.put(String.valueOf(node1.id()), tbDTO);
                        }
                    }
                    for (Relationship relationship : path.relationships()) {
                        TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                        relationDto.setFrom(nodes.get(String.valueOf(relationship.startNodeId())).getTbID());
                        relationDto.setTo(nodes.get(String.valueOf(relationship.endNodeId())).getTbID());
                        if (!edges.contains(relationDto)) {
                            edges.add(relationDto);
                        }
                    }
                }
            }

            // Years gathered along the way can repeat, so they are de-duplicated here and sorted
            // ascending as strings.
            throughYears = throughYears.stream().distinct().sorted(String::compareTo).collect(Collectors.toList());
            // Output order follows map insertion: entity patches first, then the neighbouring
            // changed patches, business groups, and other entities' patches.
            throughResultDTO.setNodes(new ArrayList<>(nodes.values()));
            throughResultDTO.setThroughYears(throughYears);
            return throughResultDTO;
        } catch (
                Exception e) {
            // The patch id is logged before every failure is rewrapped with its message.
            log.error(dltbID);
            throw new RuntimeException("查询失败，" + e.getMessage(), e);
        }
    }

    /**
     * 查询所有层级的地类图斑历史数据
     *
     * @param dltbID 图斑ID
     * @return 查询结果
     */
    public DltbThroughResultDTO queryDLTBThroughOnlyAllDltb(String dltbID) {
        // The opening steps match queryDLTBThrough: load the lookups, find the starting node, and
        // collect the same entity's patches along CLASS_GTDC within 20 hops. After that, change
        // paths of any length are followed from and into all of those patches. There is no
        // business-patch grouping and no step for other entities, and edges are de-duplicated.
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            Map<String, Object> nodeIdParams = Collections.singletonMap("nodeId", dltbID);
            Result result = session.run(String.format("MATCH (n:`%s` {%s: $nodeId}) return n", CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id), nodeIdParams);
            if (!result.hasNext()) {
                log.error(dltbID);
                throw new RuntimeException("数据不存在");
            }

            //字典数据
            List<DmDictValueDTO> allBizCodeDictValues = dictionaryService.getDictionaryValueList("ZRZY_YWFL");
            // A null classification list becomes empty so that the dictionary lookups during
            // conversion find nothing and leave the defaults in place.
            if (allBizCodeDictValues == null) {
                allBizCodeDictValues = new ArrayList<>();
            }
            //自然资源用覆关系字典
            DmDictValueDTO relationDictValue = dictionaryService.getDictionaryTree("ZRZY_YYGX");
            //实体分类
            List<CodeEntityClass> allEntityClass = codeEntityClassService.list();
            //地类颜色编码
            List<CmColorItem> colorItems = colorItemService.queryBySchemeName(colorSchemeName);
            Map<String, String> dlbmColorMap = new HashMap<>();
            for (CmColorItem cmColorItem : colorItems) {
                dlbmColorMap.put(cmColorItem.getCode(), cmColorItem.getColor());
            }

            // Keyed by internal node id so that each graph node is converted once, in the order it
            // is reached.
            Map<String, TbDTO> nodes = new LinkedHashMap<>();
            List<TbRelationDTO> edges = new ArrayList<>();
            //当前实体的地类图斑
            List<TbDTO> entityDltbS = new ArrayList<>();
            //历史年份
            List<String> throughYears = new ArrayList<>();

            // The first matching node is the starting patch, and its EntityID scopes the
            // traversal.
            Node node = result.next().get("n").asNode();
            //实体ID
            String entityID = node.get(CodingConstants.N_EntityID).asString();

            DltbThroughResultDTO throughResultDTO = new DltbThroughResultDTO();
            throughResultDTO.setTbID(dltbID);
            throughResultDTO.setName(node.get(CodingConstants.N_node_name).asString());
            throughResultDTO.setEntityId(entityID);
            throughResultDTO.setYear(valueOf(node.get(CodingConstants.N_year)));
            throughResultDTO.setEdges(edges);

            //查询同一实体下通过国土调查关系关联的地类图斑
            String entitySql = String.format(
                    "MATCH (n:`%s` {node_id: $nodeId})\n" +
                            "WITH n, n.stma AS stma\n" +
                            "CALL {WITH n, stma\n" +
                            "MATCH path = (n)-[:%s*1..20]-(m:`%s`)\n" +
                            "WHERE m.stma = stma AND all(node IN nodes(path) WHERE node.stma = stma)\n" +
                            "UNWIND relationships(path) AS rel RETURN DISTINCT rel}\n" +
                            "RETURN startNode(rel) AS StartNode, rel AS Relationship, endNode(rel) AS EndNode",
                    CodingConstants.TAG_ENTITY, RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY);

            result = session.run(entitySql, nodeIdParams);
            // Without any CLASS_GTDC relationship in the same stma, the starting patch alone forms
            // the entity's list.
            if (!result.hasNext()) {
                //无关联图斑时，仅返回当前图斑
                TbDTO tbDTO = convert2TbDTO(node, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                entityDltbS.add(tbDTO);
                throughYears.add(tbDTO.getYear());
                nodes.put(String.valueOf(node.id()), tbDTO);
            }
            while (result.hasNext()) {
                Record record = result.next();
                Node startNode = record.get("StartNode").asNode();
                Node endNode = record.get("EndNode").asNode();
                Relationship relationship = record.get("Relationship").asRelationship();

                // The starting node lies on every returned relationship path, so it is picked up
                // here when relationships exist.
                if (!nodes.containsKey(String.valueOf(startNode.id()))) {
                    TbDTO tbDTO = convert2TbDTO(startNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    entityDltbS.add(tbDTO);
                    throughYears.add(tbDTO.getYear());
                    nodes.put(String.valueOf(startNode.id()), tbDTO);
                }
                if (!nodes.containsKey(String.valueOf(endNode.id()))) {
                    TbDTO tbDTO = convert2TbDTO(endNode, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                    entityDltbS.add(tbDTO);
                    throughYears.add(tbDTO.getYear());
                    nodes.put(String.valueOf(endNode.id()), tbDTO);
                }

                TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                relationDto.setFrom(startNode.get(CodingConstants.N_node_id).asString());
                relationDto.setTo(endNode.get(CodingConstants.N_node_id).asString());
                edges.add(relationDto);
            }

            //查询下游有变化的地类图斑关联，当前实体可能存在多个地类图斑，包括多个时间
            List<String> diffCodeNodeIds = new ArrayList<>();

            //查询与当前图斑所属实体有关的所有图斑数据
            entityDltbS.sort((t1, t2) -> t1.getYear().compareTo(t2.getYear()));
            TbDTO firstTB = entityDltbS.get(0);
            TbDTO lastTB = entityDltbS.get(entityDltbS.size() - 1);
            //查询当前图斑和更新图斑的变化：地类图斑属性发生变化
            String diffCodeSql = String.format("MATCH path = (n:`%s` where n.%s IN [%s])-[:`%s`*]->(m:`%s`) return path",
                    CodingConstants.TAG_ENTITY, CodingConstants.N_node_id, String.join(",", ListUtil.convertAll(entityDltbS, c -> "'" + c.getTbID() + "'")),
                    RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY);

            // Unlike the one-hop form in queryDLTBThrough, both halves here use unbounded `*`
            // paths from and to every one of the entity's patches. UNION also drops paths that are
            // returned by both halves.
            diffCodeSql += " union ";

            //查询上游有变化的地类图斑关联
            diffCodeSql += String.format("MATCH path = (m:`%s`)-[:`%s`*]->(n:`%s` where n.%s IN [%s]) return path",
                    CodingConstants.TAG_ENTITY, RelationKeys.CLASS_GTDC, CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id, String.join(",", ListUtil.convertAll(entityDltbS, c -> "'" + c.getTbID() + "'")));
            Result diffCodeResult = session.run(diffCodeSql);
            // Every prefix of a long chain is returned as its own path. For example, a chain of
            // three links also yields its one-link and two-link prefixes, which is why edges are
            // checked with contains before they are added.
            while (diffCodeResult.hasNext()) {
                Record record = diffCodeResult.next();
                org.neo4j.driver.types.Path path = record.get(0).asPath();
                for (Node node1 : path.nodes()) {
                    if (!nodes.containsKey(String.valueOf(node1.id()))) {
                        TbDTO tbDTO = convert2TbDTO(node1, allBizCodeDictValues, allEntityClass, dlbmColorMap);
                        throughYears.add(tbDTO.getYear());
                        diffCodeNodeIds.add(tbDTO.getTbID());
                        nodes.put(String.valueOf(node1.id()), tbDTO);
                    }
                }
                for (Relationship relationship : path.relationships()) {
                    TbRelationDTO relationDto = convert2RelationDTO(relationship, relationDictValue);
                    // Node lookups use internal ids. Each path's nodes were added to the map in
                    // the loop above, so both endpoints are always found.
                    relationDto.setFrom(nodes.get(String.valueOf(relationship.startNodeId())).getTbID());
                    relationDto.setTo(nodes.get(String.valueOf(relationship.endNodeId())).getTbID());
                    if (!edges.contains(relationDto)) {
                        edges.add(relationDto);
                    }
                }
            }

            // Years from the entity's patches and the traversed patches are merged, de-duplicated
            // and sorted as strings.
            throughYears = throughYears.stream().distinct().sorted(String::compareTo).collect(Collectors.toList());
            throughResultDTO.setNodes(new ArrayList<>(nodes.values()));
            throughResultDTO.setThroughYears(throughYears);

            return throughResultDTO;
        } catch (
                Exception e) {
            // All failures are logged with the requested id and rethrown with the cause's message.
            log.error(dltbID);
            throw new RuntimeException("查询失败，" + e.getMessage(), e);
        }
    }

    /**
     * 查询地类图斑属性
     *
     * @param tbID            图斑ID，即datasetID-FID
     * @param returnGeometry  是否返回几何
     * @return 查询结果
     */
    public DataQueryResult queryDLTBAttribute(String tbID, Boolean returnGeometry) {
        // The id is split at the last hyphen, so "ds-01-123" gives dataset "ds-01" and object id
        // "123". An id without a hyphen is rejected.
        int idx = tbID.lastIndexOf("-");
        if (idx < 0) {
            throw new RuntimeException("图斑id不正确:" + tbID);
        }
        String datasetId = tbID.substring(0, idx);
        String oid = tbID.substring(idx + 1);
        // Only feature-class datasets provide a spatial reference. For other datasets it stays
        // null and no reprojection happens.
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        SpatialRefDTO spatialRefDTO = null;
        if (datasetDTO instanceof FeatureClassDTO) {
            spatialRefDTO = ((FeatureClassDTO) datasetDTO).getSpatialRef();
        }
        DataQueryResult result = geoDatabaseService.queryByObjectId(datasetId, oid, null, returnGeometry);

        //转化几何wkt
        if (result.getData().size() > 0 && Boolean.TRUE.equals(returnGeometry)) {
            FeatureResult featureResult = result.getData().get(0);
            String wkt = featureResult.getGeometry();
            // The geometry is reprojected to SRID 4490 when the source SRID differs, using the
            // dataset's WKT definition as the source reference. It is written back as WKT.
            if (wkt != null && spatialRefDTO != null && spatialRefDTO.getSrid() != 4490) {
                //转换为4490坐标系
                IGeometry geometry = GeometryFunc.createGeometry(wkt);
                ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(spatialRefDTO.getWkt());
                ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(4490);
                geometry.project(srs, targetSrs);
                featureResult.setGeometry(geometry.toWkt());
            }
        }
        //去除不需要的返回字段
        removeQueryReturnFields(result);
        return result;
    }

    /**
     * 查询图斑附件
     *
     * @param tbID 图斑ID
     * @return 查询结果
     */
    public List<RelateFileDTO> queryTBAttachments(String tbID) {
        // This method has no catch block, so graph and configuration errors reach the caller
        // unwrapped.
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            // The node may be either an entity or a business patch. Its ywlx value selects the
            // YMQXFJ parameter that names the attachment folder.
            Result result = session.run(String.format("MATCH (n) where (n:`%s` OR n:`%s`) AND n.%s=$nodeId return n",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ,
                    CodingConstants.N_node_id), Collections.singletonMap("nodeId", tbID));
            if (!result.hasNext()) {
                log.error(tbID);
                throw new RuntimeException("数据不存在");
            }

            //业务类型
            Record record = result.next();
            Node node = record.get("n").asNode();
            String ywfl = node.get(CodingConstants.N_ywlx).asString();
            //项目名称
            String xmmc = node.get("xmmc").isNull() ? null : node.get("xmmc").asString();
            if (StringUtil.isEmptyOrWhiteSpace(xmmc)) {
                throw new RuntimeException("项目名称为空");
            }
            SysParamDTO sysParamDTO = sysParamsService.getDetail("YMQXFJ", ywfl);
            if (sysParamDTO == null) {
                throw new RuntimeException(ywfl + "未配置附件路径");
            }
            // The configured folder value and the xmmc are handed to the related-results service,
            // which produces the file list.
            return relatedResultsService.queryAttachmentFiles(sysParamDTO.getValue(), xmmc);
        }
    }

    /**
     * 预览附件
     *
     * @param tbID        图斑ID
     * @param fileName    附件：绝对路径
     * @param request     http请求
     * @param response    http响应
     */
    public void previewTBAttachment(String tbID, String fileName, HttpServletRequest request, HttpServletResponse response) {
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            Result result = session.run(String.format("MATCH (n) where (n:`%s` OR n:`%s`) AND n.%s=$nodeId return n",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ,
                    CodingConstants.N_node_id), Collections.singletonMap("nodeId", tbID));
            if (!result.hasNext()) {
                log.error(tbID);
                throw new RuntimeException("数据不存在");
            }
            //业务类型
            Record record = result.next();
            Node node = record.get("n").asNode();
            String ywfl = node.get(CodingConstants.N_ywlx).asString();

            // The file path comes from the caller. It is served only if its canonical form lies
            // under one of the folders configured for this node's ywlx and the file exists.
            File file = new File(fileName);
            //附件须位于业务类型配置的附件或举证照片目录下
            boolean inFolder = false;
            // YMQXFJ is checked before YMQXJZZP, and the loop stops at the first folder that
            // contains the file. A missing parameter for either name is skipped.
            for (String paramName : Arrays.asList("YMQXFJ", "YMQXJZZP")) {
                SysParamDTO sysParamDTO = sysParamsService.getDetail(paramName, ywfl);
                if (sysParamDTO != null && isInFolder(sysParamDTO.getValue(), file)) {
                    inFolder = true;
                    break;
                }
            }
            if (!inFolder || !file.exists()) {
                throw new RuntimeException("附件不存在");
            }
            //预览文件
            FileViewerUtil.viewFile(file, request, response);
        }

    }

    /**
     * 查询地类图斑专项数据
     *
     * @param dltbID 图斑ID
     * @return 查询结果
     */
    public List<DataQueryResult> queryDLTBSpecialData(String dltbID) {
        // The id is split at its last hyphen into a dataset id and an object id, the form that
        // queryDLTBIds produces.
        int idx = dltbID.lastIndexOf("-");
        if (idx < 0) {
            throw new RuntimeException("图斑id不正确:" + dltbID);
        }
        String datasetId = dltbID.substring(0, idx);
        String oid = dltbID.substring(idx + 1);

        String classCode;
        // The driver is used only to read the entity class code, and it is closed before the
        // geodatabase queries below.
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            Result result = session.run(String.format("MATCH (n:`%s` {%s: $nodeId}) return n", CodingConstants.TAG_ENTITY,
                    CodingConstants.N_node_id), Collections.singletonMap("nodeId", dltbID));
            if (!result.hasNext()) {
                log.error(dltbID);
                throw new RuntimeException("数据不存在");
            }
            Node currentNode = result.next().get("n").asNode();
            classCode = currentNode.get(CodingConstants.N_EntityClass).asString();
            Assert.notNull(classCode, "实体分类代码为空");
        }

        List<CodeEntityClass> entityClassList = codeEntityClassService.list();
        // The class configuration is looked up by code. Its parent link, pid, refers to another
        // class's id, not its code.
        CodeEntityClass codeEntityClass = ListUtil.find(entityClassList, c -> c.getCode().equals(classCode));
        Assert.notNull(codeEntityClass, "未找到实体分类代码配置");

        //向父级找专题数据
        List<EntityClassSpecialDataDTO> specialDatasets = codeEntityClass.getSpecialDatasets();
        // The search climbs the parent chain until a class with special datasets is found. For
        // example, class C has none and its parent P has two, so P's two are used. The climb stops
        // at an empty pid or at a parent that is not in the list.
        while ((specialDatasets == null || specialDatasets.size() == 0) && !StringUtil.isEmpty(codeEntityClass.getPid())) {
            String pid = codeEntityClass.getPid();
            codeEntityClass = ListUtil.find(entityClassList, c -> c.getId().equals(pid));
            if (codeEntityClass == null) {
                break;
            }
            specialDatasets = codeEntityClass.getSpecialDatasets();
        }
        if (specialDatasets == null || specialDatasets.size() == 0) {
            throw new RuntimeException(classCode + "实体分类未配置专项数据");
        }

        // The SRID is taken from the patch dataset's spatial reference and passed along with the
        // WKT. It is null when the dataset is not a feature class or has no spatial reference.
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        Integer srid = null;
        if (datasetDTO instanceof FeatureClassDTO) {
            SpatialRefDTO spatialRefDTO = ((FeatureClassDTO) datasetDTO).getSpatialRef();
            srid = spatialRefDTO == null ? null : spatialRefDTO.getSrid();
        }
        // The patch is fetched with its geometry, because that WKT becomes the filter for every
        // special dataset.
        DataQueryResult result = geoDatabaseService.queryByObjectId(datasetId, oid, null, true);
        if (result.getData().size() > 0) {
            FeatureResult featureResult = result.getData().get(0);
            String wkt = featureResult.getGeometry();

            //空间查询
            QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
            //是否返回几何
            queryFilterDTO.setReturnGeometry(false);
            //是否返回总记录数
            queryFilterDTO.setReturnCount(false);
            //空间关系：重叠
            queryFilterDTO.setRelation(SpatialRelationType.Overlaps);
            //查询几何
            queryFilterDTO.setGeometry(wkt);
            // One filter object, with an Overlaps relation and neither geometry nor count
            // returned, is reused for every special dataset.
            queryFilterDTO.setGeometrySrid(srid);
            List<DataQueryResult> specialResults = new ArrayList<>();
            // Each dataset is queried on its own, so a failure in one is logged and the rest are
            // still returned. Every feature is wrapped in a separate DataQueryResult that carries
            // the dataset's id, name and field list.
            for (EntityClassSpecialDataDTO specialDataDTO : specialDatasets) {
                try {
                    //每条查询结果单独返回
                    DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(specialDataDTO.getDatasetId(), queryFilterDTO);
                    removeQueryReturnFields(queryResult);
                    for (FeatureResult data : queryResult.getData()) {
                        DataQueryResult oneResult = new DataQueryResult();
                        oneResult.setId(queryResult.getId());
                        oneResult.setName(queryResult.getName());
                        oneResult.setFields(queryResult.getFields());
                        oneResult.setAliasName(queryResult.getAliasName());
                        oneResult.setData(Collections.singletonList(data));
                        specialResults.add(oneResult);
                    }
                } catch (Exception e1) {
                    log.error(specialDataDTO.getName() + "查询异常", e1);
                }
            }
            return specialResults;
        } else {
            throw new RuntimeException("未查询到地类图斑数据");
        }
    }

    /**
     * 查询地类图斑外业核查信息：外业获取的属性信息
     *
     * @param dltbID 图斑ID
     * @return 查询结果
     */
    public DataQueryResult queryWYHCData(String dltbID) {
        // The patch id is split into dataset and object id at its last hyphen. The graph node
        // supplies the ywlx that selects the YMQXWY table parameter.
        int idx = dltbID.lastIndexOf("-");
        if (idx < 0) {
            throw new RuntimeException("图斑id不正确:" + dltbID);
        }
        String datasetId = dltbID.substring(0, idx);
        String oid = dltbID.substring(idx + 1);
        //业务类型
        String ywfl = null;
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            Result result = session.run(String.format("MATCH (n) where (n:`%s` OR n:`%s`) AND n.%s=$nodeId return n",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ,
                    CodingConstants.N_node_id), Collections.singletonMap("nodeId", dltbID));
            if (!result.hasNext()) {
                log.error(dltbID);
                throw new RuntimeException("数据不存在");
            }
            //业务类型
            Record record = result.next();
            Node node = record.get("n").asNode();
            ywfl = node.get(CodingConstants.N_ywlx).asString();
        }
        // The YMQXWY parameter for this business type names the table to query. A missing or blank
        // value stops the call.
        SysParamDTO sysParamDTO = sysParamsService.getDetail("YMQXWY", ywfl);
        if (sysParamDTO == null || StringUtil.isEmptyOrWhiteSpace(sysParamDTO.getValue())) {
            throw new RuntimeException("未配置外业信息表");
        }
        String tableName = sysParamDTO.getValue();

        // The patch is fetched without geometry, because only its identifier attribute is needed.
        DataQueryResult result = geoDatabaseService.queryByObjectId(datasetId, oid, null, false);
        if (result.getData().size() == 0) {
            log.error(dltbID);
            throw new RuntimeException("未查询到图斑数据");
        }

        String bsm = null;
        Map<String, Object> attMap = result.getData().get(0).getAttributes();
        // The first attribute whose name matches F_BSM case-insensitively is used. A null value
        // leads to the blank-value error below.
        for (String fldName : attMap.keySet()) {
            if (CodingConstants.F_BSM.equalsIgnoreCase(fldName)) {
                bsm = attMap.get(fldName) == null ? null : attMap.get(fldName).toString();
                break;
            }
        }
        if (StringUtil.isEmptyOrWhiteSpace(bsm)) {
            throw new RuntimeException("地块标识码为空");
        }
        if (result.getData().size() > 0) {
            QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
            queryFilterDTO.setReturnGeometry(false);
            queryFilterDTO.setReturnCount(false);
            // The identifier value is placed inside quotes directly in the condition string, and
            // it is matched against the dkbsm column of the configured table.
            queryFilterDTO.setCondition(String.format("dkbsm='%s'", bsm));
            //查询外业信息表
            DatasetNameInfo datasetNameInfo = new DatasetNameInfo(dltbID);
            DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(datasetNameInfo.getDsKey(), tableName, queryFilterDTO);
            removeQueryReturnFields(queryResult);
            //去掉控制信息字段
            for (ReturnField returnField : queryResult.getFields()) {
                if (returnField.getName().equalsIgnoreCase("KZXX")) {
                    queryResult.getFields().remove(returnField);
                    break;
                }
            }
            return queryResult;
        } else {
            throw new RuntimeException("未查询到外业核查数据");
        }
    }

    /**
     * 查询图斑举证信息
     *
     * @param tbID 图斑ID
     * @return 查询结果
     */
    public List<RelateFileDTO> queryJuZhengPictures(String tbID) {
        // The hyphen split gives the dataset and feature, and the graph node gives the ywlx that
        // selects the YMQXJZZP photo folder.
        int idx = tbID.lastIndexOf("-");
        if (idx < 0) {
            throw new RuntimeException("图斑id不正确:" + tbID);
        }
        String datasetId = tbID.substring(0, idx);
        String oid = tbID.substring(idx + 1);
        //业务类型
        String ywfl = null;
        try (Driver driver = getNeo4jDriver()) {
            Session session = driver.session();
            Result result = session.run(String.format("MATCH (n) where (n:`%s` OR n:`%s`) AND n.%s=$nodeId return n",
                    CodingConstants.TAG_ENTITY, CodingConstants.TAG_BIZ,
                    CodingConstants.N_node_id), Collections.singletonMap("nodeId", tbID));
            if (!result.hasNext()) {
                log.error(tbID);
                throw new RuntimeException("数据不存在");
            }
            //业务类型
            Record record = result.next();
            Node node = record.get("n").asNode();
            ywfl = node.get(CodingConstants.N_ywlx).asString();
        }

        DataQueryResult dataQueryResult = geoDatabaseService.queryByObjectId(datasetId, oid, null, false);
        if (dataQueryResult.getData().size() == 0) {
            log.error(tbID);
            throw new RuntimeException("未查询到图斑数据");
        }

        // The dkbh attribute is matched case-insensitively, and its value becomes the name of a
        // subfolder under the configured photo folder.
        String dkbh = null;
        Map<String, Object> attMap = dataQueryResult.getData().get(0).getAttributes();
        for (String fldName : attMap.keySet()) {
            if ("dkbh".equalsIgnoreCase(fldName)) {
                dkbh = attMap.get(fldName) == null ? null : attMap.get(fldName).toString();
                break;
            }
        }
        if (StringUtil.isEmptyOrWhiteSpace(dkbh)) {
            throw new RuntimeException("地块编号为空");
        }

        SysParamDTO sysParamDTO = sysParamsService.getDetail("YMQXJZZP", ywfl);
        if (sysParamDTO == null) {
            throw new RuntimeException(ywfl + "未配置附件路径");
        }
        // The photo folder is the configured path joined with dkbh. For example, base /photos and
        // dkbh 12 give /photos/12.
        File folder = new File(sysParamDTO.getValue(), dkbh);
        if (!folder.exists()) {
            throw new RuntimeException("地块编号" + dkbh + "照片不存在");
        }
        List<RelateFileDTO> fileDTOS = new ArrayList<>();
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // the list stays empty instead of raising an error.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Only regular files ending in .jpg or .png in any case are listed, so .jpeg files
                // are left out. Each file is reported with its absolute path, name and
                // last-modified time.
                if (file.isFile() && (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".png"))) {
                    fileDTOS.add(new RelateFileDTO(file.getAbsolutePath(), file.getName(), false, new Date(file.lastModified())));
                }
            }
        }
        return fileDTOS;
    }

    /**
     * 根据标识码查询实体
     *
     * @param bsm 标识码
     * @return 实体图斑
     */
    public TbDTO queryEntityByBSM(String bsm) {
        //字典数据
        List<DmDictValueDTO> allBizCodeDictValues = dictionaryService.getDictionaryValueList("ZRZY_YWFL");
        // A null classification list becomes empty, so the dictionary lookups in convert2TbDTO
        // find nothing.
        if (allBizCodeDictValues == null) {
            allBizCodeDictValues = new ArrayList<>();
        }
        //实体分类
        List<CodeEntityClass> allEntityClass = codeEntityClassService.list();
        //地类颜色编码
        List<CmColorItem> colorItems = colorItemService.queryBySchemeName(colorSchemeName);
        Map<String, String> dlbmColorMap = new HashMap<>();
        for (CmColorItem cmColorItem : colorItems) {
            dlbmColorMap.put(cmColorItem.getCode(), cmColorItem.getColor());
        }

        // The lookups above are loaded before the driver opens. Any failure after this point is
        // rewrapped with the query-failure prefix.
        try (Driver driver = getNeo4jDriver()) {
            // Among nodes that share a bsm, the one with the highest year value wins, and LIMIT 1
            // returns only that node.
            String entitySql = String.format("MATCH (n:`%s` {%s: $bsm}) RETURN n ORDER BY n.%s DESC limit 1",
                    CodingConstants.TAG_ENTITY, CodingConstants.N_bsm,
                    CodingConstants.N_year);
            Session session = driver.session();
            Result result = session.run(entitySql, Collections.singletonMap("bsm", bsm));
            if (!result.hasNext()) {
                log.error(bsm);
                throw new RuntimeException("未查询到实体数据");
            }
            Node node = result.next().get("n").asNode();
            return convert2TbDTO(node, allBizCodeDictValues, allEntityClass, dlbmColorMap);
        } catch (Exception e) {
            throw new RuntimeException("实体查询失败！" + e.getMessage(), e);
        }
    }

    /**
     * 根据条件查询实体
     *
     * @param filter 查询过滤器
     * @return 查询结果
     */
    public PageList<EntityDTO> queryEntitysByCondition(EntityConditionFilterDTO filter) {
        // At least one condition is required. Each condition describes the entity's patch in one
        // particular year.
        List<EntityConditionFilterDTO.EntityQueryCondition> conditions = filter.getConditions();
        if (conditions == null || conditions.size() == 0) {
            throw new RuntimeException("条件不能为空");
        }

        try (Driver driver = getNeo4jDriver()) {
            // The year of the first condition in request order is captured before sorting, so that
            // condition can still be found after the list is reordered by year.
            String firstYear = conditions.get(0).getYear();
            int firstIndex = 0;

            //按年份排序
            conditions.sort((c1, c2) -> {
                if (StringUtil.isEmptyOrWhiteSpace(c1.getYear()) || StringUtil.isEmptyOrWhiteSpace(c2.getYear())) {
                    throw new RuntimeException("数据年份不能为空");
                }
                return c1.getYear().compareTo(c2.getYear());
            });

            //查询参数
            Map<String, Object> params = new HashMap<>();
            List<String> whereList = new ArrayList<>();
            int index = 0;
            for (EntityConditionFilterDTO.EntityQueryCondition condition : conditions) {
                // firstIndex ends up at the last sorted position whose year equals firstYear. For
                // example, years 2020, 2018, 2022 sort to 2018, 2020, 2022, and firstYear 2020
                // gives firstIndex 1.
                if (condition.getYear().equals(firstYear)) {
                    firstIndex = index;
                }
                //条件
                String where = String.format("n%d.%s=$year%d", index, CodingConstants.N_year, index);
                params.put("year" + index, condition.getYear());

                // An attribute test is added only when field, operator and value are all
                // non-blank. Otherwise the condition constrains the year alone.
                if (!StringUtil.isEmptyOrWhiteSpace(condition.getField()) &&
                        !StringUtil.isEmptyOrWhiteSpace(condition.getOperator()) &&
                        !StringUtil.isEmptyOrWhiteSpace(condition.getValue())) {
                    String field = condition.getField();
                    // The F_DLMC field, matched case-insensitively, is compared against the node's
                    // name property instead.
                    if (field.equalsIgnoreCase(CodingConstants.F_DLMC)) {
                        field = CodingConstants.N_node_name;
                    }
                    Object value = condition.getValue();
                    // Values for N_tbmj are parsed as doubles so that "12.5" compares numerically.
                    // An unparseable value throws, and the outer catch rewraps the error.
                    if (field.equalsIgnoreCase(CodingConstants.N_tbmj)) {
                        //图斑面积按数值比较
                        value = Double.valueOf(condition.getValue());
                    }
                    params.put("value" + index, value);
                    //字段名转义后作为属性名
                    field = "`" + field.replace("`", "``") + "`";
                    // Each supported operator label maps to one Cypher comparison against the
                    // bound value. The last one maps to substring CONTAINS, and any other label is
                    // rejected.
                    switch (condition.getOperator()) {
                        case "等于":
                            where += String.format(" AND n%d.%s = $value%d", index, field, index);
                            break;
                        case "不等于":
                            where += String.format(" AND n%d.%s <> $value%d", index, field, index);
                            break;
                        case "大于":
                            where += String.format(" AND n%d.%s > $value%d", index, field, index);
                            break;
                        case "小于":
                            where += String.format(" AND n%d.%s < $value%d", index, field, index);
                            break;
                        case "大于等于":
                            where += String.format(" AND n%d.%s >= $value%d", index, field, index);
                            break;
                        case "小于等于":
                            where += String.format(" AND n%d.%s <= $value%d", index, field, index);
                            break;
                        case "包含":
                            where += String.format(" AND n%d.%s CONTAINS $value%d", index, field, index);
                            break;
                        default:
                            throw new RuntimeException("不支持的运算符");
                    }
                }
                whereList.add(where);
                index++;
            }

            // The outer MATCH binds only the node of the first requested condition and applies its
            // WHERE clause. It returns that node, so results are entities as they were in that
            // year.
            String sql = String.format("MATCH (n%d:`%s`) WHERE %s", firstIndex, CodingConstants.TAG_ENTITY, whereList.get(firstIndex));
            if (conditions.size() > 1) {
                // With several conditions, one directed chain is built in year order: n0, then an
                // edge of 1 to 20 CLASS_GTDC hops to n1, and so on. For example, with three
                // conditions and firstIndex 1 the chain is (n0:label)->(n1)->(n2:label). The bound
                // node n1 is left unlabelled because the outer MATCH already fixed it.
                String relationSql = "MATCH ";
                for (int i = 0; i < whereList.size(); i++) {
                    String node;
                    if (i == firstIndex) {
                        //第一个条件的节点已在外层匹配
                        node = String.format("n%d", i);
                    } else {
                        //其它条件的节点需指定标签
                        node = String.format("n%d:`%s`", i, CodingConstants.TAG_ENTITY);
                    }

                    if (i == 0) {
                        relationSql += String.format("(%s)", node);
                    } else {
                        relationSql += String.format("-[:%s*1..20]->(%s)", RelationKeys.CLASS_GTDC, node);
                    }
                }
                //移除第一个条件即可
                whereList.remove(firstIndex);
                //构建子查询
                sql += String.format(" AND EXISTS {%s WHERE %s} ", relationSql, String.join(" AND ", whereList));
            }
            PageList<EntityDTO> pageResult = new PageList<>();
            List<EntityDTO> entityList = new ArrayList<>();
            pageResult.setTotal(0L);
            pageResult.setList(entityList);
            try (Session session = driver.session()) {
                //查询总数
                String countSql = sql + String.format(" return count(n%d)", firstIndex);
                Result countResult = session.run(countSql, params);
                if (!countResult.hasNext()) {
                    return pageResult;
                }
                Record record = countResult.next();
                pageResult.setTotal(record.values().get(0).asLong());

                List<CodeEntityClass> allEntityClass = codeEntityClassService.list();

                //分页查询
                String entitySql = sql + String.format(" return n%d SKIP %d LIMIT %d", firstIndex, filter.getRows() * filter.getPage(), filter.getRows());
                Result result = session.run(entitySql, params);

                while (result.hasNext()) {
                    Record record1 = result.next();
                    Node node = record1.get("n" + firstIndex).asNode();
                    entityList.add(convert2EntityRecord(node, allEntityClass));
                }
                return pageResult;
            }
        } catch (Exception e) {
            throw new RuntimeException("实体查询失败！" + e.getMessage(), e);
        }
    }

    /**
     * 空间查询图斑
     *
     * @param datasetIds 图层列表
     * @param filter     查询过滤器
     * @return 图斑id列表
     */
    private List<String> queryDLTBIds(List<String> datasetIds, EntitySpatialFilterDTO filter) {
        //是否已赋码，地类图斑
        List<CodeRecord> allCodeRecords = codeRecordService.getAll();
        List<String> dltbDatasetIds = new ArrayList<>();
        for (String id : datasetIds) {
            if (ListUtil.exist(allCodeRecords, r -> r.getDatasetId().equals(id))) {
                dltbDatasetIds.add(id);
            }
        }
        if (dltbDatasetIds.size() == 0) {
            throw new RuntimeException("数据集未赋码");
        }

        List<String> dltbIDs = new ArrayList<>();
        // One filter is shared by all datasets. Its geometry is parsed once from WKT, and its
        // sub-fields are reset to each class's OID field so that only object ids are read.
        SpatialQueryFilter queryFilter = new SpatialQueryFilter();
        queryFilter.setGeometry(GeometryFunc.createGeometry(filter.getGeometry()));
        //查询每个图层的查询结果
        for (String datasetId : dltbDatasetIds) {
            DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
            // A workspace is opened per dataset. The finally block releases the cursor and closes
            // the workspace on every exit, including the continue taken when the class fails to
            // open.
            IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
            IFeatureCursor cursor = null;
            try {
                IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
                if (featureClass == null) {
                    log.error(datasetNameInfo.getName() + "打开失败");
                    continue;
                }

                queryFilter.setSubFields(featureClass.getOidFieldName());
                cursor = featureClass.searchFeature(queryFilter);
                IFeature feature = cursor.nextFeature();
                while (feature != null) {
                    // Ids are built as datasetId-objectId, the same form that the query methods
                    // later split at the last hyphen.
                    dltbIDs.add(datasetId + "-" + feature.getObjectId());
                    feature = cursor.nextFeature();
                }
            } catch (Exception e) {
                log.error(datasetNameInfo.getName() + "查询失败", e);
            } finally {
                if (cursor != null) {
                    cursor.release();
                }
                if (workspace != null) {
                    workspace.close();
                }
            }
        }
        return dltbIDs;
    }

    /**
     * 转换实体图斑
     *
     * @param node           节点
     * @param allEntityClass 所有实体分类
     * @return 结果
     */
    private EntityDTO convert2EntityRecord(Node node, List<CodeEntityClass> allEntityClass) {
        // The node's node_id is reported as the original patch id. The class is found by code and
        // its parent by pid; when no class matches, the raw code is used as the class name.
        EntityDTO entityDTO = new EntityDTO();

        entityDTO.setEntityID(valueOf(node.get(CodingConstants.N_EntityID)));
        entityDTO.setEntityName(valueOf(node.get(CodingConstants.N_node_name)));
        //初始地类图斑ID
        entityDTO.setOriginalDltbID(valueOf(node.get(CodingConstants.N_node_id)));
        String classID = valueOf(node.get(CodingConstants.N_EntityClass));
        entityDTO.setClassID(classID);
        CodeEntityClass codeEntityClass = ListUtil.find(allEntityClass, c -> StringUtil.equals(classID, c.getCode()));
        if (codeEntityClass != null) {
            entityDTO.setClassName(codeEntityClass.getName());
            //父类名称
            CodeEntityClass pEntityClass = ListUtil.find(allEntityClass, c -> StringUtil.equals(c.getId(), codeEntityClass.getPid()));
            if (pEntityClass != null) {
                entityDTO.setParentClassName(pEntityClass.getName());
            }
        } else {
            entityDTO.setClassName(classID);
        }
        return entityDTO;
    }

    /**
     * 转换图斑
     *
     * @param node               节点
     * @param allBizCodeDictValues 字典
     * @param allEntityClass     实体类型
     * @param dlbmColorMap       地类编码颜色色值
     * @return 结果
     */
    private TbDTO convert2TbDTO(Node node, List<DmDictValueDTO> allBizCodeDictValues,
                                List<CodeEntityClass> allEntityClass, Map<String, String> dlbmColorMap) {
        // The node_class property decides the result type. Entity nodes become DltbDTO with
        // land-class, region and color data, and all other nodes become plain business TbDTO with
        // their tbly.
        TbDTO tbDTO;
        String node_class = valueOf(node.get(CodingConstants.N_node_class));
        if (CodingConstants.TAG_ENTITY.equals(node_class)) {
            DltbDTO dltbDTO = new DltbDTO();
            //地类图斑
            dltbDTO.setName(valueOf(node.get(CodingConstants.N_node_name)));
            dltbDTO.setTbType(TbTypeEnum.DLTB);
            dltbDTO.setEntityID(valueOf(node.get(CodingConstants.N_EntityID)));
            dltbDTO.setBsm(valueOf(node.get(CodingConstants.N_bsm)));
            dltbDTO.setDlbm(valueOf(node.get(CodingConstants.N_dlbm)));
            dltbDTO.setXzqdm(valueOf(node.get(CodingConstants.N_xzqdm)));
            String classID = valueOf(node.get(CodingConstants.N_EntityClass));
            dltbDTO.setEntityClassID(classID);
            CodeEntityClass codeEntityClass = ListUtil.find(allEntityClass, c -> StringUtil.equals(classID, c.getCode()));
            if (codeEntityClass != null) {
                dltbDTO.setEntityClassName(codeEntityClass.getName());
            } else {
                dltbDTO.setEntityClassName(classID);
            }

            //设置颜色编码
            if (dlbmColorMap.containsKey(dltbDTO.getDlbm())) {
                dltbDTO.setColor(dlbmColorMap.get(dltbDTO.getDlbm()));
            }
            //实体状态颜色
            dltbDTO.setEntityStatusColor(null);
            tbDTO = dltbDTO;
        } else {
            //业务图斑
            tbDTO = new TbDTO();
            tbDTO.setTbType(TbTypeEnum.BizTB);

            tbDTO.setTbly(valueOf(node.get("tbly")));
        }

        tbDTO.setTbID(valueOf(node.get(CodingConstants.N_node_id)));
        tbDTO.setYear(valueOf(node.get(CodingConstants.N_year)));
        tbDTO.setBizCode(valueOf(node.get(CodingConstants.N_ywlx)));
        // The business name starts out as the raw ywlx code and is replaced only if the
        // classification dictionary has a matching entry.
        tbDTO.setBizName(tbDTO.getBizCode());
        tbDTO.setTbbh(valueOf(node.get(CodingConstants.N_tbbh)));
        tbDTO.setTbmj(valueOfDouble(node.get(CodingConstants.N_tbmj)));

        //图斑表名
        int idx = tbDTO.getTbID().lastIndexOf("-");
        if (idx > 0) {
            try {
                String datasetId = tbDTO.getTbID().substring(0, idx);
                DatasetNameInfo nameInfo = new DatasetNameInfo(datasetId);
                tbDTO.setTbTableName(nameInfo.getShortName());
            } catch (Exception e) {
                log.error(tbDTO.getTbID(), e);
            }
        }

        //业务类型
        String classID = tbDTO.getBizCode();
        // The matching dictionary entry gives the business name. Its parent gives the group, and
        // when that parent has a parent of its own, the group moves up to it. For example, in a
        // chain A > B > C, business code C is grouped under A.
        DmDictValueDTO codeValue = ListUtil.find(allBizCodeDictValues, c -> StringUtil.equals(classID, c.getCode()));
        if (codeValue != null) {
            tbDTO.setBizName(codeValue.getName());
            //获取业务分组信息
            DmDictValueDTO groupCodeValue = ListUtil.find(allBizCodeDictValues, c -> c.getId().equals(codeValue.getFatherId()));
            if (groupCodeValue != null) {
                tbDTO.setBizGroupCode(groupCodeValue.getCode());
                tbDTO.setBizGroupName(groupCodeValue.getName());

                //存在第3级别
                Long pid = groupCodeValue.getFatherId();
                groupCodeValue = ListUtil.find(allBizCodeDictValues, c -> c.getId().equals(pid));
                if (groupCodeValue != null) {
                    //此处取上一级分组
                    tbDTO.setBizGroupCode(groupCodeValue.getCode());
                    tbDTO.setBizGroupName(groupCodeValue.getName());
                }
            }
        }

        // Business patches never have a name set above, so they take the business name. Entity
        // patches fall back to it only when node_name was null.
        if (tbDTO.getName() == null) {
            tbDTO.setName(tbDTO.getBizName());
        }

        return tbDTO;
    }

    /**
     * 转换图斑关系
     *
     * @param relationship     关系
     * @param relationDictValue 关系字典树
     * @return 结果
     */
    private TbRelationDTO convert2RelationDTO(Relationship relationship, DmDictValueDTO relationDictValue) {
        // Properties are read as a plain Java map, so mj, yygx and edge_class arrive as ordinary
        // values and are handled by the plain-object branches of valueOf and valueOfDouble.
        Map<String, Object> edgeValues = relationship.asMap();
        TbRelationDTO relationDto = new TbRelationDTO();
        relationDto.setMj(valueOfDouble(edgeValues.get(CodingConstants.E_mj)));
        // With a yygx value, the code doubles as the display name until the dictionary supplies
        // one. Without it, the edge_name property is used as the name and the code stays null.
        if (edgeValues.get(CodingConstants.E_yygx) != null) {
            relationDto.setRelationCode(edgeValues.get(CodingConstants.E_yygx).toString());
            relationDto.setRelationName(relationDto.getRelationCode());
        } else {
            relationDto.setRelationName(valueOf(edgeValues.get(CodingConstants.E_edge_name)));
        }
        if (edgeValues.get(CodingConstants.E_edge_class) != null) {
            relationDto.setRelationClass(edgeValues.get(CodingConstants.E_edge_class).toString());
            relationDto.setRelationClassName(relationDto.getRelationClass());
        }
        // The dictionary tree has two levels: root children are matched by relation class, and
        // their children by relation code. A miss at either level keeps the raw values.
        if (relationDictValue != null) {
            String groupClassID = relationDto.getRelationClass();
            DmDictValueDTO groupCodeValue = ListUtil.find(relationDictValue.getChildren(), c -> StringUtil.equals(groupClassID, c.getCode()));
            if (groupCodeValue != null) {
                relationDto.setRelationClassName(groupCodeValue.getName());
                String classID = relationDto.getRelationCode();
                DmDictValueDTO codeValue = ListUtil.find(groupCodeValue.getChildren(), c -> StringUtil.equals(classID, c.getCode()));
                if (codeValue != null) {
                    relationDto.setRelationName(codeValue.getName());
                }
            }
        }
        return relationDto;
    }

    /**
     * Converts a driver Value or any other object to a string, and gives null for a Java null or a
     * graph NULL. For example, IntegerValue 2020 gives "2020" and FloatValue 12.5 gives "12.5".
     * Other value types fall back to toString.
     */
    private String valueOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Value) {
            if (((Value) value).isNull()) {
                return null;
            }
            if (value instanceof StringValue) {
                return ((StringValue) value).asString();
            } else if (value instanceof FloatValue) {
                return String.valueOf(((FloatValue) value).asDouble());
            } else if (value instanceof IntegerValue) {
                return String.valueOf(((IntegerValue) value).asLong());
            }
        }
        return value.toString();
    }

    /**
     * Converts driver values, numbers and numeric strings to double. Null, graph NULL and anything
     * that fails to parse give 0. For example, "3.5" gives 3.5, a Long 3 read from a property map
     * goes through toString and gives 3.0, and "abc" gives 0.0.
     */
    private double valueOfDouble(Object value) {
        if (value == null) {
            return 0D;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        try {
            if (value instanceof Value) {
                if (((Value) value).isNull()) {
                    return 0D;
                }
                if (value instanceof StringValue) {
                    return Double.parseDouble(((StringValue) value).asString());
                } else if (value instanceof FloatValue) {
                    return ((FloatValue) value).asDouble();
                } else if (value instanceof IntegerValue) {
                    return Double.valueOf(((IntegerValue) value).asLong());
                }
            }
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return 0D;
        }
    }

    /**
     * A new driver is built from the default Neo4j graph data source with basic authentication on
     * every call. Callers close it through try-with-resources, and the call fails if no default
     * source is configured.
     */
    private Driver getNeo4jDriver() {
        //获取默认的图数据库配置
        DataSourceDTO dataSourceDTO = dataSourceManager.getDefaultDataSource(DataStoreTypeEnum.GraphDatabase.getValue(), DataSourceTypeEnum.Neo4j.getValue());
        Assert.notNull(dataSourceDTO, "未配置默认图库");
        return GraphDatabase.driver(dataSourceDTO.getUrl(), AuthTokens.basic(dataSourceDTO.getUserName(), dataSourceDTO.getPassword()));
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. Path.startsWith
     * compares whole name segments, so /data/a does not contain /data/ab/x. A null folder or an
     * I/O error counts as not inside.
     */
    private boolean isInFolder(String folder, File file) {
        if (folder == null) {
            return false;
        }
        try {
            return file.getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Field names are lowercased and checked against invisibleFields. The index is stepped back
     * after each removal so that the field shifted into that slot is checked too. For example,
     * FID, OBJECTID, NAME loses FID and then OBJECTID, and keeps NAME.
     */
    private void removeQueryReturnFields(DataQueryResult queryResult) {
        if (queryResult == null || queryResult.getFields() == null) {
            return;
        }
        for (int i = 0; i < queryResult.getFields().size(); i++) {
            ReturnField returnField = queryResult.getFields().get(i);
            if (invisibleFields.contains(returnField.getName().toLowerCase())) {
                queryResult.getFields().remove(i);
                i--;
            }
        }
    }
}
