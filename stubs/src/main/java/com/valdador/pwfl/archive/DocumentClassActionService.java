/*
 * Stand-in of the host platform's service running the actions of a document class on an
 * archive event.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

public interface DocumentClassActionService {

    void executeArchiveActions(WfDocument document, DocumentEventTypes eventType);
}
