package org.garravio.core;

/**
 * MBean para visualização e operações sobre jobs específicos e sobre a instância
 * do SchedulerRuntime
 */
public interface SchedulerRuntimeMBean {
	void stopJob(String uid);
	void refreshJob(String uid);
	void startJob(String uid);
	void refreshAllJobs();
	/**
	 * Listings come back as plain strings, not job objects.
	 */
	String listJobs();
	String listRunningJobs();
	void clearCache(String uid);
}
