package com.talrarex.gwt.delegacje.server.DbMap;

/**
 * Wydatek delegacji zagranicznej (tabela db_del_zagra_wydatki, wiele wierszy na numer delegacji).
 */
public class DB_del_zagra_wydatki
{
	// klucz generowany przez baze (mapowanie p0031.hbm.xml, dostep do pola)
	private Long id;
	private String nr_del;
	private String wydatek;
	private String koszt;
	private String waluta;
	private String data;

	public String getNr_del()
	{
		return nr_del;
	}

	public void setNr_del(String nr_del)
	{
		this.nr_del = nr_del;
	}

	public String getWydatek()
	{
		return wydatek;
	}

	public void setWydatek(String wydatek)
	{
		this.wydatek = wydatek;
	}

	public String getKoszt()
	{
		return koszt;
	}

	public void setKoszt(String koszt)
	{
		this.koszt = koszt;
	}

	public String getWaluta()
	{
		return waluta;
	}

	public void setWaluta(String waluta)
	{
		this.waluta = waluta;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}
