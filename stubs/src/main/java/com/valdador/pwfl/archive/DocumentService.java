/*
 * Stand-in of the host platform's archive document service.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface DocumentService {

    WfDocument addDocument(DocumentDefinition definition);

    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

    void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId);

    void detachDocumentFromProcess(WfDocument document, String processId);

    WfDocument getDocument(Long id);

    void deleteDocument(WfDocument document);
}
