/*
 * Sets a process variable to the IFS generation ("IFS9" or "IFS2003") that applies to a document.
 * It reads the acceptance form's process context. It acts only when that context already holds the
 * variable named by the first parameter and that parameter's value is blank. It then asks
 * Tools.getIntegration for the integration matching the company and date values of the second and
 * third parameters, and records the generation in the context.
 */
package com.valdador.client.integration.ifs.setters;

import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Setter(description = "Ustawienie wartości podanego pola przechowujacego wersję IFS'a na podstawie spolki i daty okreslonych w kolejnych parametrach",
		parameters = {"Nazwa zmiennej z wersją IFS'a", "Nazwa zmiennej ze spolka", "Nazwa zmiennej z datą dokumentu"})
public class SetIFSVersion implements VariablesSetter {

	public static Logger log = Logger.getLogger(SetIFSVersion.class);

    @Override
    public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {
		log.debug("SetIFSVersion setter ivoked");

		Map<String, Object> conntextMap = acceptanceActivityForm.getProcessContext();

		// Nothing is written unless the target variable already exists in the context, so a
		// missing key leaves the map unchanged.
		if(conntextMap.containsKey(customParameters[0].getId())){
			//jeśli zmienna istnieje
			String ifs =  customParameters[0].getValue();

			if(StringUtils.isNotBlank(ifs))
				log.debug("Spolka zostala juz wybrana wcześniej. Aktualna wersja to:"+ifs);
			else
			{
				// The second and third parameters are only read on this branch, when the version
				// still has to be chosen.
				String spolka = customParameters[1].getValue();
				String dataFaktury = customParameters[2].getValue();

				if(StringUtils.isNotBlank(dataFaktury) && StringUtils.isNotBlank(spolka))
				{
					// An IntegrationIFS9 result selects "IFS9"; any other result selects
					// "IFS2003".
					if(Tools.getIntegration(spolka, dataFaktury, true) instanceof IntegrationIFS9) {
						log.debug("Dokument dla nowego IFS9");
						conntextMap.put(customParameters[0].getId(), "IFS9");
					} else {
						log.debug("Dokument dla starego IFS2003");
						conntextMap.put(customParameters[0].getId(), "IFS2003");
					}
				}
			}
		}
    	
        // The same context map is returned, changed in place when a version was chosen.
        return conntextMap;
    }
}
