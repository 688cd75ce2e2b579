/*
 * Prepares the opening data for a credit request from an employee's user name: the company symbol,
 * the IFS version in use for that company today, and the employee's superiors. The superiors come
 * from the positions above the employee's positions, and only those whose position lies under a
 * unit with the company's symbol are kept. The names are joined with semicolons, duplicates are
 * dropped, and the result is returned through output parameters. If no superior is found, the
 * status is set to the blocking value and an "admin" comment is saved on the activity.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031PreprocessData {

	public static Logger log = Logger.getLogger(P0031PreprocessData.class);

	public P0031PreprocessData() {

	}

	/**
	 * The i_ parameter is read, the o_ parameters are written, and io_status is written only on
	 * the two blocking paths, being left untouched otherwise.
	 */
	public static void execute(AppParameter i_idPracownika,
			AppParameter o_spolka,
			AppParameter o_przelozony,
			AppParameter procId,
			AppParameter actId,
			AppParameter io_status,
			AppParameter o_ifs)
			{

		log.trace("******************** kredyt.P0031PreprocessData ********************");

		try {
			log.debug("Rozpoczynamy działanie zadania automatycznego P00031PreprocessData");

			String pracownik = (String)i_idPracownika.the_value;
  			log.debug("Pracownik pobrany z parametru zadania : " + pracownik);

  			// The company symbol is the first two letters of the user name, upper-cased; e.g.
  			// "zlxyz" gives "ZL", then "ZŁ". A name shorter than two characters throws, and the
  			// catch sets only the blocking status.
  			String spolka = pracownik.substring(0, 2).toUpperCase();
  			log.debug("Spółka pobrana z parametru zadania : " + spolka);

  			//Korekta symbolu w ramach spolki
  			if(spolka.equals("ZL"))
  				spolka = "ZŁ";
  			else if(spolka.equals("WL"))
  				spolka = "WŁ";

  			o_spolka.the_value = spolka;

  			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
  			String sDocumentDate = sdf.format(new Date());

  			// The integration is chosen by company symbol and today's date formatted as
  			// yyyy-MM-dd, and only its IFS version is passed on.
  			Integration integration = Tools.getIntegration(spolka,sDocumentDate,false);
  			o_ifs.the_value = integration.getIfsVersion();

  			//Pobieramy przelozonego pracownika
  			log.debug("Rozpoczynam działanie finderów ");
  			String przelozeni = "";

  			PositionFinder positionFinder = FinderFactory.getPositionFinder();
  			List<Position> stanowiska = positionFinder.findByUserName(pracownik, new String[]{"higherPosition"});
  			for(Position stanowisko : stanowiska){
  				Position stanowiskoNadrzedne = stanowisko.getHigherPosition();
  				if(stanowiskoNadrzedne != null){
  					String symbolStanowiskaNadrzednego = stanowiskoNadrzedne.getSymbol();

  					String nazwaStanowiska = stanowisko.getName();
  					// The higher unit is found from the position's name and not from the position
  					// itself, so when several positions share a name, the first one returned
  					// decides the unit.
  					OrganizationalUnit higherOrganizationalUnit = returnHigherOrganizationalUnitBasedOnPositionName(nazwaStanowiska);

  					// A missing higher unit gives a null symbol, and spolka.equals(null) is false,
  					// so such positions are skipped.
  					String higherOrganizationalUnitSymbol = higherOrganizationalUnit == null ? null : higherOrganizationalUnit.getSymbol();

  					//Wrzucamy na liste osoby tylko ze zgodnych firm!
  	  				if(spolka.equals(higherOrganizationalUnitSymbol)){
  	  					String przelozony = returnUserNameBasedOnPositionSymbol(symbolStanowiskaNadrzednego);
  	  					if(!Arrays.asList(przelozeni.split(";")).contains(przelozony))
  	  						przelozeni += przelozony + ";";
  	  				}
  				}
  			}

  			//Sprawdzenie czy udalo sie pobrac przelozonego
			if (!przelozeni.equals("")){
				// This drops the trailing separator, so "a;b;" becomes "a;b".
				przelozeni = przelozeni.substring(0, przelozeni.length()-1);
			 }
			else{
				String sError = "Brak zdefiniowanego przełożonego dla użytkownika " + pracownik + " w spółce " + spolka + ".";
				io_status.the_value ="Błąd uniemożliwiający kontynuowanie";
				log.debug(String.valueOf(io_status));

				//Wypisujemy informacje w komentarzach
				Date dDate = new Date();
				Long lTime = dDate.getTime();

				CommentsTable ctComment = new CommentsTable((String)procId.the_value,(String)actId.the_value, "admin",sError, lTime);
				new DBManagement().addComments(ctComment);
			 }

  			log.debug("Przełożeni: " + przelozeni);

			o_przelozony.the_value = przelozeni;
		}
		catch (Exception e) {
			// A failed lookup blocks the process as a missing superior does. The other outputs keep
			// whatever was assigned before the failure.
			log.error(e.getMessage(), e);
			io_status.the_value ="Błąd uniemożliwiający kontynuowanie";
		}
		log.trace("******************** kredyt.P0031PreprocessData finished********************");
	}

	private static List<String> getOuWithSubOus(OrganizationalUnit higherCurrentOU) {
		log.debug("Pobieram jednostki podrzędne na podstawie jednostki nadrzędnej");
		List<String> allOus = new ArrayList<String>();

		try {
			OrganizationalUnitFinder ouf = FinderFactory
					.getOrganizationalUnitFinder();

			Long lHigherCurrentOuId = higherCurrentOU.getId();
			List<OrganizationalUnit> subOus = ouf
					.getSubOrganizationalUnits(lHigherCurrentOuId);

			allOus.add(higherCurrentOU.getSymbol());

			for (OrganizationalUnit subOu : subOus) {
				allOus.add(subOu.getSymbol());
			}
		} catch (OrganizationalUnitNotFoundException e) {}

		log.debug("Pobrałem : " + String.valueOf(allOus.size()) + " jednostek podrzędnych");
		return allOus;
	}

	/**
	 * Zwraca nazwę użytkownika na podstawie symbolu pozycji.
	 *
	 * @param symbolStanowiska
	 *            Symbol stanowiska.
	 * @return nazwa użytkownika
	 * */
	private static String returnUserNameBasedOnPositionSymbol(
			String symbolStanowiska) {

		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		// The user relation is loaded with the position so that getUser can return the holder,
		// whose user name is the superior's name.
		Position properPosition = positionFinder.findBySymbol(symbolStanowiska,
				new String[]{"user"});
		User user = properPosition.getUser();
		return user.getUserName();

	}

	/**
	 * Zwraca wyższą jednostkę organizacyjną na podstawie nazwy pozycji.
	 *
	 * @param nazwaStanowiska
	 *            Nazwa stanowiska.
	 * @return OrganizationalUnit
	 * */
	private static OrganizationalUnit returnHigherOrganizationalUnitBasedOnPositionName(
			String nazwaStanowiska) {

		OrganizationalUnitFinder ouFinder = FinderFactory
				.getOrganizationalUnitFinder();

		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		// Pobieramy stanowiska na podstawie przekazanej nazwy
		List<Position> stanowiska = positionFinder.findByName(nazwaStanowiska,
				new String[]{"organizationalUnit"});
		// Only the first position with the given name is used.
		Position stanowiskoPobraneNaPodstrawieNazwy = stanowiska.get(0);

		// Pobieramy jednostkę organizacyjną
		OrganizationalUnit jednostkaOrganizacyjna = stanowiskoPobraneNaPodstrawieNazwy
				.getOrganizationalUnit();

		// The unit is searched again by its name so that its higher unit is loaded. The first unit
		// with that name decides which higher unit is returned.
		List<OrganizationalUnit> jednostkaOrganizacyjnaZPobranaWyzszaJednostka = ouFinder
				.findByName(jednostkaOrganizacyjna.getName(),
						new String[]{"higherOrganizationalUnit"});

		OrganizationalUnit wyzszaJednostkaOrganizacyjna = jednostkaOrganizacyjnaZPobranaWyzszaJednostka
				.get(0).getHigherOrganizationalUnit();

		return wyzszaJednostkaOrganizacyjna;

	}
}
