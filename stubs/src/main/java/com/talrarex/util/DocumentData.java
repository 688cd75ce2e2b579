/*
 * Stand-in of the host platform's archived document as the old DAO layer gives it: the file id
 * and index values.
 */
package com.talrarex.util;

import java.util.List;

public class DocumentData {

    private final long lFileId;
    private final List<IndexData> alIndecies;

    public DocumentData(long lFileId, List<IndexData> alIndecies) {
        this.lFileId = lFileId;
        this.alIndecies = alIndecies;
    }

    public long getLFileId() {
        return lFileId;
    }

    public List<IndexData> getAlIndecies() {
        return alIndecies;
    }
}
