/*
 * Stand-in of the host platform's archive document class service.
 */
package com.valdador.pwfl.archive;

public interface DocumentClassService {

    DocumentClass getDocumentClass(String name);

    DocumentClass get(Long id);
}
