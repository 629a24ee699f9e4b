/*
 * Keeps a tree of entity classes stored as flat rows linked by parent id, each with a name, code,
 * level and an optional JSON list of special datasets. Readers load every row with selectAll and
 * build the tree in memory, either by grouping on pid or by recursive keyword filtering, decoding
 * each row's JSON through setEntityClassConfig. Excel import replaces the whole table from a sheet
 * where column position gives the level and the last column holds the code, and export writes the
 * same layout back.
 */
package com.garralin.onecode.api.service;

import cn.hutool.core.convert.NumberChineseFormatter;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.onecode.api.dao.CodeEntityClassDao;
import com.garralin.onecode.api.dto.EntityClassEditDTO;
import com.garralin.onecode.api.dto.EntityClassSpecialDataDTO;
import com.garralin.onecode.api.entity.CodeEntityClass;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

@Service
public class CodeEntityClassService {

    private static final Logger log = LoggerFactory.getLogger(CodeEntityClassService.class);

    @Resource
    private CodeEntityClassDao codeEntityClassDao;


    /**
     * 获取实体分类列表
     *
     * @return
     */
    public List<CodeEntityClass> list() {
        List<CodeEntityClass> entityClassList = codeEntityClassDao.selectAll();
        entityClassList.forEach(this::setEntityClassConfig);
        return entityClassList;
    }

    /**
     * 获取实体分类 树形结构
     *
     * @return
     */
    public List<CodeEntityClass> tree() {
        List<CodeEntityClass> entityClassList = codeEntityClassDao.selectAll();
        // 按照 pid 分组
        Map<String, List<CodeEntityClass>> map = entityClassList.stream().collect(Collectors.groupingBy(c -> c.getPid() == null ? "" : c.getPid()));
        // A null pid is grouped under the empty key, so rows with null or empty pid are both top
        // level. Leaves get a null children list because map.get finds no group for them.
        for (CodeEntityClass codeEntityClass : entityClassList) {
            setEntityClassConfig(codeEntityClass);
            // The method returns null, not an empty list, when no row is top level.
            codeEntityClass.setChildren(map.get(codeEntityClass.getId()));
        }
        // pid 为空的为顶层
        return map.get("");
    }


    /**
     * 获取末级实体分类的名称与编码对照
     *
     * @return
     */
    public Map<String, String> getClassNames() {
        List<CodeEntityClass> entityClassList = codeEntityClassDao.selectAll();
        Map<String, String> classNameMap = new HashMap<>();
        for (CodeEntityClass codeEntityClass : entityClassList) {
            // Keeps only leaf rows that have a code: a row is skipped when its code is empty or
            // some row names it as parent. Rows sharing a name overwrite each other, so the last
            // one read wins.
            if (StringUtil.isEmpty(codeEntityClass.getCode()) || ListUtil.exist(entityClassList, c -> codeEntityClass.getId().equals(c.getPid()))) {
                continue;
            }
            classNameMap.put(codeEntityClass.getName(), codeEntityClass.getCode());
        }
        return classNameMap;
    }


    /**
     * An empty keyword returns the whole tree; otherwise a node is kept if its name contains the
     * keyword ignoring case, its code equals it exactly, or any descendant is kept.
     */
    public List<CodeEntityClass> getEntityClassTree(String keyword) {
        List<CodeEntityClass> allClass = codeEntityClassDao.selectAll();
        if (allClass == null || allClass.size() == 0)
            return new ArrayList<>();
        allClass.forEach(this::setEntityClassConfig);
        return completeChildren(allClass, "", keyword);
    }


    /**
     * 导入实体分类代码excel
     *
     * @param file
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Boolean importEntityClass(MultipartFile file) {
        List<CodeEntityClass> list = new ArrayList<>();
        InputStream inputStream = null;
        try {
            inputStream = file.getInputStream();
            List<Map> dataList = EasyExcel.read(inputStream).sheet().sheetNo(0).headRowNumber(1).doReadSync();
            Map<Integer, String> levelPidMap = new HashMap<>(0);
            dataList.forEach(m -> {
                CodeEntityClass entityClass = new CodeEntityClass();
                entityClass.setId(UUID.randomUUID().toString().replace("-", ""));
                // Cells are walked in the map's value order: the last cell sets the code, and each
                // non-blank earlier cell sets the name and level as position plus one, so the
                // rightmost filled cell wins. Cells ["", "Roads", "010200"] give name Roads, level
                // 2, code 010200.
                Object[] values = m.values().toArray();
                for (int i = 0; i < values.length; i++) {
                    if (!StringUtil.isEmptyOrWhiteSpace(values[i] == null ? null : values[i].toString())) {
                        if (i == m.values().size() - 1) {
                            entityClass.setCode(values[i].toString());
                        } else {
                            entityClass.setName(values[i].toString());
                            entityClass.setLevel(i + 1);
                        }
                    }
                }
                // levelPidMap holds the id of the latest row seen at each level, so a row's parent
                // is the most recent row one level up and rows must arrive in depth-first order. A
                // at level 1 gets pid "" since no level 0 exists; B and a later C at level 2 both
                // get A's id.
                levelPidMap.put(entityClass.getLevel(), entityClass.getId());
                entityClass.setPid(levelPidMap.getOrDefault(entityClass.getLevel() - 1, ""));
                list.add(entityClass);
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件解析异常！" + e.getMessage());
        } finally {
            ObjectCloseUtil.close(inputStream);
        }
        // The table is wiped and refilled only when the sheet gave rows, in one transaction; an
        // empty sheet keeps the existing data and returns false.
        if (list.size() > 0) {
            codeEntityClassDao.deleteAll();
            codeEntityClassDao.batchInsert(list);
        }
        return list.size() > 0;
    }


    /**
     * excel导出实体分类
     */
    public void exportEntityClass() {
        List<CodeEntityClass> allClass = codeEntityClassDao.selectAll();
        if (allClass == null || allClass.size() == 0)
            return;
        // maxLevel sets the columns: one name column per level plus a final code column. With
        // maxLevel 3 the header is 一级类, 二级类, 三级类, 6位分类码, the layout import reads.
        Integer maxLevel = codeEntityClassDao.queryMaxLevel();
        List<List<Object>> data = new LinkedList<>();
        List<Object> title = new LinkedList<>();
        for (int i = 0; i < maxLevel + 1; i++) {
            if (i == maxLevel)
                title.add("6位分类码");
            else {
                String number = NumberChineseFormatter.format(i + 1, false);
                title.add(String.format("%s级类", number));
            }
        }
        data.add(title);
        for (CodeEntityClass entityClass : allClass) {
            List<Object> item = new LinkedList<>();
            // Each row puts its name under its level, its code in the last column and blanks
            // elsewhere: a level-2 row with maxLevel 3 becomes ["", name, "", code].
            for (int i = 0; i < maxLevel + 1; i++) {
                if (i + 1 == entityClass.getLevel())
                    item.add(entityClass.getName());
                else if (i == maxLevel)
                    item.add(entityClass.getCode());
                else
                    item.add("");
            }
            data.add(item);
        }
        DownloadUtil.downloadExcelFile("实体分类代码.xlsx", data);
    }

    public CodeEntityClass getEntityClass(String id) {
        CodeEntityClass codeEntityClass = codeEntityClassDao.selectByPrimaryKey(id);
        if (codeEntityClass == null) {
            return null;
        }
        setEntityClassConfig(codeEntityClass);
        return codeEntityClass;
    }

    /**
     * Updates only code, name and, when given, the special datasets of an existing row; a null
     * list keeps the stored JSON. Spring's Assert throws IllegalArgumentException on an empty
     * field or unknown id.
     */
    public void saveEntityClass(EntityClassEditDTO entityClassEditDTO) {
        Assert.isTrue(StringUtil.isNotEmpty(entityClassEditDTO.getCode()), "编码不能为空");
        Assert.isTrue(StringUtil.isNotEmpty(entityClassEditDTO.getName()), "名称不能为空");
        CodeEntityClass existCodeEntityClass = codeEntityClassDao.selectByPrimaryKey(entityClassEditDTO.getId());
        Assert.notNull(existCodeEntityClass, "实体分类不存在");
        // 判断编码是否重复
        if (!entityClassEditDTO.getCode().equals(existCodeEntityClass.getCode())) {
            CodeEntityClass codeEntityClass = codeEntityClassDao.selectByCode(entityClassEditDTO.getCode());
            if (codeEntityClass != null) {
                throw new RuntimeException(entityClassEditDTO.getCode() + "编码已存在");
            }
        }
        existCodeEntityClass.setCode(entityClassEditDTO.getCode());
        existCodeEntityClass.setName(entityClassEditDTO.getName());
        if (entityClassEditDTO.getSpecialDatasets() != null) {
            existCodeEntityClass.setStrSpecialDatasets(JSON.toJSONString(entityClassEditDTO.getSpecialDatasets()));
        }
        codeEntityClassDao.updateByPrimaryKey(existCodeEntityClass);
    }

    /**
     * Deletes the node and every descendant in one batch; an unknown id or empty table does
     * nothing.
     */
    public void deleteEntityClass(String id) {
        List<CodeEntityClass> entityClassList = codeEntityClassDao.selectAll();
        if (entityClassList == null || entityClassList.size() == 0)
            return;
        CodeEntityClass codeEntityClass = ListUtil.find(entityClassList, c -> c.getId().equals(id));
        if (codeEntityClass == null) {
            return;
        }
        // 按照 pid 分组
        Map<String, List<CodeEntityClass>> map = entityClassList.stream().collect(Collectors.groupingBy(c -> c.getPid() == null ? "" : c.getPid()));
        //获取下面的所有子节点
        List<CodeEntityClass> subList = getAllSubEntityClass(codeEntityClass, map);

        List<String> ids = new ArrayList<>();
        ids.add(codeEntityClass.getId());
        ids.addAll(ListUtil.convertAll(subList, c -> c.getId()));
        codeEntityClassDao.batchDeleteByIds(ids);
    }

    /**
     * 获取所有子节点(递归)
     *
     * @param codeEntityClass
     * @param classGroups
     * @return
     */
    private List<CodeEntityClass> getAllSubEntityClass(CodeEntityClass codeEntityClass, Map<String, List<CodeEntityClass>> classGroups) {
        // Collects descendants depth-first, each child before its own subtree: with A→B→C and A→D,
        // calling for A yields B, C, D.
        List<CodeEntityClass> result = new ArrayList<>();
        List<CodeEntityClass> subList = classGroups.get(codeEntityClass.getId());
        if (subList == null) {
            return result;
        }
        for (CodeEntityClass sub : subList) {
            result.add(sub);
            if (!classGroups.containsKey(sub.getId())) {
                continue;
            }
            result.addAll(getAllSubEntityClass(sub, classGroups));
        }
        return result;
    }


    /**
     * A parse error is logged under the row's code and leaves specialDatasets unchanged, so one
     * bad row does not fail a whole listing.
     */
    private void setEntityClassConfig(CodeEntityClass entityClass) {
        try {
            if (StringUtil.isNotEmpty(entityClass.getStrSpecialDatasets())) {
                entityClass.setSpecialDatasets(JSONArray.parseArray(entityClass.getStrSpecialDatasets(), EntityClassSpecialDataDTO.class));
            }
        } catch (Exception e) {
            log.error(entityClass.getCode(), e);
        }
    }

    /**
     * Children are built before deciding whether to keep a node, so a match deep down keeps all
     * its ancestors.
     */
    private List<CodeEntityClass> completeChildren(List<CodeEntityClass> allEntityClass, String pId, String keyword) {
        List<CodeEntityClass> dtoList = new ArrayList<>();

        List<CodeEntityClass> subEntityClass = ListUtil.findAll(allEntityClass, t -> StringUtil.equals(pId, t.getPid()));
        for (CodeEntityClass entityClass : subEntityClass) {
            List<CodeEntityClass> children = completeChildren(allEntityClass, entityClass.getId(), keyword);
            // A node is reset to no children and gets its filtered children back only when kept.
            entityClass.setChildren(new ArrayList<>());

            if (StringUtil.isEmpty(keyword) || entityClass.getName().toLowerCase().contains(keyword.toLowerCase()) || entityClass.getCode().equals(keyword) || children.size() > 0) {
                entityClass.setChildren(children);
                dtoList.add(entityClass);
            }

            // count is the number of kept nodes in the subtree including this one: a node whose
            // kept children count 1 and 3 gets 5.
            if (entityClass.getChildren().size() == 0) {
                entityClass.setCount(1);
            }
            else {
                int count = 1;
                for (CodeEntityClass child : entityClass.getChildren()) {
                    count += child.getCount();
                }
                entityClass.setCount(count);
            }
        }

        return dtoList;
    }
}
