package com.talrarex.util.extension.P0031.Methods;

import com.talrarex.database.DBManagement;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GenerateSeqValue
{
	public static Logger log = Logger.getLogger(GenerateSeqValue.class);

	/**
	 * Kolejny numer z sekwencji seqName (tworzonej przy pierwszym uzyciu; zaczyna od 0, wiec jak w
	 * P0031ImportData dodajemy 1), uzupelniony zerami z lewej do dlugosci width: pierwszy numer
	 * dla width = 6 to "000001".
	 */
	public static String generateNextValue(String seqName, int width)
	{
		long value = DBManagement.getNextSequenceValue(seqName) + 1;
		log.debug("Sekwencja " + seqName + ": " + value);
		return StringUtils.leftPad(String.valueOf(value), width, '0');
	}
}
