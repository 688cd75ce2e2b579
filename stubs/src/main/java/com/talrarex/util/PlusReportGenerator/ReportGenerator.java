/*
 * Stand-in of the host platform's report writer (com.talrarex.util.PlusReportGenerator.ReportGenerator):
 * a parsed report as an A4 PDF (OpenPDF).
 */
package com.talrarex.util.PlusReportGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class ReportGenerator {

    /** Writes the PDF and closes the stream. */
    public void createRaport(ReportParsedData data, OutputStream out) throws DocumentException, IOException {
        // the standard fonts in the Central European code page carry the Polish letters
        Font plain = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED), 10);
        BaseFont boldFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1250, BaseFont.NOT_EMBEDDED);
        Font bold = new Font(boldFont, 10);
        Font heading = new Font(boldFont, 14);
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        for (ReportParsedData.Block block : data.blocks) {
            if (block.kind.equals("table")) {
                PdfPTable table = new PdfPTable(block.headers.size());
                table.setWidthPercentage(100);
                table.setSpacingBefore(6);
                table.setSpacingAfter(6);
                for (String header : block.headers) {
                    table.addCell(new PdfPCell(new Phrase(header, bold)));
                }
                for (List<String> row : block.rows) {
                    for (String cell : row) {
                        table.addCell(new PdfPCell(new Phrase(cell, plain)));
                    }
                }
                document.add(table);
            } else {
                Paragraph paragraph = new Paragraph(block.text, block.kind.equals("title") ? heading : plain);
                paragraph.setSpacingAfter(block.kind.equals("title") ? 10 : 4);
                document.add(paragraph);
            }
        }
        document.close();
    }
}
