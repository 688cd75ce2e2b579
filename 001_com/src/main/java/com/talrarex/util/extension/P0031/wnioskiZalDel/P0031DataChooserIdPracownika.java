/*
 * Backs a form data chooser that lists one person's co-workers within a company: every user in the
 * organizational units where that person holds a position whose parent unit matches the "spolka"
 * criterion. Each row carries the login, the full name and that user's position names in the
 * company. Rows are sorted by full name and cut to the requested page.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class P0031DataChooserIdPracownika implements DataChooser {
	public static Logger log = Logger
			.getLogger(P0031DataChooserIdPracownika.class);


	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		String queryKey = mCriteria
				.get("GetDataChooserContentServlet_parameter_query");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		// pobranie spolki z formularza z pola spolka
		String sSpolka = mCriteria.get("spolka");
		String sIdPracownika = "";

		// Flag precedence: "idPracownika" overrides "idSkladajacego" and leaves the person out,
		// while any "processId" criterion puts the person back in. For example, idPracownika
		// together with processId gives a list that includes that person.
		Boolean czyZostawicSiebie = true;

		if (mCriteria.containsKey("idSkladajacego")) {
			sIdPracownika = mCriteria.get("idSkladajacego");
		}
		if (mCriteria.containsKey("idPracownika")) {
			sIdPracownika = mCriteria.get("idPracownika");
			czyZostawicSiebie = false;
		}
		if (mCriteria.containsKey("processId")) {
			czyZostawicSiebie = true;
		}

		ArrayList<String> usersTemp = P0031DataChooserIdPracownika
				.pobierzListeOsob(sSpolka, sIdPracownika, czyZostawicSiebie);

		for (int i = 0; i < usersTemp.size(); i++) {
			String user = usersTemp.get(i);
			// Each row costs two more user lookups, one here and one for the full name.
			String stanowisko = pobierzStanowiskaOsobyPoSpolce(user, sSpolka);

			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("idPracownika", user);
			String imieNazwiskoPracownika = ServiceFactory.getUserService()
					.getUser(user, new String[] {}).getFullName();
			oneResult.put("danePracownika", imieNazwiskoPracownika);
			oneResult.put("stanowiskoPracownika", stanowisko);
			results.add(oneResult);
		}


		// Sortowanie
		Comparator<Map<String, String>> mapComparator = new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> m1, Map<String, String> m2) {
				// Plain String order, so case and Polish letters sort by character code.
				return m1.get("danePracownika").compareTo(
						m2.get("danePracownika"));
			}
		};

		Collections.sort(results, mapComparator);
		log.debug("results.size():" + results.size()
				+ ", nStartItem:" + nStartItem + ", nLimit:" + nLimit);
		// Example: 25 rows, start 20, limit 10 gives rows 20 to 24. The size query passes
		// Integer.MAX_VALUE from 0, so the end is clamped to the full size.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}
		return results.subList(nStartItem, nEndItem);
	}

	/**
	 * Collects logins without duplicates, in the order units and users are returned, from every
	 * unit whose parent symbol equals the company with case ignored.
	 */
	public static ArrayList<String> pobierzListeOsob(String sSpolka,
			String sIdPracownika, Boolean czyZostawicSiebie) {
		log.debug("Wywoluje funkcje pobierzListeOsob() w DC P0031DataChooserIdPracownika");

		ArrayList<String> usersTemp = new ArrayList<String>();
		UserFinder userFinder = FinderFactory.getUserFinder();

		User user = ServiceFactory.getUserService().getUser(sIdPracownika,
				new String[] { "positions.organizationalUnit", "positions" });
		Set<Position> positions = user.getPositions();
		for (Position position : positions) {
			OrganizationalUnit ou = ServiceFactory.getStructureService()
					.getOrganizationalUnit(
							position.getOrganizationalUnit().getId(),
							new String[] { "higherOrganizationalUnit" });

			// tylko jednostki nalezace do wybranej spolki
			if (ou.getHigherOrganizationalUnit().getSymbol()
					.compareToIgnoreCase(sSpolka) == 0) {
				List<User> ouUsers = userFinder.findByOU(ou.getSymbol());

				for (User ouUser : ouUsers) {

					// Equivalent to keeping everyone when the flag is set, and otherwise everyone
					// except the given person.
					if (czyZostawicSiebie
							|| (!czyZostawicSiebie && !ouUser.getUserName()
									.equals(sIdPracownika))) {
						if (!usersTemp.contains(ouUser.getUserName())) {
							usersTemp.add(ouUser.getUserName());
						}
					}
				}
			}
		}

		return usersTemp;
	}

	/**
	 * Comma-joins the names of the user's positions whose unit's parent matches the company, e.g.
	 * "A,B"; the result is empty when none match.
	 */
	private String pobierzStanowiskaOsobyPoSpolce(String sUsername,
			String sSpolka) {
		StringBuilder stanowiska = new StringBuilder();
		User user = ServiceFactory.getUserService().getUser(sUsername,
				new String[] { "positions.organizationalUnit", "positions" });
		Set<Position> positions = user.getPositions();
		for (Position position : positions) {
			OrganizationalUnit ou = ServiceFactory.getStructureService()
					.getOrganizationalUnit(
							position.getOrganizationalUnit().getId(),
							new String[] { "higherOrganizationalUnit" });

			// tylko stanowiska w jednostkach wybranej spolki
			if (ou.getHigherOrganizationalUnit().getSymbol()
					.compareToIgnoreCase(sSpolka) == 0) {

				// wstaw to stanowisko
				if (stanowiska.length() != 0) {
					stanowiska.append(",");
				}

				stanowiska.append(position.getName());
			}
		}

		return stanowiska.toString();
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
			// Counts by building the whole unpaged list, so every lookup runs again.
			return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
