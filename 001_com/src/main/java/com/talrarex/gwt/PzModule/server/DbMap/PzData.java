/*
 * Holds one PZ line attached to a process as a plain mutable bean: every setter stores its
 * argument as given and every getter returns the stored field, with no parsing, validation or
 * derived values.
 */
package com.talrarex.gwt.PzModule.server.DbMap;

/**
 * Pozycja PZ podpieta do procesu faktury (tabela pzdata). Wartosci liczbowe sa zapisywane jako
 * tekst, tak jak przychodza z modulu PZ.
 */
public class PzData
{
	// klucz generowany przez baze (mapowanie p0031.hbm.xml, dostep do pola)
	private Long id;
	/**
	 * Nothing here checks that processId is set; a fresh object holds null in every String field.
	 */
	private String processId;
	private String nrDostawcy;
	private String nrZamowienia;
	private String nrPozycji;
	private String nrWagonu;
	private String nazwaPoz;
	private String jMiary;
	private String idAwiza;
	/**
	 * Quantities and prices arrive and leave as text, so their format and decimal separator pass
	 * through untouched, and any caller that compares or computes must parse them itself.
	 */
	private String ilosc;
	private String nowaIlosc;
	private String cenaJd;
	private String nowaCenaJd;
	/**
	 * Not recomputed when nowaIlosc or nowaCenaJd change; keeping this value in step with them is
	 * left to whoever calls the setters.
	 */
	private String wartoscNowaIlosNowaCena;
	/**
	 * Primitive boolean, so it defaults to false and can never be null, unlike the String fields.
	 */
	private boolean przekroczonaTolerancja;

	public String getProcessId()
	{
		return processId;
	}

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public String getNrDostawcy()
	{
		return nrDostawcy;
	}

	public void setNrDostawcy(String nrDostawcy)
	{
		this.nrDostawcy = nrDostawcy;
	}

	public String getNrZamowienia()
	{
		return nrZamowienia;
	}

	public void setNrZamowienia(String nrZamowienia)
	{
		this.nrZamowienia = nrZamowienia;
	}

	public String getNrPozycji()
	{
		return nrPozycji;
	}

	public void setNrPozycji(String nrPozycji)
	{
		this.nrPozycji = nrPozycji;
	}

	public String getNrWagonu()
	{
		return nrWagonu;
	}

	public void setNrWagonu(String nrWagonu)
	{
		this.nrWagonu = nrWagonu;
	}

	public String getNazwaPoz()
	{
		return nazwaPoz;
	}

	public void setNazwaPoz(String nazwaPoz)
	{
		this.nazwaPoz = nazwaPoz;
	}

	public String getjMiary()
	{
		return jMiary;
	}

	public void setjMiary(String jMiary)
	{
		this.jMiary = jMiary;
	}

	public String getIdAwiza()
	{
		return idAwiza;
	}

	public void setIdAwiza(String idAwiza)
	{
		this.idAwiza = idAwiza;
	}

	public String getIlosc()
	{
		return ilosc;
	}

	public void setIlosc(String ilosc)
	{
		this.ilosc = ilosc;
	}

	public String getNowaIlosc()
	{
		return nowaIlosc;
	}

	public void setNowaIlosc(String nowaIlosc)
	{
		this.nowaIlosc = nowaIlosc;
	}

	public String getCenaJd()
	{
		return cenaJd;
	}

	public void setCenaJd(String cenaJd)
	{
		this.cenaJd = cenaJd;
	}

	public String getNowaCenaJd()
	{
		return nowaCenaJd;
	}

	public void setNowaCenaJd(String nowaCenaJd)
	{
		this.nowaCenaJd = nowaCenaJd;
	}

	public String getWartoscNowaIlosNowaCena()
	{
		return wartoscNowaIlosNowaCena;
	}

	public void setWartoscNowaIlosNowaCena(String wartoscNowaIlosNowaCena)
	{
		this.wartoscNowaIlosNowaCena = wartoscNowaIlosNowaCena;
	}

	public boolean getPrzekroczonaTolerancja()
	{
		return przekroczonaTolerancja;
	}

	public void setPrzekroczonaTolerancja(boolean przekroczonaTolerancja)
	{
		this.przekroczonaTolerancja = przekroczonaTolerancja;
	}
}
