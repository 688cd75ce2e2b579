/*
 * Declares the delegation screen's server calls as a GWT RPC interface; every argument and result
 * crosses the wire serialized, so any type added to a signature must be one GWT can serialize.
 */
package com.talrarex.gwt.delegacje.client;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.HashMap;
import java.util.Map;

/**
 * Usluga GWT RPC ekranu rozliczenia delegacji, realizowana przez DelegacjeServerImp.
 */
public interface Service extends RemoteService
{
	/**
	 * Takes exactly the same parameters as stworz_rozliczenia_del_kraj; the two differ only in
	 * name.
	 */
	public void stworz_rozliczenia_del_zagra(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa,
			HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc);

	public void stworz_rozliczenia_del_kraj(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa,
			HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc);

	/**
	 * Unlike the two settlement calls, takes a single table and no calculation map or delDoc flag.
	 */
	public void Stworz_karte_ewidencji_pojazdu(HashMap<String, String> dane_podstawowe, String[][] tabela, HashMap<String, String> zm_procesu);

	public String get_link(HashMap<String, String> zm_procesu, String ContextPath);

	public HashMap<String, String> pobierz_kurs_waluty(HashMap<String, String> data_waluta, String spolka);

	public void Zapis_do_bazy_del_kraj(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa);

	public void Zapis_do_bazy_del_zagra(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa);

	public HashMap<String, String>[] Pobierz_z_bazy_dane_del(String Nr_del);

	public boolean setActivityContextMap(String sProcessId, String sActivityId, Map procesVar);
}
