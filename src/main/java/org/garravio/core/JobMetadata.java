/*
 * Holds the settings of one scheduled job: its uid, what it runs (action kind and target name),
 * when it runs (trigger kind and expression), the transaction mode, login and data source names,
 * and flags for finalizing, internal use, opening a Jape session and authorization type. Uid and
 * action type are fixed at construction and every other value is set afterwards through setters.
 * The locale picked in the constructor supplies the translated labels that toString prints.
 */
package org.garravio.core;

public class JobMetadata {
	/**
	 * These are the values triggerType takes; toString treats only CRON specially and labels any
	 * other value, including unknown ones, as an interval.
	 */
	public interface TRIGGER_TYPE {
		int CRON = 0;
		int TIME_INTERVAL = 1;
	}
	/**
	 * These are the values actionType takes; toString prints "java" only for JAVA, so any other
	 * value prints as db.procedure.
	 */
	public interface ACTION_TYPE {
		int JAVA = 0;
		int DB_PROCEDURE = 1;
	}
	
	private String uid;
	private String description;
	private int actionType;
	private ScheduledAction jobAction;
	private String targetName;
	private int triggerType;
	private String triggerExp;
	/**
	 * Holds a TRANSACTION constant; the int default of 0 equals AUTO, so a job whose setter is
	 * never called runs in AUTO mode.
	 */
	private int txType;
	private String loginData;
	private String dataSourceName;
	private LocaleStrings locale;
	
	/**
	 * Unlike the other fields, these flags start as true and stay so until their setters are
	 * called.
	 */
	private boolean canFinalize = true;
	
	private boolean isInternal = true;
	
	private boolean openJapeSession = true;
	
	private String typeAuthorization;
	
	/**
	 * Parâmetro que torna possível executar as tarefas associadas ao job em
	 * UserTransactions distintas (TX AUTO) ou na mesma Transaction (de modo que
	 * em algum aspecto havendo um rollback todas as Tx serão desfeitas).
	 * Configurado para AUTO por default.
	 */
	public interface TRANSACTION {
		int AUTO                = 0;
		int MANUAL              = 1;
	}

	/**
	 * Without an explicit locale the labels come from the PT_BR strings.
	 */
	public JobMetadata(String uid, int actionType) {
		this.uid = uid;
		this.actionType = actionType;
		this.locale=new LocaleStrings(SchedulerRuntime.Locale.PT_BR);
	}
	
	public JobMetadata(String uid, int actionType,SchedulerRuntime.Locale locale) {
		this.uid = uid;
		this.actionType = actionType;
		this.locale=new LocaleStrings(locale);
	}	

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ScheduledAction getJobAction() {
		return jobAction;
	}

	public void setJobAction(ScheduledAction jobAction) {
		this.jobAction = jobAction;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getUid() {
		return uid;
	}

	public int getActionType() {
		return actionType;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerExp() {
		return triggerExp;
	}

	public void setTriggerExp(String triggerExp) {
		this.triggerExp = triggerExp;
	}

	public int getTxType() {
		return txType;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}
	@Override
	public String toString() {
		String actionTypeString = (ACTION_TYPE.JAVA == actionType) ? "java"
				: "db.procedure";
		
		// Because an unset triggerType is 0, a job with no trigger set prints as "cron".
		String triggerTypeString = (TRIGGER_TYPE.CRON == triggerType) ? "cron"
				: locale.getString(I18nKeys.JM_INTERVAL.getValue());
		
		// Null fields such as an unset description or triggerExp are appended by StringBuffer as
		// the text "null" rather than failing.
		StringBuffer b = new StringBuffer();
		b.append("uid: ").append(uid).append(locale.getString(I18nKeys.JM_DESCRIPTION.getValue()));
		b.append(description).append("'\n");
		b.append(locale.getString(I18nKeys.JM_ACTION.getValue())).append(actionTypeString);
		b.append(" -> '").append(targetName).append("'\n");
		b.append(locale.getString(I18nKeys.JM_TRIGGER.getValue())).append(triggerTypeString);
		b.append(" -> '").append(triggerExp).append("'\n");
		return b.toString();
	}

	public String getLoginData() {
		return loginData;
	}

	public void setLoginData(String loginData) {
		this.loginData = loginData;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	public boolean canFinalize() {
		return canFinalize;
	}

	public void setCanFinalize(boolean canFinalize) {
		this.canFinalize = canFinalize;
	}

	public boolean isInternal() {
		return isInternal;
	}

	public void setIsInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	public boolean isOpenJapeSession() {
		return openJapeSession;
	}

	public void setOpenJapeSession(boolean openJapeSession) {
		this.openJapeSession = openJapeSession;
	}

	public String getTypeAuthorization() {
		return typeAuthorization;
	}

	public void setTypeAuthorization(String typeAuthorization) {
		this.typeAuthorization = typeAuthorization;
	}	
	
}
