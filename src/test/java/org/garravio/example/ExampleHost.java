/*
 * Supplies the Environment and database setup that the core tests build on, and a main program
 * that shows the wiring. main builds two JobMetadata and passes them, with an H2Environment and a
 * JobListener that prints each ExecutionInfo, to a SchedulerRuntimeDelegation. It then starts a
 * SchedulerRuntime and prints its job list. The environment keeps the collection it is given and
 * returns it from loadJobs.
 */
package org.garravio.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.garravio.core.JobMetadata;
import org.garravio.core.ScheduledAction;
import org.garravio.core.SchedulerRuntime;
import org.garravio.core.SchedulerRuntimeDelegation;
import org.garravio.core.SchedulerRuntimeDelegation.ConnectionHolder;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;

/**
 * Exemplo de host (não é um teste): um Environment sobre um banco H2 em memória,
 * um job JAVA a cada 5000 ms que conta as linhas da tabela log e um job
 * DB_PROCEDURE com cron 0/10 * * * * ? e TRANSACTION.MANUAL que insere uma
 * linha nela. Executa até ser interrompido (Ctrl+C).
 */
public class ExampleHost {

	public static class ContaLog implements ScheduledAction {
		@Override
		public void execute(ConnectionHolder connectionHolder) throws Exception {
			// Counts rows through the holder's connection and prints the count once per run.
			try (ResultSet rs = connectionHolder.get().createStatement().executeQuery("select count(*) from log")) {
				rs.next();
				System.out.println("linhas em log: " + rs.getInt(1));
			}
		}
	}

	/** Cria a tabela log e o alias H2 insere_log do job insere-log. */
	public static void criaBanco(Connection connection) throws SQLException {
		connection.createStatement().execute("create table log (criado timestamp)");
		// The alias maps the SQL name insere_log to the static method insereLog; H2 passes the
		// calling connection for its Connection parameter, so the runtime's {call insere_log()}
		// needs no arguments.
		connection.createStatement().execute("create alias insere_log for '" + ExampleHost.class.getName() + ".insereLog'");
	}

	/** Procedure do job insere-log, o alias H2 insere_log. */
	public static void insereLog(Connection connection) throws SQLException {
		connection.createStatement().execute("insert into log values (current_timestamp)");
	}

	/** Environment do exemplo: os jobs dados e uma Connection H2 compartilhada por todos. */
	public static class H2Environment implements SchedulerRuntimeDelegation.Environment {
		private final Connection connection;
		private final Collection<JobMetadata> jobs;

		public H2Environment(Connection connection, Collection<JobMetadata> jobs) {
			this.connection = connection;
			this.jobs = jobs;
		}

		@Override
		public Collection<JobMetadata> loadJobs() {
			// The same collection is returned each time, so changes the host makes to it are seen
			// by refreshJob and refreshAllJobs.
			return jobs;
		}

		@Override
		public JobMetadata loadJob(String uid) {
			// Returns the first job with that uid, or null, which makes refreshJob drop the job.
			return jobs.stream().filter(job -> job.getUid().equals(uid)).findFirst().orElse(null);
		}

		@Override
		public ConnectionHolder getConnectionHolder(JobMetadata job) {
			return new ConnectionHolder() {
				@Override
				public Connection get() {
					return connection;
				}

				// Closing does nothing because one connection is shared by every job and every
				// run.
				@Override
				public void close() {
				}
			};
		}

		@Override
		public void runWithTransaction(JobMetadata job, Runnable task) {
			// Autocommit is a setting of the whole connection, so transactional runs on the shared
			// connection are serialized here.
			synchronized (connection) {
				try {
					connection.setAutoCommit(false);
					try {
						task.run();
						connection.commit();
					} catch (RuntimeException e) {
						connection.rollback();
						throw e;
					} finally {
						// Autocommit is restored after both commit and rollback, so later runs
						// without a transaction commit each statement.
						connection.setAutoCommit(true);
					}
				} catch (SQLException e) {
					// A failure in setAutoCommit, commit or rollback is rethrown unchecked, and
					// the runtime records it as the run's error.
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		public void runWithoutTransaction(JobMetadata job, Runnable task) {
			// The task runs directly on the caller's thread, with the connection left in
			// autocommit.
			task.run();
		}

		@Override
		public void login(JobMetadata task) {
		}

		@Override
		public void logout(JobMetadata task) {
		}
	}

	public static void main(String[] args) throws Exception {
		// A named in-memory database that lives as long as this connection stays open.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:exemplo");
		criaBanco(connection);

		JobMetadata conta = new JobMetadata("conta-log", JobMetadata.ACTION_TYPE.JAVA);
		conta.setDescription("Conta as linhas de log");
		conta.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		conta.setTriggerExp("5000");
		conta.setTargetName(ContaLog.class.getName());
		JobMetadata insere = new JobMetadata("insere-log", JobMetadata.ACTION_TYPE.DB_PROCEDURE);
		insere.setDescription("Insere uma linha em log");
		insere.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		insere.setTriggerExp("0/10 * * * * ?");
		insere.setTargetName("insere_log");
		insere.setTxType(JobMetadata.TRANSACTION.MANUAL);
		List<JobMetadata> jobs = List.of(conta, insere);

		SchedulerRuntimeDelegation delegation = new SchedulerRuntimeDelegation();
		// Registers the runtime's MBean under this name, so jobs can be listed, stopped and
		// started from a JMX console.
		delegation.setJmxName("org.garravio:type=SchedulerRuntime");
		delegation.setEnvironment(new H2Environment(connection, jobs));
		delegation.setJobListener(new SchedulerRuntimeDelegation.JobListener() {
			public void beforeExecution(JobMetadata task, ExecutionInfo execInfo) {
			}

			public void afterExecution(JobMetadata task, ExecutionInfo execInfo) {
				System.out.printf("%s: status %d, início %tT, %d ms, próxima %s, erro %s%n", execInfo.getExecInfo(),
						execInfo.getStatus(), execInfo.getStartTime(), execInfo.getDuration(), execInfo.getNextFire(),
						execInfo.getError());
			}
		});

		SchedulerRuntime runtime = new SchedulerRuntime(delegation);
		runtime.start();
		System.out.println(runtime.listJobs());
		// A thread joining itself never returns, which keeps the program alive while the runtime's
		// threads run the jobs.
		Thread.currentThread().join();
	}
}
