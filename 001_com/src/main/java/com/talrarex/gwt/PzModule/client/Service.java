package com.talrarex.gwt.PzModule.client;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Usluga GWT RPC modulu PZ (podglad i parowanie PZ z faktura), realizowana przez PZServerImp.
 */
public interface Service extends RemoteService
{
	public HashMap<String, String[][]> PobierzPZzBazy(String NumerDostawcy, String spolka, String processId);

	public String ZamknijPodgladPZ(ArrayList<HashMap<String, String>> pztki_podlaczone,
			HashMap<String, String> mapa_zm_procesu, String ContextPath, boolean zapisz, boolean przekroczonaTolerancja);

	public HashMap<String, String[][]> PrzeladujPz(HashMap<String, String> mapa_zm_procesu, HashMap<String, String> arg);
}
