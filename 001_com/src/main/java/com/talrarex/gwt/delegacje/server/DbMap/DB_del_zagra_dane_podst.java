/*
 * Carries the header data of one foreign delegation as a plain bean: each setter stores its
 * argument unchanged and each getter returns it, with no validation and no link between fields.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

/**
 * Dane podstawowe delegacji zagranicznej (tabela db_del_zagra_dane_podst, kluczem jest numer
 * delegacji). Pola _kraj dotycza czesci krajowej podrozy, pola _zagra czesci zagranicznej.
 */
public class DB_del_zagra_dane_podst
{
	/**
	 * Same role as nr_del in the domestic header class; no generated id field exists here either.
	 */
	private String nr_del;
	private String cel;
	/**
	 * Departure and return dates are free text; nothing checks that data_powrotu is not before
	 * data_odjazdu.
	 */
	private String data_odjazdu;
	private String data_powrotu;
	/**
	 * kraj_docelowy has no counterpart in the domestic header class, so code copying between the
	 * two types must handle it separately.
	 */
	private String kraj_docelowy;
	private String miasto_docelowe;
	/**
	 * As in the domestic class, changing sr_lokomocji does not clear marka_pojazdu, nr_rej or
	 * rachunki_paliwo.
	 */
	private String sr_lokomocji;
	private String marka_pojazdu;
	private String nr_rej;
	private String rachunki_paliwo;
	/**
	 * ilosc_zap_wyzywienie_kraj has no _zagra counterpart, and ilosc_niezap_dworzec_zagra has no
	 * _kraj one, so the two groups are not mirrors of each other and code filling both must list
	 * their fields one by one.
	 */
	private String doby_sr_miejskie_kraj;
	/**
	 * Every count is stored as text, so no default of zero is implied: an unset field is null.
	 */
	private String ilosc_niezap_nocleg_kraj;
	private String ilosc_zap_wyzywienie_kraj;
	private String ilosc_sniadan_kraj;
	private String ilosc_obiadow_kraj;
	private String ilosc_kolacji_kraj;
	/**
	 * The domestic header class has a single doby_sr_miejskie; here the value is split into _kraj
	 * and _zagra, and a conversion between the classes has to choose or combine them.
	 */
	private String doby_sr_miejskie_zagra;
	private String ilosc_niezap_nocleg_zagra;
	private String ilosc_niezap_dworzec_zagra;
	/**
	 * Meal counts for the foreign part are independent of those for the domestic part; nothing
	 * here sums or cross-checks them.
	 */
	private String ilosc_sniadan_zagra;
	private String ilosc_obiadow_zagra;
	private String ilosc_kolacji_zagra;

	public String getNr_del()
	{
		return nr_del;
	}

	public void setNr_del(String nr_del)
	{
		this.nr_del = nr_del;
	}

	public String getCel()
	{
		return cel;
	}

	public void setCel(String cel)
	{
		this.cel = cel;
	}

	public String getData_odjazdu()
	{
		return data_odjazdu;
	}

	public void setData_odjazdu(String data_odjazdu)
	{
		this.data_odjazdu = data_odjazdu;
	}

	public String getData_powrotu()
	{
		return data_powrotu;
	}

	public void setData_powrotu(String data_powrotu)
	{
		this.data_powrotu = data_powrotu;
	}

	public String getKraj_docelowy()
	{
		return kraj_docelowy;
	}

	public void setKraj_docelowy(String kraj_docelowy)
	{
		this.kraj_docelowy = kraj_docelowy;
	}

	public String getMiasto_docelowe()
	{
		return miasto_docelowe;
	}

	public void setMiasto_docelowe(String miasto_docelowe)
	{
		this.miasto_docelowe = miasto_docelowe;
	}

	public String getSr_lokomocji()
	{
		return sr_lokomocji;
	}

	public void setSr_lokomocji(String sr_lokomocji)
	{
		this.sr_lokomocji = sr_lokomocji;
	}

	public String getMarka_pojazdu()
	{
		return marka_pojazdu;
	}

	public void setMarka_pojazdu(String marka_pojazdu)
	{
		this.marka_pojazdu = marka_pojazdu;
	}

	public String getNr_rej()
	{
		return nr_rej;
	}

	public void setNr_rej(String nr_rej)
	{
		this.nr_rej = nr_rej;
	}

	public String getRachunki_paliwo()
	{
		return rachunki_paliwo;
	}

	public void setRachunki_paliwo(String rachunki_paliwo)
	{
		this.rachunki_paliwo = rachunki_paliwo;
	}

	public String getDoby_sr_miejskie_kraj()
	{
		return doby_sr_miejskie_kraj;
	}

	public void setDoby_sr_miejskie_kraj(String doby_sr_miejskie_kraj)
	{
		this.doby_sr_miejskie_kraj = doby_sr_miejskie_kraj;
	}

	public String getIlosc_niezap_nocleg_kraj()
	{
		return ilosc_niezap_nocleg_kraj;
	}

	public void setIlosc_niezap_nocleg_kraj(String ilosc_niezap_nocleg_kraj)
	{
		this.ilosc_niezap_nocleg_kraj = ilosc_niezap_nocleg_kraj;
	}

	public String getIlosc_zap_wyzywienie_kraj()
	{
		return ilosc_zap_wyzywienie_kraj;
	}

	public void setIlosc_zap_wyzywienie_kraj(String ilosc_zap_wyzywienie_kraj)
	{
		this.ilosc_zap_wyzywienie_kraj = ilosc_zap_wyzywienie_kraj;
	}

	public String getIlosc_sniadan_kraj()
	{
		return ilosc_sniadan_kraj;
	}

	public void setIlosc_sniadan_kraj(String ilosc_sniadan_kraj)
	{
		this.ilosc_sniadan_kraj = ilosc_sniadan_kraj;
	}

	public String getIlosc_obiadow_kraj()
	{
		return ilosc_obiadow_kraj;
	}

	public void setIlosc_obiadow_kraj(String ilosc_obiadow_kraj)
	{
		this.ilosc_obiadow_kraj = ilosc_obiadow_kraj;
	}

	public String getIlosc_kolacji_kraj()
	{
		return ilosc_kolacji_kraj;
	}

	public void setIlosc_kolacji_kraj(String ilosc_kolacji_kraj)
	{
		this.ilosc_kolacji_kraj = ilosc_kolacji_kraj;
	}

	public String getDoby_sr_miejskie_zagra()
	{
		return doby_sr_miejskie_zagra;
	}

	public void setDoby_sr_miejskie_zagra(String doby_sr_miejskie_zagra)
	{
		this.doby_sr_miejskie_zagra = doby_sr_miejskie_zagra;
	}

	public String getIlosc_niezap_nocleg_zagra()
	{
		return ilosc_niezap_nocleg_zagra;
	}

	public void setIlosc_niezap_nocleg_zagra(String ilosc_niezap_nocleg_zagra)
	{
		this.ilosc_niezap_nocleg_zagra = ilosc_niezap_nocleg_zagra;
	}

	public String getIlosc_niezap_dworzec_zagra()
	{
		return ilosc_niezap_dworzec_zagra;
	}

	public void setIlosc_niezap_dworzec_zagra(String ilosc_niezap_dworzec_zagra)
	{
		this.ilosc_niezap_dworzec_zagra = ilosc_niezap_dworzec_zagra;
	}

	public String getIlosc_sniadan_zagra()
	{
		return ilosc_sniadan_zagra;
	}

	public void setIlosc_sniadan_zagra(String ilosc_sniadan_zagra)
	{
		this.ilosc_sniadan_zagra = ilosc_sniadan_zagra;
	}

	public String getIlosc_obiadow_zagra()
	{
		return ilosc_obiadow_zagra;
	}

	public void setIlosc_obiadow_zagra(String ilosc_obiadow_zagra)
	{
		this.ilosc_obiadow_zagra = ilosc_obiadow_zagra;
	}

	public String getIlosc_kolacji_zagra()
	{
		return ilosc_kolacji_zagra;
	}

	public void setIlosc_kolacji_zagra(String ilosc_kolacji_zagra)
	{
		this.ilosc_kolacji_zagra = ilosc_kolacji_zagra;
	}
}
