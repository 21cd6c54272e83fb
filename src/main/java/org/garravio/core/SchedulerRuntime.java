/*
 * Runs jobs from start to shutdown: start creates the executors, so it must come before any other
 * operation, then loads the jobs and parses each trigger. Each job is scheduled on one timer
 * thread, which only hands the due run to a worker pool. fire claims the job's uid in the running
 * set, calls execute, and always schedules the next run. execute calls the listeners, logs in,
 * wraps the action in the environment's transaction choice, logs out, then records statistics. The
 * jobs map, keyed by uid, and the running set are shared by the worker threads and the MBean
 * operations.
 */
package org.garravio.core;

import java.lang.management.ManagementFactory;
import java.sql.CallableStatement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.garravio.core.SchedulerRuntimeDelegation.ConnectionHolder;
import org.garravio.core.SchedulerRuntimeDelegation.Environment;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionListener;
import org.garravio.core.SchedulerRuntimeDelegation.JobListener;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticListener;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticType;
import org.quartz.CronExpression;

/**
 * Agenda os jobs do Environment (cron ou intervalo em milisegundos), executa
 * cada um com os listeners da SchedulerRuntimeDelegation e expõe as operações
 * da MBean. Um job nunca executa duas vezes ao mesmo tempo e cada execução
 * ocorre numa thread própria, de modo que um job lento não atrasa os outros.
 */
public class SchedulerRuntime implements SchedulerRuntimeMBean {

	/**
	 * The constant's name selects the resource file read by LocaleStrings, so a constant needs a
	 * matching strings_ file.
	 */
	public enum Locale {
		PT_BR,
		EN_US
	}

	/**
	 * Execuções, erros e a última execução de um job.
	 */
	public static class JobStatistics {
		/**
		 * Volatile so listener and JMX threads see the values written by the worker that ran the
		 * job.
		 */
		private volatile long executions;
		private volatile long errors;
		private volatile ExecutionInfo lastExecution;

		public long getExecutions() {
			return executions;
		}

		public long getErrors() {
			return errors;
		}

		public ExecutionInfo getLastExecution() {
			return lastExecution;
		}
	}

	/**
	 * Scheduling state of one loaded job; adding the same uid again creates a fresh instance, so
	 * its statistics restart from zero after a refresh.
	 */
	private static class ScheduledJob {
		private final JobMetadata job;
		private final JobStatistics statistics = new JobStatistics();
		/**
		 * Set only for cron jobs; when null, interval holds a positive delay in milliseconds.
		 */
		private CronExpression cron;
		private long interval;
		/**
		 * Read by schedule and fire; false stops new runs but does not interrupt a run already
		 * executing.
		 */
		private volatile boolean active = true;
		/**
		 * Pending timer task for the next run, replaced or cancelled only inside the synchronized
		 * schedule and deactivate.
		 */
		private ScheduledFuture<?> next;

		ScheduledJob(JobMetadata job) {
			this.job = job;
		}
	}

	/**
	 * Leva através do Runnable da transação o erro lançado pela ação.
	 */
	private static class ActionException extends RuntimeException {
		ActionException(Exception cause) {
			super(cause);
		}
	}

	private final SchedulerRuntimeDelegation delegation;
	/**
	 * Sorted by uid, so listJobs and listRunningJobs print jobs in uid order.
	 */
	private final Map<String, ScheduledJob> jobs = new ConcurrentSkipListMap<>();
	/**
	 * Uids with a run in progress; the add in fire succeeding is what keeps a job from running
	 * twice at once.
	 */
	private final Set<String> running = ConcurrentHashMap.newKeySet();
	private ScheduledExecutorService timer;
	private ExecutorService workers;
	private ObjectName objectName;

	public SchedulerRuntime(SchedulerRuntimeDelegation delegation) {
		this.delegation = delegation;
	}

	/**
	 * Registra a MBean (se houver jmxName) e agenda os jobs do Environment. Um job
	 * com trigger inválido lança IllegalArgumentException depois que os outros
	 * foram agendados.
	 */
	public void start() {
		// The timer thread only decides when a job is due; runs go to the cached pool, which adds
		// threads for concurrent runs, so a slow job holds only its own thread.
		timer = Executors.newSingleThreadScheduledExecutor();
		workers = Executors.newCachedThreadPool();
		if (delegation.getJmxName() != null) {
			try {
				objectName = new ObjectName(delegation.getJmxName());
				// A registration failure ends start before any job is scheduled.
				ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
			} catch (Exception e) {
				throw new IllegalStateException("JMX " + delegation.getJmxName(), e);
			}
		}
		addAll(delegation.getEnvironment().loadJobs());
	}

	/**
	 * Every job is deactivated before the executors stop; shutdownNow drops pending timer tasks,
	 * while shutdown lets runs already handed to the pool finish.
	 */
	public void shutdown() {
		jobs.values().forEach(this::deactivate);
		jobs.clear();
		timer.shutdownNow();
		workers.shutdown();
		if (objectName != null) {
			try {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
			} catch (Exception e) {
				throw new IllegalStateException("JMX " + objectName, e);
			}
			objectName = null;
		}
	}

	/**
	 * An invalid job is skipped and its message kept, so one bad trigger does not stop the others
	 * from being scheduled; all messages are joined with "; " into one exception at the end.
	 */
	private void addAll(Collection<JobMetadata> loaded) {
		List<String> errors = new ArrayList<>();
		for (JobMetadata job : loaded) {
			try {
				add(job);
			} catch (IllegalArgumentException e) {
				errors.add(e.getMessage());
			}
		}
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(String.join("; ", errors));
		}
	}

	private void add(JobMetadata job) {
		ScheduledJob sj = new ScheduledJob(job);
		try {
			// Example: a TIME_INTERVAL expression "0" parses but is refused by the check below,
			// and "abc" fails in parseLong; both reach the catch and become one
			// IllegalArgumentException naming the uid and the expression.
			if (job.getTriggerType() == JobMetadata.TRIGGER_TYPE.CRON) {
				sj.cron = new CronExpression(job.getTriggerExp());
			} else {
				sj.interval = Long.parseLong(job.getTriggerExp());
				if (sj.interval <= 0) {
					throw new NumberFormatException();
				}
			}
		} catch (ParseException | RuntimeException e) {
			throw new IllegalArgumentException("job " + job.getUid() + ": trigger inválido '" + job.getTriggerExp() + "'", e);
		}
		// The new entry is stored before the previous entry with the same uid is deactivated, so a
		// reloaded job never keeps two live timers.
		ScheduledJob old = jobs.put(job.getUid(), sj);
		if (old != null) {
			deactivate(old);
		}
		notify(sj, StatisticType.ADDED);
		schedule(sj);
	}

	/**
	 * Called when a job is added and after each run, so an interval job's next run comes interval
	 * ms after the previous run ended: a 200 ms interval and a 50 ms run give runs about 250 ms
	 * apart. A cron job takes the next valid time after now.
	 */
	private synchronized void schedule(ScheduledJob sj) {
		if (sj.next != null) {
			sj.next.cancel(false);
		}
		Date next = sj.cron == null ? new Date(System.currentTimeMillis() + sj.interval)
				: sj.cron.getNextValidTimeAfter(new Date());
		// No task is created for an inactive job or a cron expression with no future time, leaving
		// next null; the timer task only submits fire to the pool, so the timer thread is never
		// held by a run.
		sj.next = !sj.active || next == null ? null
				: timer.schedule(() -> workers.execute(() -> fire(sj)),
						next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	private synchronized void deactivate(ScheduledJob sj) {
		sj.active = false;
		if (sj.next != null) {
			sj.next.cancel(false);
		}
	}

	/**
	 * The run is skipped when the job was deactivated after its task was queued, or when a run of
	 * the same uid still holds its place in running. In every case the finally reschedules, so a
	 * skipped or failing run does not end the job's schedule.
	 */
	private void fire(ScheduledJob sj) {
		boolean free = sj.active && running.add(sj.job.getUid());
		try {
			if (free) {
				execute(sj);
			}
		} finally {
			// Only the call that claimed the uid releases it, so a skipped fire cannot free the
			// slot of the run still in progress.
			if (free) {
				running.remove(sj.job.getUid());
			}
			schedule(sj);
		}
	}

	/**
	 * A refused run returns before beforeExecution and STARTED and leaves the statistics
	 * unchanged.
	 */
	private void execute(ScheduledJob sj) {
		JobMetadata job = sj.job;
		ExecutionListener executionListener = delegation.getExecutionListener();
		if (executionListener != null && !executionListener.canExecute(job)) {
			return;
		}
		JobListener jobListener = delegation.getJobListener();
		if (jobListener != null) {
			// The previous run's info, which is null on the first run.
			jobListener.beforeExecution(job, sj.statistics.lastExecution);
		}
		notify(sj, StatisticType.STARTED);
		Environment env = delegation.getEnvironment();
		Date start = new Date();
		Throwable error = null;
		try {
			env.login(job);
			// The connection holder is obtained and closed inside the task, so its whole life
			// falls within the environment's transaction wrapper.
			Runnable task = () -> {
				ConnectionHolder holder = env.getConnectionHolder(job);
				try {
					runAction(job, holder);
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so the failure is wrapped here and
					// unwrapped below, and the recorded error is the action's own exception.
					throw new ActionException(e);
				} finally {
					holder.close();
				}
			};
			if (job.getTxType() == JobMetadata.TRANSACTION.MANUAL) {
				env.runWithTransaction(job, task);
			} else {
				env.runWithoutTransaction(job, task);
			}
		} catch (ActionException e) {
			error = e.getCause();
		} catch (Throwable e) {
			error = e;
		} finally {
			// Logout runs even when login or the task threw.
			env.logout(job);
		}
		// nextFire is known only for cron jobs; the summary reads, for example, "contagem ->
		// 'x.Limpeza': ok".
		ExecutionInfo info = new ExecutionInfo(
				error == null ? ExecutionInfo.STATUS_NORMAL : ExecutionInfo.STATUS_ERROR, error, start,
				System.currentTimeMillis() - start.getTime(),
				sj.cron == null ? null : sj.cron.getNextValidTimeAfter(new Date()),
				job.getUid() + " -> '" + job.getTargetName() + "': " + (error == null ? "ok" : "erro " + error));
		// Every run that passed canExecute is counted, whether it failed or not.
		sj.statistics.executions++;
		if (error != null) {
			sj.statistics.errors++;
		}
		sj.statistics.lastExecution = info;
		notify(sj, error == null ? StatisticType.FINISEHD : StatisticType.ERROR);
		if (jobListener != null) {
			jobListener.afterExecution(job, info);
		}
	}

	private void runAction(JobMetadata job, ConnectionHolder holder) throws Exception {
		if (job.getActionType() != JobMetadata.ACTION_TYPE.JAVA) {
			// Any action type other than JAVA runs targetName as a stored procedure with no
			// arguments through the JDBC call escape, so insere_log becomes {call insere_log()}.
			try (CallableStatement call = holder.get().prepareCall("{call " + job.getTargetName() + "()}")) {
				call.execute();
			}
			return;
		}
		// An action already on the job, set by the host or cached from an earlier load, is reused.
		// Otherwise the class is loaded through the job's callback class loader, or this class's
		// own loader when there is none, and built with its no-argument constructor.
		ScheduledAction action = job.getJobAction();
		if (action == null) {
			ClassLoader loader = delegation.getCallbackClassLoader(job.getUid());
			if (loader == null) {
				loader = SchedulerRuntime.class.getClassLoader();
			}
			action = (ScheduledAction) Class.forName(job.getTargetName(), true, loader)
					.getDeclaredConstructor().newInstance();
			// Cached on the job, so later runs reuse this instance until clearCache removes it.
			job.setJobAction(action);
		}
		action.execute(holder);
	}

	private void notify(ScheduledJob sj, StatisticType type) {
		StatisticListener listener = delegation.getStatisticListener();
		if (listener != null) {
			listener.onStatisticChanged(sj.job, sj.job.getUid(), sj.statistics, type);
		}
	}

	/**
	 * Every MBean operation looks the job up here, so an unknown uid fails with a message that
	 * names it.
	 */
	private ScheduledJob get(String uid) {
		ScheduledJob sj = jobs.get(uid);
		if (sj == null) {
			throw new IllegalArgumentException("job desconhecido: " + uid);
		}
		return sj;
	}

	private String list(boolean onlyRunning) {
		StringBuilder b = new StringBuilder();
		for (ScheduledJob sj : jobs.values()) {
			if (!onlyRunning || running.contains(sj.job.getUid())) {
				b.append(sj.job).append('\n');
			}
		}
		return b.toString();
	}

	@Override
	public void stopJob(String uid) {
		ScheduledJob sj = get(uid);
		deactivate(sj);
		notify(sj, StatisticType.PAUSED);
	}

	@Override
	public void startJob(String uid) {
		ScheduledJob sj = get(uid);
		// The flag must be set before schedule, which creates no task for an inactive job.
		sj.active = true;
		schedule(sj);
		notify(sj, StatisticType.RESUMED);
	}

	@Override
	public void refreshJob(String uid) {
		get(uid);
		JobMetadata job = delegation.getEnvironment().loadJob(uid);
		if (job == null) {
			// A null from loadJob means the host no longer has the job, so it is removed and its
			// timer cancelled.
			deactivate(jobs.remove(uid));
		} else {
			add(job);
		}
	}

	@Override
	public void refreshAllJobs() {
		// All current jobs are stopped and forgotten first, so a job whose trigger fails to parse
		// on reload is absent afterwards.
		jobs.values().forEach(this::deactivate);
		jobs.clear();
		addAll(delegation.getEnvironment().loadJobs());
	}

	@Override
	public String listJobs() {
		return list(false);
	}

	@Override
	public String listRunningJobs() {
		return list(true);
	}

	/**
	 * Forgets the action instance, so the next run of a JAVA job loads and constructs its class
	 * again.
	 */
	@Override
	public void clearCache(String uid) {
		get(uid).job.setJobAction(null);
	}
}
