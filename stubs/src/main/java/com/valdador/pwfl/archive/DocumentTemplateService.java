/*
 * Stand-in of the host platform's document template service.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

public interface DocumentTemplateService {

    DocumentTemplateTable getByName(String name);

    DocumentTemplateTable get(Long id);
}
