/*
 * Maps a login name to the user's full name through the user service, returning an empty string
 * when the lookup throws.
 */
package com.valdador.client.util;

import com.valdador.pwfl.util.ServiceFactory;

import org.apache.log4j.Logger;

public class Utils {
	public static Logger log = Logger.getLogger(Utils.class);
	
	public static String GetRealUserName(String sUserName)
	{
		try {
			return ServiceFactory.getUserService().getUser(sUserName, new String[0]).getFullName();
		} catch (Exception e) {
			log.warn("User:" + sUserName + " does not exist." + e.getLocalizedMessage());
		}
		// Reached only after an exception, so callers get the same empty string for a missing user
		// and for any other failure.
		return "";
	}
}
