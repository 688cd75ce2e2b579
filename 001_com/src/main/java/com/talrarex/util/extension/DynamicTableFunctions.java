package com.talrarex.util.extension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Operacje na tabelach dynamicznych formularza. Kolumna tabeli to zmienna procesu, ktorej wartosc
 * to wartosci kolejnych wierszy rozdzielone ";".
 */
public class DynamicTableFunctions
{
	public static Logger log = Logger.getLogger(DynamicTableFunctions.class);

	/**
	 * Zwraca kolumny columnIds obecne w vars, ograniczone do wierszy spelniajacych wszystkie
	 * warunki (kolumna -&gt; wartosc; wartosc "a;b" oznacza "a" lub "b"). Wynikowe kolumny sa znow
	 * laczone ";". Przyklad: t3typlinii = "PZ;NPZ;NPZ", t3pseudo = "A;B;C" i warunek t3typlinii =
	 * NPZ daje t3typlinii = "NPZ;NPZ", t3pseudo = "B;C".
	 */
	public static Map<String, Object> findRecordsAllConditions(Map<String, Object> vars, String[] columnIds, Map<String, String> conditions)
	{
		// liczba wierszy to liczba wartosci najdluzszej kolumny
		int rowCount = 0;
		for (String columnId : columnIds) {
			if (vars.get(columnId) != null) {
				rowCount = Math.max(rowCount, vars.get(columnId).toString().split(";", -1).length);
			}
		}
		for (String columnId : conditions.keySet()) {
			if (vars.get(columnId) != null) {
				rowCount = Math.max(rowCount, vars.get(columnId).toString().split(";", -1).length);
			}
		}

		boolean[] matches = new boolean[rowCount];
		Arrays.fill(matches, true);
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			String[] cells = cells(vars, condition.getKey());
			List<String> allowed = Arrays.asList(condition.getValue().split(";", -1));
			for (int i = 0; i < rowCount; i++) {
				String cell = (i < cells.length) ? cells[i] : "";
				matches[i] = matches[i] && allowed.contains(cell);
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		for (String columnId : columnIds) {
			if (vars.get(columnId) == null) {
				continue;
			}
			String[] cells = cells(vars, columnId);
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (int i = 0; i < rowCount; i++) {
				if (matches[i]) {
					if (!first) {
						sb.append(";");
					}
					sb.append((i < cells.length) ? cells[i] : "");
					first = false;
				}
			}
			result.put(columnId, sb.toString());
		}
		log.debug("findRecordsAllConditions, warunki: " + conditions + ", wynik: " + result);
		return result;
	}

	private static String[] cells(Map<String, Object> vars, String columnId)
	{
		Object value = vars.get(columnId);
		return (value == null) ? new String[0] : value.toString().split(";", -1);
	}
}
