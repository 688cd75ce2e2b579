/*
 * Holds one leg of a foreign delegation's route as a plain bean; besides the fields of the
 * domestic leg, it records the countries at both ends and a border-crossing moment, all as
 * unchecked strings.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

/**
 * Odcinek trasy delegacji zagranicznej (tabela db_del_zagra_trasa, wiele wierszy na numer
 * delegacji).
 */
public class DB_del_zagra_trasa
{
	// klucz generowany przez baze (mapowanie p0031.hbm.xml, dostep do pola)
	private Long id;
	/**
	 * nr_del repeats across the legs of one delegation, and nothing in the class stores leg order.
	 */
	private String nr_del;
	/**
	 * wyjazd_kraj and przyjazd_kraj have no counterpart in the domestic leg class, so code copying
	 * between the two types must handle them separately.
	 */
	private String wyjazd_kraj;
	private String wyjazd_miejscowowsc;
	private String wyjazd_data;
	private String wyjazd_godzina;
	private String przyjazd_kraj;
	private String przyjazd_miejscowowsc;
	private String przyjazd_data;
	private String przyjazd_godzina;
	/**
	 * Border-crossing date and time are separate strings that stay null unless set; nothing checks
	 * that they lie between departure and arrival.
	 */
	private String data_przekroczenia_granicy;
	private String godzina_przekroczenia_granicy;
	private String sr_trans;
	/**
	 * km is text; any total of distances has to parse each leg and decide how null counts.
	 */
	private String km;

	public String getNr_del()
	{
		return nr_del;
	}

	public void setNr_del(String nr_del)
	{
		this.nr_del = nr_del;
	}

	public String getWyjazd_kraj()
	{
		return wyjazd_kraj;
	}

	public void setWyjazd_kraj(String wyjazd_kraj)
	{
		this.wyjazd_kraj = wyjazd_kraj;
	}

	public String getWyjazd_miejscowowsc()
	{
		return wyjazd_miejscowowsc;
	}

	public void setWyjazd_miejscowowsc(String wyjazd_miejscowowsc)
	{
		this.wyjazd_miejscowowsc = wyjazd_miejscowowsc;
	}

	public String getWyjazd_data()
	{
		return wyjazd_data;
	}

	public void setWyjazd_data(String wyjazd_data)
	{
		this.wyjazd_data = wyjazd_data;
	}

	public String getWyjazd_godzina()
	{
		return wyjazd_godzina;
	}

	public void setWyjazd_godzina(String wyjazd_godzina)
	{
		this.wyjazd_godzina = wyjazd_godzina;
	}

	public String getPrzyjazd_kraj()
	{
		return przyjazd_kraj;
	}

	public void setPrzyjazd_kraj(String przyjazd_kraj)
	{
		this.przyjazd_kraj = przyjazd_kraj;
	}

	public String getPrzyjazd_miejscowowsc()
	{
		return przyjazd_miejscowowsc;
	}

	public void setPrzyjazd_miejscowowsc(String przyjazd_miejscowowsc)
	{
		this.przyjazd_miejscowowsc = przyjazd_miejscowowsc;
	}

	public String getPrzyjazd_data()
	{
		return przyjazd_data;
	}

	public void setPrzyjazd_data(String przyjazd_data)
	{
		this.przyjazd_data = przyjazd_data;
	}

	public String getPrzyjazd_godzina()
	{
		return przyjazd_godzina;
	}

	public void setPrzyjazd_godzina(String przyjazd_godzina)
	{
		this.przyjazd_godzina = przyjazd_godzina;
	}

	public String getData_przekroczenia_granicy()
	{
		return data_przekroczenia_granicy;
	}

	public void setData_przekroczenia_granicy(String data_przekroczenia_granicy)
	{
		this.data_przekroczenia_granicy = data_przekroczenia_granicy;
	}

	public String getGodzina_przekroczenia_granicy()
	{
		return godzina_przekroczenia_granicy;
	}

	public void setGodzina_przekroczenia_granicy(String godzina_przekroczenia_granicy)
	{
		this.godzina_przekroczenia_granicy = godzina_przekroczenia_granicy;
	}

	public String getSr_trans()
	{
		return sr_trans;
	}

	public void setSr_trans(String sr_trans)
	{
		this.sr_trans = sr_trans;
	}

	public String getKm()
	{
		return km;
	}

	public void setKm(String km)
	{
		this.km = km;
	}
}
