package com.talrarex.gwt.delegacje.server.DbMap;

/**
 * Wydatek delegacji krajowej (tabela db_del_kraj_wydatki, wiele wierszy na numer delegacji).
 */
public class DB_del_kraj_wydatki
{
	// klucz generowany przez baze (mapowanie p0031.hbm.xml, dostep do pola)
	private Long id;
	private String nr_del;
	private String wydatek;
	private String koszt;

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
}
