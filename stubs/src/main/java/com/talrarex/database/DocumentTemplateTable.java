/*
 * Stand-in of the host platform's document template (a row of document_templates).
 */
package com.talrarex.database;

public class DocumentTemplateTable {

    private final Long id;
    private final String templatePath;

    public DocumentTemplateTable(Long id, String templatePath) {
        this.id = id;
        this.templatePath = templatePath;
    }

    public Long getId() {
        return id;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
