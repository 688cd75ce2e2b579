package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** The scheduled task accepts the buffer user's activities of one definition, and only those. */
class CheckPzTasksTest {

	@Test
	void acceptsEveryActivityOfTheDefinitionInTheBufferUsersWorklist() throws Exception {
		String def = "zlom_fak_autopz_" + System.nanoTime();
		String p1 = TestHost.startProcess("zlom_fak", "nrfak=FV/PZ/1")[0];
		String p2 = TestHost.startProcess("zlom_fak", "nrfak=FV/PZ/2")[0];
		String insert = "insert into activities (id, processid, activitydefinitionid, name, state, assignedusers) values (?, ?, ?, 'PZ', 1000001, ?)";
		TestHost.sql(HostDatabase.PLATFORM, insert, p1 + "_pz", p1, def, "bufor");
		// the definition id in other case and the buffer among several users still match
		TestHost.sql(HostDatabase.PLATFORM, insert, p2 + "_pz", p2, def.toUpperCase(), "jan;bufor");
		// another step of the buffer, and the same step of another user, stay open
		TestHost.sql(HostDatabase.PLATFORM, insert, p2 + "_wer", p2, def + "_wer", "bufor");
		TestHost.sql(HostDatabase.PLATFORM, insert, p1 + "_jan", p1, def, "jan");

		TestHost.run("task", CheckPzTasks.class.getName(), "closeAndExecuteTaskAction", def, "zakonczono_parowanie");

		List<Map<String, Object>> rows = TestHost.query(HostDatabase.PLATFORM, "select id, state, action from activities"
				+ " where processid in (?, ?) and activitydefinitionid <> 'start' order by id", p1, p2);
		assertEquals("[{id=" + p1 + "_jan, state=1000001, action=null}, {id=" + p1 + "_pz, state=1000003, action=zakonczono_parowanie}, "
				+ "{id=" + p2 + "_pz, state=1000003, action=zakonczono_parowanie}, {id=" + p2 + "_wer, state=1000001, action=null}]", rows.toString());
	}
}
