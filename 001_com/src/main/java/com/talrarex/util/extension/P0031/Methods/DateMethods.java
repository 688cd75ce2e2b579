package com.talrarex.util.extension.P0031.Methods;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateMethods
{
	/**
	 * Biezaca data w formacie SimpleDateFormat, np. "yy" daje "24".
	 */
	public static String getCurrentDate(String format)
	{
		return new SimpleDateFormat(format).format(new Date());
	}
}
