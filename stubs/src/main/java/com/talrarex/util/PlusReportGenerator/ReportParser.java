/*
 * Stand-in of the host platform's report-template parser (com.talrarex.util.PlusReportGenerator.ReportParser).
 * A template is XML, for example:
 *   <report>
 *     <title>Rozliczenie delegacji ${dane_podstawowe.Numer_delegacji}</title>
 *     <text>Cel: ${dane_podstawowe.cel}</text>
 *     <table source="trasa" columns="wmiej,wdata" headers="Wyjazd,Data"/>
 *   </report>
 * ${source.field} is the value of field in the data source of that name ("" when absent).
 * A table's rows are the ";"-separated values of its source's columns (the i-th value of each
 * column makes row i).
 */
package com.talrarex.util.PlusReportGenerator;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ReportParser {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)\\}");

    public ReportParsedData parsePdfSchema(Map<String, Map<String, Object>> dataSources, String schemaText) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(schemaText))).getDocumentElement();
        ReportParsedData data = new ReportParsedData();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            String kind = element.getTagName();
            if (kind.equals("title") || kind.equals("text")) {
                data.blocks.add(new ReportParsedData.Block(kind, fill(dataSources, element.getTextContent().trim()), null, null));
            } else if (kind.equals("table")) {
                Map<String, Object> source = dataSources.get(element.getAttribute("source"));
                List<String> columns = Arrays.asList(element.getAttribute("columns").split(","));
                String[] headerTexts = element.getAttribute("headers").split(",", -1);
                List<String> headers = new ArrayList<String>();
                for (int c = 0; c < columns.size(); c++) {
                    headers.add(c < headerTexts.length ? fill(dataSources, headerTexts[c].trim()) : "");
                }
                List<List<String>> cells = new ArrayList<List<String>>();
                int rowCount = 0;
                for (String column : columns) {
                    String value = source == null ? "" : text(source.get(column.trim()));
                    List<String> values = value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(";", -1));
                    cells.add(values);
                    rowCount = Math.max(rowCount, values.size());
                }
                List<List<String>> rows = new ArrayList<List<String>>();
                for (int r = 0; r < rowCount; r++) {
                    List<String> row = new ArrayList<String>();
                    for (List<String> values : cells) {
                        row.add(r < values.size() ? values.get(r) : "");
                    }
                    rows.add(row);
                }
                data.blocks.add(new ReportParsedData.Block(kind, null, headers, rows));
            } else {
                throw new IllegalArgumentException("Unknown report element <" + kind + ">");
            }
        }
        return data;
    }

    private static String fill(Map<String, Map<String, Object>> dataSources, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Map<String, Object> source = dataSources.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(source == null ? "" : text(source.get(m.group(2)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        return value.toString();
    }
}
