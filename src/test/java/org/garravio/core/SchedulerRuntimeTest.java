/*
 * Drives SchedulerRuntime end to end against an in-memory H2 database. A Host subclass of the
 * example environment and the job listener append each callback to calls, finished runs arrive in
 * infos, and StatisticType events collect in statistics. Tests wait on infos with a time limit
 * instead of sleeping, so each assertion follows a real run. The jobs list is what the host
 * returns from loadJobs, so jobs added after start are seen only on a refresh.
 */
package org.garravio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.garravio.core.SchedulerRuntimeDelegation.ConnectionHolder;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticType;
import org.garravio.example.ExampleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SchedulerRuntimeTest {
	/**
	 * Static because the runtime creates the action classes by reflection, and they cannot reach
	 * the test instance.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static final AtomicInteger instances = new AtomicInteger();
	/**
	 * With a count of zero, await returns at once; the slow-job test installs a count of one to
	 * hold CountingAction inside its first run.
	 */
	static volatile CountDownLatch release = new CountDownLatch(0);

	public static class CountingAction implements ScheduledAction {
		public CountingAction() {
			instances.incrementAndGet();
		}

		@Override
		public void execute(ConnectionHolder connectionHolder) throws Exception {
			// Querying through the holder shows that its connection is usable during the run.
			try (ResultSet rs = connectionHolder.get().createStatement().executeQuery("select count(*) from log")) {
				rs.next();
			}
			calls.add("action");
			release.await();
		}
	}

	public static class FailingAction implements ScheduledAction {
		@Override
		public void execute(ConnectionHolder connectionHolder) throws Exception {
			// The insert comes before the throw, so an empty log table afterwards shows the
			// transaction was rolled back.
			connectionHolder.get().createStatement().execute("insert into log values (current_timestamp)");
			throw new IllegalStateException("falhou");
		}
	}

	/** The example's host, with each call it gets recorded. */
	class Host extends ExampleHost.H2Environment {
		Host() {
			super(connection, jobs);
		}

		@Override
		public ConnectionHolder getConnectionHolder(JobMetadata job) {
			// Each holder records its close, which must come after the action and before logout.
			return new ConnectionHolder() {
				public Connection get() {
					return connection;
				}

				public void close() {
					calls.add("close");
				}
			};
		}

		@Override
		public void runWithTransaction(JobMetadata job, Runnable task) {
			calls.add("tx");
			super.runWithTransaction(job, task);
		}

		@Override
		public void runWithoutTransaction(JobMetadata job, Runnable task) {
			calls.add("no-tx");
			super.runWithoutTransaction(job, task);
		}

		@Override
		public void login(JobMetadata task) {
			calls.add("login");
		}

		@Override
		public void logout(JobMetadata task) {
			calls.add("logout");
		}
	}

	Connection connection;
	List<JobMetadata> jobs = new ArrayList<>();
	SchedulerRuntimeDelegation delegation = new SchedulerRuntimeDelegation();
	SchedulerRuntime runtime = new SchedulerRuntime(delegation);
	BlockingQueue<ExecutionInfo> infos = new LinkedBlockingQueue<>();
	List<StatisticType> statistics = new CopyOnWriteArrayList<>();
	SchedulerRuntime.JobStatistics lastStatistics;

	@BeforeEach
	void setUp() throws SQLException {
		calls.clear();
		instances.set(0);
		release = new CountDownLatch(0);
		// An unnamed H2 in-memory database belongs to this connection alone, so each test starts
		// with an empty log table.
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		ExampleHost.criaBanco(connection);
		delegation.setEnvironment(new Host());
		delegation.setJobListener(new SchedulerRuntimeDelegation.JobListener() {
			public void beforeExecution(JobMetadata task, ExecutionInfo execInfo) {
				calls.add("before");
			}

			public void afterExecution(JobMetadata task, ExecutionInfo execInfo) {
				infos.add(execInfo);
			}
		});
		// Keeps the last JobStatistics received, so the counters can be checked after a run.
		delegation.setStatisticListener((task, uid, statistic, type) -> {
			lastStatistics = statistic;
			statistics.add(type);
		});
	}

	@AfterEach
	void tearDown() throws SQLException {
		// Opening the latch first lets a run blocked in CountingAction end, so shutdown does not
		// leave a worker waiting.
		release.countDown();
		runtime.shutdown();
		connection.close();
	}

	/**
	 * Adding to jobs is what makes the job visible to the host's loadJobs.
	 */
	JobMetadata job(String uid, int actionType, int triggerType, String triggerExp, String targetName) {
		JobMetadata job = new JobMetadata(uid, actionType);
		job.setTriggerType(triggerType);
		job.setTriggerExp(triggerExp);
		job.setTargetName(targetName);
		jobs.add(job);
		return job;
	}

	JobMetadata javaJob(String uid, String interval) {
		return job(uid, JobMetadata.ACTION_TYPE.JAVA, JobMetadata.TRIGGER_TYPE.TIME_INTERVAL, interval,
				CountingAction.class.getName());
	}

	/**
	 * Waits up to five seconds for the next finished run; a timeout fails the test.
	 */
	ExecutionInfo nextInfo() throws InterruptedException {
		ExecutionInfo info = infos.poll(5, TimeUnit.SECONDS);
		assertNotNull(info, "no run");
		return info;
	}

	int logRows() throws SQLException {
		try (ResultSet rs = connection.createStatement().executeQuery("select count(*) from log")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void javaJobRunsOnItsIntervalThroughTheCallbackClassLoader() throws Exception {
		// With a 200 ms interval, the first run cannot begin before start plus 200 ms, which the
		// first assertion checks.
		javaJob("contagem", "200");
		List<String> loaded = new CopyOnWriteArrayList<>();
		delegation.setCallbackClassLoader(new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				loaded.add(name);
				return super.loadClass(name, resolve);
			}
		});
		long started = System.currentTimeMillis();
		runtime.start();
		ExecutionInfo info = nextInfo();

		assertTrue(info.getStartTime().getTime() - started >= 200, "first run one interval after start");
		assertEquals(ExecutionInfo.STATUS_NORMAL, info.getStatus());
		assertNull(info.getError());
		assertNull(info.getNextFire());
		assertTrue(info.getExecInfo().contains("contagem"), info.getExecInfo());
		// Order of a JAVA run outside a transaction: listener before, login, the no-tx wrapper,
		// the action, holder close, logout.
		assertEquals(List.of("before", "login", "no-tx", "action", "close", "logout"), calls);
		assertTrue(loaded.contains(CountingAction.class.getName()));
		assertEquals(List.of(StatisticType.ADDED, StatisticType.STARTED, StatisticType.FINISEHD), statistics);
		assertEquals(1, lastStatistics.getExecutions());
		assertSame(info, lastStatistics.getLastExecution());

		// A second run must reuse the cached instance, so the constructor counter stays at one.
		nextInfo();
		assertEquals(1, instances.get(), "the loaded action is kept");
	}

	@Test
	void procedureJobRunsOnCronInsideTheTransaction() throws Exception {
		// The cron expression fires every second, and MANUAL selects runWithTransaction.
		job("insere", JobMetadata.ACTION_TYPE.DB_PROCEDURE, JobMetadata.TRIGGER_TYPE.CRON, "* * * * * ?", "insere_log")
				.setTxType(JobMetadata.TRANSACTION.MANUAL);
		runtime.start();
		ExecutionInfo info = nextInfo();

		assertEquals(ExecutionInfo.STATUS_NORMAL, info.getStatus(), String.valueOf(info.getError()));
		assertTrue(info.getNextFire().after(info.getStartTime()));
		// There is no "action" entry because a procedure is called by the runtime itself, not
		// through a ScheduledAction.
		assertEquals(List.of("before", "login", "tx", "close", "logout"), calls);
		assertEquals(1, logRows());
	}

	@Test
	void failingActionGivesErrorStatusRollsBackAndLogsOut() throws Exception {
		job("falha", JobMetadata.ACTION_TYPE.JAVA, JobMetadata.TRIGGER_TYPE.TIME_INTERVAL, "200",
				FailingAction.class.getName()).setTxType(JobMetadata.TRANSACTION.MANUAL);
		runtime.start();
		ExecutionInfo info = nextInfo();

		assertEquals(ExecutionInfo.STATUS_ERROR, info.getStatus());
		// The message is the action's own, not that of the wrapper used to carry it out of the
		// task.
		assertEquals("falhou", info.getError().getMessage());
		assertTrue(info.getExecInfo().contains("falhou"), info.getExecInfo());
		assertEquals(List.of("before", "login", "tx", "close", "logout"), calls);
		assertEquals(List.of(StatisticType.ADDED, StatisticType.STARTED, StatisticType.ERROR), statistics);
		assertEquals(1, lastStatistics.getErrors());
		assertEquals(0, logRows());
	}

	@Test
	void refusedRunIsSkipped() throws Exception {
		// Every 20 ms the listener refuses; waiting for three refusals shows the job is
		// rescheduled after each one.
		javaJob("recusado", "20");
		CountDownLatch asked = new CountDownLatch(3);
		delegation.setExecutionListener(task -> {
			asked.countDown();
			return false;
		});
		runtime.start();

		assertTrue(asked.await(5, TimeUnit.SECONDS));
		// Refusal happens before beforeExecution and login, and no STARTED event is sent.
		assertEquals(List.of(), calls);
		assertEquals(List.of(StatisticType.ADDED), statistics);
	}

	@Test
	void slowJobRunsAloneAndDoesNotHoldBackOthers() throws Exception {
		// lento blocks in its first run until tearDown opens the latch, and parado never comes
		// due. rapido has a host action and no target class, so every run counted below is
		// rapido's.
		release = new CountDownLatch(1);
		javaJob("lento", "20");
		javaJob("parado", "60000");
		job("rapido", JobMetadata.ACTION_TYPE.JAVA, JobMetadata.TRIGGER_TYPE.TIME_INTERVAL, "20", null)
				.setJobAction(holder -> calls.add("rapido"));
		runtime.start();

		for (int i = 0; i < 5; i++) {
			nextInfo();
		}
		// Restarting lento reschedules it while its first run is still blocked; the later fires
		// find its uid in running and are skipped.
		runtime.startJob("lento");
		for (int i = 0; i < 3; i++) {
			nextInfo();
		}
		assertEquals(1, calls.stream().filter("action"::equals).count(), "the slow job never runs twice at once");
		// rapido may also be running at that moment, but the listing is in uid order and lento
		// sorts first.
		assertTrue(runtime.listRunningJobs().startsWith("uid: lento"), runtime.listRunningJobs());
		assertFalse(runtime.listRunningJobs().contains("parado"));
		assertTrue(runtime.listJobs().contains("parado"));
	}

	@Test
	void operationsThroughJmx() throws Exception {
		javaJob("contagem", "50");
		delegation.setJmxName("org.garravio:type=SchedulerRuntime,name=test");
		runtime.start();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(delegation.getJmxName());
		nextInfo();

		String[] uid = { "contagem" };
		String[] signature = { String.class.getName() };
		// Operations are invoked by name, and the uid argument goes with a signature naming
		// String.
		assertTrue(((String) server.invoke(name, "listJobs", null, null)).startsWith("uid: contagem"));
		server.invoke(name, "stopJob", uid, signature);
		infos.clear();
		// After stopJob, no run may finish within 300 ms, six times the 50 ms interval.
		assertNull(infos.poll(300, TimeUnit.MILLISECONDS), "no run once stopped");
		server.invoke(name, "startJob", uid, signature);
		nextInfo();
		assertTrue(statistics.containsAll(List.of(StatisticType.PAUSED, StatisticType.RESUMED)));

		runtime.shutdown();
		// shutdown clears objectName, so the second shutdown in tearDown skips unregistering.
		assertFalse(server.isRegistered(name));
	}

	@Test
	void refreshReloadsOrDropsJobs() throws Exception {
		javaJob("contagem", "60000");
		runtime.start();

		// The description is changed on the same object the host returns, so a reload picks it up.
		jobs.get(0).setDescription("nova");
		javaJob("outro", "60000");
		// Only this uid is reloaded, so outro is not loaded yet.
		runtime.refreshJob("contagem");
		assertTrue(runtime.listJobs().contains("'nova'"));
		assertFalse(runtime.listJobs().contains("outro"));

		runtime.refreshAllJobs();
		assertTrue(runtime.listJobs().contains("outro"));

		jobs.remove(0);
		// Once the host no longer has contagem, refreshJob drops it, and a further refresh fails
		// as it would for any unknown uid.
		runtime.refreshJob("contagem");
		assertFalse(runtime.listJobs().contains("contagem"));
		assertThrows(IllegalArgumentException.class, () -> runtime.refreshJob("contagem"));
	}

	@Test
	void clearCacheDropsTheHostActionAndLoadsTheClass() throws Exception {
		// With an action set by the host, the class is never constructed, so instances stays at
		// zero.
		javaJob("contagem", "50").setJobAction(holder -> calls.add("host"));
		runtime.start();
		nextInfo();
		assertTrue(calls.contains("host"));
		assertEquals(0, instances.get());

		runtime.clearCache("contagem");
		// Two runs are awaited because the first may have started before clearCache; the second
		// must then load CountingAction.
		nextInfo();
		nextInfo();
		assertEquals(1, instances.get());
	}

	@Test
	void unknownUidIsNamed() {
		runtime.start();
		for (Runnable operation : List.<Runnable>of(() -> runtime.stopJob("nada"), () -> runtime.startJob("nada"),
				() -> runtime.refreshJob("nada"), () -> runtime.clearCache("nada"))) {
			assertTrue(assertThrows(IllegalArgumentException.class, operation::run).getMessage().contains("nada"));
		}
	}

	@Test
	void invalidTriggersAreNamedAndTheOtherJobsStillRun() throws Exception {
		// 'a cada minuto' is not a cron expression and '0' is not a positive interval; both are
		// reported in one exception, while contagem is still scheduled and runs.
		job("cron-ruim", JobMetadata.ACTION_TYPE.JAVA, JobMetadata.TRIGGER_TYPE.CRON, "a cada minuto", null);
		javaJob("intervalo-ruim", "0");
		javaJob("contagem", "50");

		String message = assertThrows(IllegalArgumentException.class, runtime::start).getMessage();
		assertTrue(message.contains("cron-ruim") && message.contains("intervalo-ruim"), message);
		assertTrue(nextInfo().getExecInfo().contains("contagem"));

		// Reloading all jobs reports the bad cron again but adds contagem back.
		message = assertThrows(IllegalArgumentException.class, runtime::refreshAllJobs).getMessage();
		assertTrue(message.contains("cron-ruim"), message);
		assertTrue(runtime.listJobs().contains("contagem"));
	}
}
