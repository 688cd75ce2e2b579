/*
 * Builds the assignee list for each stage of a credit process and stores the limits that steer its
 * path, using a single Shark transaction handed in by the engine. execute reads the process
 * context, fills it with semicolon-joined user names for each role, adds the amount limits for the
 * company, and writes the context back once at the end. PobierzOsobyPoRoli keeps only role holders
 * whose position sits under the company's unit, while the variant without a company keeps every
 * holder. Both draw their candidates from pobierzOsobyPoRoli, which resolves the role within the
 * running process's definition. Errors are logged and saved as an "admin" comment on the activity
 * instead of being thrown.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031GetWindykator {

	public static Logger log = Logger.getLogger(P0031GetWindykator.class);

	/**
	 * Every input comes wrapped in an AppParameter and is read through the_value: the transaction,
	 * the process id and the activity id.
	 */
	public static void execute(AppParameter i_CurrentTransaction, AppParameter i_ProcessId,
			AppParameter i_ActivityId) {

		log.trace("*************** kredyt.P0031GetWindykator *****************");

		// Informacja o bledzie w komentarzu
		String sError = null;

		SharkTransaction t = (SharkTransaction) i_CurrentTransaction.the_value;
		String sProcessId = (String) i_ProcessId.the_value;
		String sActivityId = (String) i_ActivityId.the_value;

		try {

			// The credentials come from the Shark properties with every double quote stripped, so
			// a value stored as "x" with its quotes becomes x.
			String username = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkUsername")
					.replaceAll("[\"]", "");

			String password = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkPassword")
					.replaceAll("[\"]", "");


			ExecutionAdministration ea = Shark.getInstance()
					.getAdminInterface().getExecutionAdministration();
			// The connect call has to come first, because GetWfActivity looks up the activity
			// through this ExecutionAdministration.
			ea.connect(t, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea,
					sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);

			// All later puts change this map in memory only, and nothing reaches the process until
			// set_process_context is called. A failure before that call leaves the stored context
			// unchanged.
			Map<String, Object> processContextMap = SharkFunctions
					.GetProcessContext(t, wfProcess);

			// pobieramy spolke z kontekstu procesu
			String spolka = (String) processContextMap.get("spolka");
			// pobieramy osobe ktorej przypisujemy zadanie
			String windykator = PobierzOsobyPoRoli("kkWindykacja", spolka,sProcessId);

			// A collector already assigned in "pracownikWindykacji" wins over the role lookup, and
			// an empty string means that no one is assigned. The role result is still kept in
			// "oldAssignmentWind" in both cases.
			String przydzielonyWindykator = (String)processContextMap.get("pracownikWindykacji");

			if(przydzielonyWindykator.equals(""))
				processContextMap.put("windykator", windykator);
			else
				processContextMap.put("windykator", przydzielonyWindykator);

			processContextMap.put("oldAssignmentWind", windykator);

			log.debug("Windykator: " + windykator);

			// osoba kierownik windykacji
			String kierownikWindykacji = PobierzOsobyPoRoli("kkKierownikWindyk",spolka, sProcessId);
			processContextMap.put("osobaKierownikWindykacji", kierownikWindykacji);
			log.debug("Kierownik windykacji w spółce: " + kierownikWindykacji);

			// For any company other than "ZŁ", the holders of the same manager role in "ZŁ" are
			// also stored under "kierWindZlomrex". For "ZŁ" itself that key is not written.
			if(!spolka.equals("ZŁ")){
				String kierWindZlomrex = PobierzOsobyPoRoli("kkKierownikWindyk","ZŁ", sProcessId);
				processContextMap.put("kierWindZlomrex", kierWindZlomrex);
				log.debug("Kierownik windykacji w Acme: " + kierWindZlomrex);
			}

			// osoba akceptujaca wstepnie
			String akceptujacyWstepnie = PobierzOsobyPoRoli("kkAkceptWstepnie", spolka,sProcessId);
			processContextMap.put("osobaAkceptujacaWstepnie",akceptujacyWstepnie);
			processContextMap.put("oldAssignmentWste", akceptujacyWstepnie);
			log.debug("Akceptujacy wstępnie: " + akceptujacyWstepnie);

			// osoba akceptujaca ostatecznie
			String akceptujacyOstatecznie = PobierzOsobyPoRoli("kkAkceptOstatecznie", spolka,sProcessId);
			processContextMap.put("osobaAkceptujacaKoncowo",akceptujacyOstatecznie);
			processContextMap.put("oldAssignmentKonc", akceptujacyOstatecznie);
			log.debug("Akceptujący ostatecznie: " + akceptujacyOstatecznie);

			// osoba z zarzadu holdingu ktora decyduje o akceptacji
			String akceptujacyHolding = PobierzOsobyPoRoliBezPodanejSpolki("kkZarzadHoldingu",sProcessId);
			processContextMap.put("osobaHolding", akceptujacyHolding);
			processContextMap.put("oldAssignmentHold", akceptujacyHolding);
			log.debug("Akceptujący Holding: " + akceptujacyHolding);

			String osobaOpiniujacyFinansowo = PobierzOsobyPoRoli("kkOpinFin", spolka,sProcessId );
			processContextMap.put("osobaOpiniujacyFinansowo",osobaOpiniujacyFinansowo);
			log.debug("Opiniujący finansowo: " + osobaOpiniujacyFinansowo);

			// Pobieranie limitow kwotowych, od ktorych zalezy sciezka procesu
			try {
				Long limitWindykacja = null;
				Long limitSpolka = null;
				Long limitZUbezp = null;

				if (VTable.exists("tab_limit_kredyt")) {

					ArrayList<Record> alRecords = VRecord.getRecordsWhere(
							"tab_limit_kredyt", "kol_spolka", spolka);
					// Each matching row overwrites both values, so with rows A then B the limits
					// of B are kept. If the table is missing or has no row for the company, both
					// limits are stored as null.
					for (int i = 0; i < alRecords.size(); i++) {
						Record rekord = alRecords.get(i);
						limitWindykacja = (Long) rekord.getValue("kol_parametr");
						limitSpolka = (Long) rekord.getValue("kol_parametr2");
					}
				}

				processContextMap.put("limit_windykacja", limitWindykacja);
				processContextMap.put("limit_spolka", limitSpolka);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				sError = "Wystąpił błąd podczas pobierania limitów kwotowych, od których zależna jest ścieżka procesu.";
			}

			// A failure after the inner catch replaces the limits message with the general error
			// text, because sError is reassigned in the outer catch.
			wfProcess.set_process_context(t, processContextMap);

		}catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
		} finally {
			// jesli wystapily bledy to wpisujemy informacje do komentarzy
			if (sError != null) {
				// The comment is written only when an error message was set, and it carries the
				// process id, the activity id, the author "admin" and the current time in
				// milliseconds.
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();

				CommentsTable ctComment = new CommentsTable(sProcessId,
						sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}
		log.trace("*************** kredyt.P0031GetWindykator finished ********");
	}

	/**
	 * funkcja ktora pobiera ID roli
	 * i zwraca stringa ze znalezionymi nazwami pracownikow, ktorym ta rola zostala dodana,
	 * oddzielonymi srednikiem
	 * ZWraca informacje dla wszystkich spolek!!!
	 * @param idRoli Id Roli
	 * @return nazy wszystkich uzytkownikow, oddzielonych srednikiem
	 */
	public static String PobierzOsobyPoRoliBezPodanejSpolki(String idRoli, String sProcessId) {
		// The names are joined without any dedup or company check: users a and b give "a;b", and
		// an empty user list gives "".
		log.debug("Rozpoczynam działannie funkcji 'PobierzOsobyPoRoliBezPodanejSpolki': idRoli"+ idRoli +",processId:"+sProcessId);
		StringBuilder result = new StringBuilder("");

		List<User> usersByRole = pobierzOsobyPoRoli(sProcessId, idRoli);

		for(User user : usersByRole)
		{
			String userName = user.getUserName();
			if (result.length() != 0)
				result.append(";");
			result.append(userName);
		}

		log.info("Lista znalezionych uzytkownikow:" + result.toString());

		return result.toString();
	}

	/**
	 * funkcja ktora pobiera ID roli
	 * i weryfikuje :
	 * dla jakich osob ta rola zostala dodana
	 * (sprawdzane jest do jakiej spolki nalezy dana osoba)
	 * oraz zwraca stringa ze znalezionymi nazwami pracownikow, oddzielonymi srednikiem
	 * @param idRoli Id Roli
	 * @param spolka
	 * @return nazy uzytkownikow dla podanego identyfikatora roli z danej firmy, oddzielonych srednikiem
	 */
	public static String PobierzOsobyPoRoli(String idRoli, String spolka, String processId) {

		StringBuilder result = new StringBuilder("");
		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		log.debug("Rozpoczynam działannie funkcji 'PobierzOsobyPoRoli': idRoli"
				+ idRoli + ",spolka:" + spolka + ",processId:" + processId);

		// The candidates are every user holding the role in this process definition, and the loops
		// below narrow them down by company.
		List<User> alUsersByRole = pobierzOsobyPoRoli(processId, idRoli);

		log.debug("Pobrałem : " + String.valueOf(alUsersByRole.size())
				+ " obiektów 'User' na podstawie roli : " + idRoli);

		for (int i = 0; i < alUsersByRole.size(); i++) {

			String userName = alUsersByRole.get(i).getUserName();

			// A user can have several positions, and any one of them that carries the role under
			// the right company is enough to add the user.
			List<Position> positions = positionFinder.findByUserName(userName,
				new String[]{"user", "organizationalUnit", "roles"});

			for (Position position : positions) {
				// The process and the role are fetched again for every position, and each fetch
				// yields the same role that is compared next.
				com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processId, new String[]{"processDefinition"});
				Role role = ServiceFactory.getRoleService().getRole(process.getProcessDefinition().getPackageId(),
					process.getProcessDefinition().getProcessDefinitionId(), idRoli);

				// The role must be attached to this particular position, not just to the user in
				// general.
				if (position.getRoles().contains(role)) {
					OrganizationalUnit ou = position.getOrganizationalUnit();
					if (ou != null) {
						OrganizationalUnit ouObj = ServiceFactory.getStructureService().getOrganizationalUnit(ou.getId(),
							new String[]{"higherOrganizationalUnit"});
						OrganizationalUnit higherOu = ouObj.getHigherOrganizationalUnit();

						// The company is matched against the symbol of the unit above the
						// position's own unit, ignoring case, so a unit under "zł" matches "ZŁ". A
						// position with no unit or no higher unit is skipped.
						if ((higherOu != null) && (higherOu.getSymbol().compareToIgnoreCase(spolka) == 0)) {
							// The dedup works on the text built so far: if result is "ab;cd", a
							// second match for "cd" is not added. A name is added at most once
							// even when several positions match.
							if (!Arrays.asList(result.toString().split(";")).contains(userName)) {
								// Wrzucamy na liste osobe znaleziona dla podanej roli
								if (result.length() != 0)
									result.append(";");

								result.append(userName);
							}
						}
					}
				}
			}
		}

		log.info("Lista znalezionych uzytkownikow:" + result.toString());

		return result.toString();
	}

	/**
	 * Zwraca uzytkownikow, ktorym dodano podana role w definicji procesu
	 */
	public static List<User> pobierzOsobyPoRoli(String processId, String roleId) {
		//W pierwszym kroku musimy pozyskac identyfikator Packageid oraz ProcessDefinitionId, ktore wykorzystamy pozniej do pobrania roli
		com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processId, new String[]{"processDefinition"});
		// The role is resolved through the package id and definition id of the running process, so
		// the same role id in another process definition can have different holders.
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		log.debug("Pobrane ProcessDefinitionId : " +processDefId);

		String packageId = process.getProcessDefinition().getPackageId();
		log.debug("Pobrane PackageId : " +packageId);

		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(packageId, processDefId, roleId);
		UserFinder uf = FinderFactory.getUserFinder();
		Long lRoleId = role.getId();
		List<User> usersByRole = uf.findByRoleId(lRoleId);
		return usersByRole;
	}
}
