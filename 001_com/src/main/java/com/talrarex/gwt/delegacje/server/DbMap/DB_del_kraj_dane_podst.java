/*
 * Carries the header data of one domestic delegation as a plain bean; each setter stores the value
 * as given and each getter returns it, with no checks between fields.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

/**
 * Dane podstawowe delegacji krajowej (tabela db_del_kraj_dane_podst, kluczem jest numer delegacji).
 */
public class DB_del_kraj_dane_podst
{
	/**
	 * This class has no generated id field, unlike the route and expense classes of this package;
	 * nr_del is its only identifying value.
	 */
	private String nr_del;
	private String cel;
	/**
	 * Dates are plain strings with no format enforced; comparing them as strings orders them
	 * correctly only if every writer uses the same zero-padded, year-first layout.
	 */
	private String data_odjazdu;
	private String data_powrotu;
	private String miasto_docelowe;
	private String doby_sr_miejskie;
	/**
	 * Nothing ties the vehicle fields to sr_lokomocji: setting one leaves the others as they were,
	 * so stale values stay unless the caller clears them.
	 */
	private String sr_lokomocji;
	private String marka_pojazdu;
	private String nr_rej;
	private String rachunki_paliwo;
	/**
	 * Counts are text as well; null or an empty string has to be handled by whoever turns them
	 * into numbers.
	 */
	private String ilosc_niezap_nocleg;
	private String ilosc_sniadan;
	private String ilosc_obiadow;
	private String ilosc_kolacji;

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

	public String getMiasto_docelowe()
	{
		return miasto_docelowe;
	}

	public void setMiasto_docelowe(String miasto_docelowe)
	{
		this.miasto_docelowe = miasto_docelowe;
	}

	public String getDoby_sr_miejskie()
	{
		return doby_sr_miejskie;
	}

	public void setDoby_sr_miejskie(String doby_sr_miejskie)
	{
		this.doby_sr_miejskie = doby_sr_miejskie;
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

	public String getIlosc_niezap_nocleg()
	{
		return ilosc_niezap_nocleg;
	}

	public void setIlosc_niezap_nocleg(String ilosc_niezap_nocleg)
	{
		this.ilosc_niezap_nocleg = ilosc_niezap_nocleg;
	}

	public String getIlosc_sniadan()
	{
		return ilosc_sniadan;
	}

	public void setIlosc_sniadan(String ilosc_sniadan)
	{
		this.ilosc_sniadan = ilosc_sniadan;
	}

	public String getIlosc_obiadow()
	{
		return ilosc_obiadow;
	}

	public void setIlosc_obiadow(String ilosc_obiadow)
	{
		this.ilosc_obiadow = ilosc_obiadow;
	}

	public String getIlosc_kolacji()
	{
		return ilosc_kolacji;
	}

	public void setIlosc_kolacji(String ilosc_kolacji)
	{
		this.ilosc_kolacji = ilosc_kolacji;
	}
}
