package org.garravio.core;

/**
 * Ação de um job JAVA: a classe indicada em targetName implementa esta interface
 * e é criada pelo seu construtor sem argumentos.
 */
public interface ScheduledAction {
	/**
	 * @param connectionHolder Connection da execução atual do job
	 */
	void execute(SchedulerRuntimeDelegation.ConnectionHolder connectionHolder) throws Exception;
}
