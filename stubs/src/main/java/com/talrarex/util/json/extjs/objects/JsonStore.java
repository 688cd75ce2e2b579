/*
 * Stand-in of the host platform's ExtJS store payload (com.talrarex.util.json.extjs.objects.JsonStore):
 * the records and their count.
 */
package com.talrarex.util.json.extjs.objects;

import java.util.List;
import java.util.Map;

public class JsonStore {

    private int totalCount;
    private List<Map<String, String>> records;

    public void setRecords(List<Map<String, String>> records) {
        this.records = records;
        this.totalCount = records == null ? 0 : records.size();
    }
}
