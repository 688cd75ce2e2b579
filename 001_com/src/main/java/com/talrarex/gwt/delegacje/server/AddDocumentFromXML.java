/*
 * Builds a PDF from a stored report template filled with caller-supplied data sources. It files
 * the PDF in the document archive and attaches it to a workflow activity. The three public entry
 * points each look up a template by name and the class "Dokumenty rozliczenia delegacji", then
 * pass both ids as strings to MyAddDocumentFromXMLTemplate. That method reads the template file,
 * parses it with ReportParser, renders it to a temporary file with ReportGenerator, archives and
 * attaches the result, runs archive actions and deletes the temporary file. When delDoc is set,
 * documents that were on the activity beforehand go to RemoveDocumentFromClass, which deletes
 * those of that class uploaded by "admin".
 */
package com.talrarex.gwt.delegacje.server;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.PlusReportGenerator.ReportGenerator;
import com.talrarex.util.PlusReportGenerator.ReportParsedData;
import com.talrarex.util.PlusReportGenerator.ReportParser;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class AddDocumentFromXML {
	/**
	 * Shared by every static method here; errors are logged through it rather than returned.
	 */
	static Logger log = Logger.getLogger(AddDocumentFromXML.class);

	public AddDocumentFromXML() {

	}

	/**
	 * Entry point for the foreign settlement template. A missing template, a missing class, or any
	 * exception from generation is logged and swallowed, so the caller gets no signal that nothing
	 * was attached.
	 */
	public static void AddDocumentFromXMLDelZagra(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap, boolean delDoc) {
		try {
			DocumentTemplateTable documentTemplate = ServiceFactory.getDocumentTemplateService().getByName("Rozliczenie delegacji zagranicznej xml");
			// sprawdz czy znaleziono szablon
			if (documentTemplate == null) {
				log.error("documentTemplate 'Rozliczenie delegacji zagranicznej xml' = null");
			} else {
				DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass("Dokumenty rozliczenia delegacji");
				if (docClass == null) {
					log.error("DocClass 'Dokumenty rozliczenia delegacji' = null");
				} else {
					// Both ids are turned into strings only because MyAddDocumentFromXMLTemplate
					// parses them back with Long.valueOf and re-reads both records by id.
					String DocClassId = docClass.getId().toString();
					String documentTemplateStr = documentTemplate.getId().toString();

					log.debug("processId: " + processId + ", activityId: " + activityId + ", DocClassId: " + DocClassId + "documentTemplateStr: " + documentTemplateStr);

					AddDocumentFromXML.MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplateStr, "OPIS", dataSourcesMap, "Rozliczenie delegacji zagranicznej.", delDoc);

					log.debug("Stworzono i podpieto dokument rozliczenia delegacji zagranicznej");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Same flow as AddDocumentFromXMLDelZagra; only the template name, the description string and
	 * the log texts differ.
	 */
	public static void AddDocumentFromXMLDelKraj(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap, boolean delDoc) {
		try {
			DocumentTemplateTable documentTemplate = ServiceFactory.getDocumentTemplateService().getByName("Rozliczenie delegacji krajowej xml");
			// sprawdz czy znaleziono szablon
			if (documentTemplate == null) {
				log.error("documentTemplate 'Rozliczenie delegacji krajowej xml' = null");
			} else {
				DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass("Dokumenty rozliczenia delegacji");
				if (docClass == null) {
					log.error("DocClass 'Dokumenty rozliczenia delegacji' = null");
				} else {
					String DocClassId = docClass.getId().toString();
					String documentTemplateStr = documentTemplate.getId().toString();

					log.debug("processId: " + processId + ", activityId: " + activityId + ", DocClassId: " + DocClassId + "documentTemplateStr: " + documentTemplateStr);

					AddDocumentFromXML.MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplateStr, "OPIS", dataSourcesMap, "Rozliczenie delegacji krajowej.", delDoc);

					log.debug("Stworzono i podpieto dokument rozliczenia delegacji krajowej");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Unlike the other entry points, both lookups run outside the try, so a missing template or
	 * class surfaces as a NullPointerException to the caller. delDoc is always true here.
	 */
	public static void AddDocumentFromXMLEwidencjaPojazdu(String processId, String activityId, HashMap<String, Map<String, Object>> dataSourcesMap) {
		DocumentTemplateTable documentTemplate = ServiceFactory.getDocumentTemplateService().getByName("Szablon ewidencji pojazdu xml");

		String DocClassId = ServiceFactory.getDocumentClassService().getDocumentClass("Dokumenty rozliczenia delegacji").getId().toString();
		try {

			AddDocumentFromXML.MyAddDocumentFromXMLTemplate(processId, activityId, DocClassId, documentTemplate.getId().toString(), "OPIS", dataSourcesMap, "Dokument ewidencji przebiegu pojazdu.", true);
			log.debug("Stworzono i podpieto dokument Ewidencji pojazdu");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Preconditions: sTemplateId and sDocClassId must parse as longs, and the activity context
	 * must contain "Initiator", whose toString names the user the document is attached for. A
	 * template id with no record returns quietly after logging. Every other failure is logged and
	 * rethrown.
	 */
	public static void MyAddDocumentFromXMLTemplate(String processId, String activityId, String sDocClassId, String sTemplateId, String sDescription, Map<String, Map<String, Object>> dataSourcesMap, String OpisDokumentu, boolean delDoc) throws Exception {
		try {
			log.info("***************************MyAddDocumentFromXMLTemplate********************************");

			// Read up front but only consulted at attach time for the "Initiator" entry.
			Map<String, Object> activityContextMap = ServiceFactory.getActivityService().getActivityContext(processId, activityId);

			DocumentTemplateTable documentTemplate = ServiceFactory.getDocumentTemplateService().get(Long.valueOf(sTemplateId));
			if (documentTemplate == null) {
				log.error("Nie można pobrać definicji szablonu o id:" + sTemplateId);
				return;
			}
			String sPdfSchemePath = documentTemplate.getTemplatePath();

			String pdfSchema = "";

			// wczytaj template raportu
			try {
				FileInputStream fis = new FileInputStream(sPdfSchemePath);
				BufferedInputStream bis = new BufferedInputStream(fis);
				// Decodes the template as UTF-8. Each line is trimmed and rejoined with "\n", so
				// indentation is dropped: "  <a>" becomes "<a>\n".
				BufferedReader d = new BufferedReader(new InputStreamReader(bis, "UTF8"));
				String sLine = null;
				pdfSchema = "";
				while ((sLine = d.readLine()) != null) {
					sLine = sLine.trim();
					pdfSchema = pdfSchema + sLine + "\n";
				}
				fis.close();
			} catch (FileNotFoundException e) {
				pdfSchema = "";
				log.error(e.getMessage(), e);
				// File errors are logged here and again by the outer catch before they propagate
				// to the caller.
				throw e;
			} catch (IOException e) {
				pdfSchema = "";
				log.error(e.getMessage(), e);
				throw e;
			}

			ReportParser reportParser = new ReportParser();
			// The parser merges the values in dataSourcesMap into the template text; the parsed
			// result is what ReportGenerator renders below.
			ReportParsedData reportParsedData = reportParser.parsePdfSchema(dataSourcesMap, pdfSchema);

			DocumentClass docClassTable = null;

			String docClassName = "";
			Long docClassId = null;
			// A null or blank class id is rejected with a readable message before Long.valueOf
			// could fail on it.
			if (sDocClassId == null || sDocClassId.trim().compareToIgnoreCase("") == 0) {
				throw new Exception("Nie udalo sie pobrac nazwy klasy dokumentow.");
			}
			docClassTable = (DocumentClass) ServiceFactory.getDocumentClassService().get(Long.valueOf(sDocClassId));
			if (docClassTable == null) {
				throw new Exception("Nie udalo sie pobrac informacji o klasie dokumentow: " + docClassName);
			}
			docClassId = docClassTable.getId();
			// Resolves the directory for the class id; a null or blank result aborts before any
			// temporary file is created.
			String docClassDir = Tools.GetFullDirPath(String.valueOf(docClassId));
			if (docClassDir == null || docClassDir.trim().compareToIgnoreCase("") == 0) {
				throw new Exception("Nie udalo sie pobrac sciezki katalogu klasy dokumentow o id: " + docClassId);
			}
			DocumentService documentService = ServiceFactory.getDocumentService();

			// The activity's documents are captured before the new one is added, so the later
			// delDoc cleanup only sees documents that existed beforehand and cannot remove the one
			// just attached.
			List<WfDocument> wfDocuments = FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, activityId, "documentClass");

			DocumentDefinition definition = new DocumentDefinition();

			// generowanie dokumentu, a konkretnie pliku tymczasowego
			ReportGenerator reportGenerator = new ReportGenerator();
			String sTempDir = Shark.getInstance().getProperties().getProperty("WorkingDirectory");
			// Eight random alphanumerics plus ".pdf", e.g. "a1B2c3D4.pdf", under the engine's
			// "WorkingDirectory" property; the same name is reused as the archived file name.
			String tmpName = String.format("%s.pdf", RandomStringUtils.randomAlphanumeric(8));
			String pathname = sTempDir + "/" + tmpName;
			File tmpFile = new File(pathname);
			log.debug("Tymczasowa sciezka pliku raportu: " + tmpFile.getAbsolutePath());

			InputStream is = null;
			try {
				// utworz raport w pliku tymczasowym
				reportGenerator.createRaport(reportParsedData, new FileOutputStream(tmpFile.getAbsolutePath()));

				// zaladuj nowo utworzony dokument
				is = new FileInputStream(tmpFile.getAbsolutePath());

				// Ustawiamy nowy dokument
				definition.setInputStream(is);
				// Filed under the resolved class with uploader "admin". That is exactly the
				// uploader RemoveDocumentFromClass matches, so documents produced here are the
				// ones a later delDoc run removes.
				definition.setDocumentClassId(docClassId);
				definition.setFileName(tmpName);
				definition.setDescription("");
				definition.setUserName("admin");

				definition.setInputStream(is);

				// Dodajemy dokument do archiwum

				WfDocument document = documentService.addDocument(definition);
				log.debug("Dokument " + document.getFile().getFileName() + " zostal dodany do archiwum, id dokumentu: " + document.getFile().getId());

				// dodanie dokumentu do procesu
				documentService.attachDocumentToProcess(document, activityContextMap.get("Initiator").toString(), processId, activityId);
				// Archive actions for NEW_DOCUMENT_IN_ARCHIVE run only after the document is both
				// archived and attached to the process.
				ServiceFactory.getDocumentClassActionService().executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);

				if (delDoc) {
					// Old documents are removed only after the new one is stored and attached; if
					// any earlier step throws, they stay in place.
					AddDocumentFromXML.RemoveDocumentFromClass("Dokumenty rozliczenia delegacji", wfDocuments);
					log.debug("Usunieto stare dokumenty delegacji");
				}

			} finally {
				// Runs on success and on failure. The input stream is closed before deleting; if
				// deletion still fails, the file is scheduled for removal when the JVM exits.
				String absoluteFilePath = tmpFile.getAbsolutePath();
				if (is != null) {
					is.close();
				}
				if (tmpFile.delete()) {
					log.debug("File " + absoluteFilePath + " deleted successful");
				} else {
					log.warn("Failed to delete file " + absoluteFilePath);
					tmpFile.deleteOnExit();
				}
			}
		} catch (Exception exce) {
			log.debug("Blad podczas generowania dokumentu.");
			log.error(exce.getMessage(), exce);
			throw exce;
		}
	}

	/**
	 * Usuwanie z listy wfDocuments dokumentow z klasy className dodanych przez uzytkownika admin
	 * 
	 * @param className
	 * @param wfDocuments
	 */
	public static void RemoveDocumentFromClass(String className, List<WfDocument> wfDocuments) {
		// A document is deleted only when its class name equals className exactly (case-sensitive)
		// and its file's uploader is "admin". The class is fetched per document; a lookup
		// returning null throws and stops the loop, leaving later documents untouched.
		for (WfDocument wfDocument : wfDocuments) {
			/* sprawdz czy nazwa klasy dokumentu jest zgodna z zadana */
			if (ServiceFactory.getDocumentClassService().get(wfDocument.getDocumentClassId()).getName().compareTo(className) == 0) {
				if (wfDocument.getFile().getUploader().compareTo("admin") == 0) {
					ServiceFactory.getDocumentService().deleteDocument(wfDocument);
				}
			}
		}
	}

	/**
	 * Sprawdzanie czy dokumenty z wfDocuments sa w klasie className
	 * i wpisanie ich id do list odpowiedniej
	 * 
	 * @param className
	 * @param wfDocuments
	 * @return
	 */
	public static HashMap<String, ArrayList<String>> CheckDocumentsInClass(String className, List<WfDocument> wfDocuments) {
		// The map always holds both keys "DocInClass" and "DocNotInClass", each a list of file ids
		// as strings; an empty input gives two empty lists. Matching is by class name, not class
		// id.
		HashMap<String, ArrayList<String>> allDocuments = new HashMap<String, ArrayList<String>>();
		ArrayList<String> docInClass = new ArrayList<String>();
		ArrayList<String> docNotInClass = new ArrayList<String>();

		for (WfDocument wfDocument : wfDocuments) {
			/* sprawdz czy nazwa klasy dokumentu jest zgodna z zadana */
			if (ServiceFactory.getDocumentClassService().get(wfDocument.getDocumentClassId()).getName().compareTo(className) == 0) {
				docInClass.add(String.valueOf(wfDocument.getFile().getId()));
			} else {
				docNotInClass.add(String.valueOf(wfDocument.getFile().getId()));
			}
		}

		allDocuments.put("DocInClass", docInClass);
		allDocuments.put("DocNotInClass", docNotInClass);

		return allDocuments;
	}
}
