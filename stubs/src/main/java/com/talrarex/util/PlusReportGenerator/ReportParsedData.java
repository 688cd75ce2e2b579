/*
 * Stand-in of the host platform's parsed report (com.talrarex.util.PlusReportGenerator.ReportParsedData):
 * the report's blocks with their data filled in, in page order (see ReportParser).
 */
package com.talrarex.util.PlusReportGenerator;

import java.util.ArrayList;
import java.util.List;

public class ReportParsedData {

    /** A heading, a paragraph or a table. */
    static class Block {
        final String kind;
        final String text;
        final List<String> headers;
        final List<List<String>> rows;

        Block(String kind, String text, List<String> headers, List<List<String>> rows) {
            this.kind = kind;
            this.text = text;
            this.headers = headers;
            this.rows = rows;
        }
    }

    final List<Block> blocks = new ArrayList<Block>();
}
