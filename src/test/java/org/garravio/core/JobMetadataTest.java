/*
 * Checks the text of JobMetadata.toString. The two-argument constructor gives Portuguese labels,
 * and with no trigger type set the trigger prints as cron. The EN_US constructor gives English
 * labels, and unset description, target and expression print as 'null'.
 */
package org.garravio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JobMetadataTest {
	@Test
	void jobDescribedInBothLocales() {
		JobMetadata job = new JobMetadata("limpeza", JobMetadata.ACTION_TYPE.JAVA);
		job.setDescription("Limpa o log");
		job.setTargetName("x.Limpeza");
		job.setTriggerExp("0 0 * * * ?");
		assertEquals("uid: limpeza - descrição: 'Limpa o log'\nação: java -> 'x.Limpeza'\n"
				+ "gatilho: cron -> '0 0 * * * ?'\n", job.toString());

		job = new JobMetadata("limpeza", JobMetadata.ACTION_TYPE.DB_PROCEDURE, SchedulerRuntime.Locale.EN_US);
		job.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		assertEquals("uid: limpeza - description: 'null'\naction: db.procedure -> 'null'\n"
				+ "trigger: interval -> 'null'\n", job.toString());
	}
}
