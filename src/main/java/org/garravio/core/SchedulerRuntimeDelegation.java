package org.garravio.core;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;

/**
 * Fornece detalhes de implementação que dependem do ambiente (servidor ou
 * standalone) no qual o Scheduler está sendo executado. Detalhes definidos a
 * partir do boot JVM (a partir do servidor) devem ser configurados
 * alguns aspectos:<br>
 * <ul>
 * <li>Custom ClassLoader - inclui e expoe classes para o servidor (p.ex.
 * API do SDK)</li>
 * <li>Integração da MBean de SchedulerRuntime com MBeanServer do próprio servidor</li>
 * <li>Serviço de controle de transação próprio</li>
 * <li>Recuperação de Connections de forma mais apropriada (usando serviço do appserver)</li>
 * </ul>
 */
public class SchedulerRuntimeDelegation {
	
	/**
	 * Each collaborator stays null until its setter is called; no getter here supplies a default.
	 */
	private Environment     env;
	private JobListener     jobListener;
	private ExecutionListener executionListener;
	private StatisticListener statisticListener;
	private ClassLoader     callbackClassLoader;
	
	private String jmxName;
	
	/**
	 * Fields are set only in the constructor, so an instance is a fixed snapshot of one execution.
	 */
	public static class ExecutionInfo {
		private int status;
		private Throwable error;
		private Date startTime;
		/**
		 * startTime plus duration gives the end time, e.g. a start at 10:00:00.000 with duration
		 * 1500 ends at 10:00:01.500.
		 */
		private long duration;
		private Date nextFire;
		private String execInfo;
		
		public static int STATUS_ERROR  = 0;
		public static int STATUS_NORMAL = 1;
		
		/**
		 * Encapsula dados sobre a última execução com o controle de tempo, se houve
		 * algum erro e a próxima execução.
		 * 
		 * @param status    status de erro (0) ou normal (1)
		 * @param error     throwable se ocorreu algum problema (status igual a 0)
		 * @param startTime Horário de inicio da execução do job 
		 * @param duration  tempo (em milisegundos) que a execução demorou
		 * @param nextFire  horário da próxima execução (se cron-based)
		 * @param history   informações sobre a execução
		 */
		public ExecutionInfo(int status, Throwable error, Date startTime,
				long duration, Date nextFire, String history) {
			this.status   = status;
			this.error    = error;
			this.startTime= startTime;
			this.duration = duration;
			this.nextFire = nextFire;
			// The constructor's history argument is what getExecInfo returns.
			this.execInfo = history;
		}
		public int getStatus() {
			return status;
		}
		public Throwable getError() {
			return error;
		}
		public Date getStartTime() {
			return startTime;
		}
		public long getDuration() {
			return duration;
		}
		public Date getNextFire() {
			return nextFire;
		}		
		public String getExecInfo() {
			return execInfo;
		}
	}
	
	public Environment getEnvironment() {
		return env;
	}

	public void setEnvironment(Environment env) {
		this.env = env;
	}

	public JobListener getJobListener() {
		return jobListener;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}

	public ExecutionListener getExecutionListener() {
		return executionListener;
	}

	public void setExecutionListener(ExecutionListener executionListener) {
		this.executionListener = executionListener;
	}

	public StatisticListener getStatisticListener() {
		return statisticListener;
	}

	public void setStatisticListener(StatisticListener statisticListener) {
		this.statisticListener = statisticListener;
	}

	public ClassLoader getCallbackClassLoader() {
		return callbackClassLoader;
	}
	
	/**
	 * jobUid is ignored: every job gets the same loader as the no-argument getter.
	 */
	public ClassLoader getCallbackClassLoader(String jobUid) {
		return callbackClassLoader;
	}	

	public void setCallbackClassLoader(ClassLoader callbackClassLoader) {
		this.callbackClassLoader = callbackClassLoader;
	}
	
	public String getJmxName() {
		return jmxName;
	}

	public void setJmxName(String jmxName) {
		this.jmxName = jmxName;
	}	

	/**
	 * Encapsula as operações que um ambiente externo (secundário, como p.ex. o
	 * servidor da aplicação) deve prover para o Scheduler
	 */
	public interface Environment {
		/**
		 * Implementação deve devolver os jobs configurados através de um outro meio.
		 * Facilidade para possibilitar por exemplo que seja persistido (no servidor
		 * usando as tabelas do TGF, por exemplo).
		 * 
		 * @return
		 */
		Collection<JobMetadata> loadJobs();
		
		/**
		 * Implementação deve devolver os jobs configurados através de um outro meio.
		 * Facilidade para possibilitar por exemplo que seja persistido (no servidor
		 * usando de uma Tabela específica, por exemplo).
		 * 
		 * @param uid uid do job que se deseja recuperar
		 * @return Dados do agendamento
		 */
		JobMetadata loadJob(String uid);
		
		/**
		 * Devolve a Connection correspondente ao par DataSource Name - Login Data (usuário)
		 * @return
		 */
		ConnectionHolder getConnectionHolder(JobMetadata job);
		
		/**
		 * Executa uma tarefa com uma transação gerenciada e com a mesma Connection.
		 * Ambiente baseado em uma aplicação JavaSE pode ser usada utilizando
		 * javax.transaction.UserTransaction. Já em um ambiente como o servidor da aplicação
		 * podem ser utilizados serviços de controle de transação próprio.
		 * 
		 * @param task rotina a ser executada
		 */
		void runWithTransaction(JobMetadata job,Runnable task);
		
		/**
		 * Tarefa que não necessidata estar com uma transação associada. Cada operação
		 * vai participar de uma UserTransaction diferente
		 * @param task rotina a ser executada
		 */
		void runWithoutTransaction(JobMetadata job,Runnable task);
		
		void login(JobMetadata task);
		
		void logout(JobMetadata task);
		
	}
	
	public interface ExecutionListener {
		/**
		 * Devolve se a execução ocorrerá (permitindo um controle de concorrência custodiado), ou se
		 * o job será pulado (trigger)
		 * @param task
		 * @return
		 */
		boolean canExecute(JobMetadata task);
	}
	
	/**
	 * Possui a Connection que será utilizada pelas operações. As operações em si
	 * que não possuem sua própria ConnectionProvider devem recuperar a Connection a
	 * partir deste objeto.
	 */
	public interface ConnectionHolder {
		Connection get();
		void close();
	}
	
	public interface JobListener {
		void afterExecution(JobMetadata task,ExecutionInfo execInfo);
		void beforeExecution(JobMetadata task,ExecutionInfo execInfo);
	}
	
	/**
	 * Kind of change reported to StatisticListener together with the job, its uid and its
	 * statistics.
	 */
	public enum StatisticType {
		ADDED,
		STARTED,
		FINISEHD,
		ERROR,
		PAUSED,
		RESUMED
	}
	
	public interface StatisticListener {
		void onStatisticChanged(JobMetadata task,String jobUid,SchedulerRuntime.JobStatistics statistic,StatisticType type);
	}	
	
}
