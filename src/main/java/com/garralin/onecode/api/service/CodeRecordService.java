/*
 * Stores one coding record per dataset id, reading records straight from the DAO and saving by
 * insert-or-update.
 */
package com.garralin.onecode.api.service;

import com.garralin.onecode.api.dao.CodeRecordDao;
import com.garralin.onecode.api.entity.CodeRecord;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class CodeRecordService {

    @Resource
    private CodeRecordDao codeRecordDao;

    public List<CodeRecord> getAll() {
        return codeRecordDao.selectAll();
    }

    public CodeRecord getCodeRecord(String datasetId) {
        return codeRecordDao.selectByPrimaryKey(datasetId);
    }

    /**
     * 编码记录
     * @param codeRecord
     */
    public void saveCodeRecord(CodeRecord codeRecord) {
        // Every save stamps the current time, then inserts when no record has this dataset id and
        // otherwise overwrites the stored row with the whole object.
        codeRecord.setCodingTime(new Date());
        CodeRecord existRecord = codeRecordDao.selectByPrimaryKey(codeRecord.getDatasetId());
        if (existRecord == null) {
            codeRecordDao.insert(codeRecord);
        }
        else {
            codeRecordDao.updateByPrimaryKey(codeRecord);
        }
    }
}
