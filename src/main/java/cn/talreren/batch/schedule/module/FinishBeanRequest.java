/*
 * Request bean passed to an IScheduleFinished bean after a task completes. It carries the same run
 * identity, task name, step, divide parameter, context and props as the other requests, plus the
 * finished bean's name and a completion status. genNDCStr ends with the bean name.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

public class FinishBeanRequest implements IGenNDCStr {
	/**
	 * A Boolean wrapper, so it is null until a status has been set.
	 */
	private Boolean taskFinishedStatus;
	private String runDate;
	private String runKey;
	private String runSeq;
	private String finishedBean;
	private String context;
	private String divideParam;
	private String taskName;
	private String curStep;	
	
	private String props; 
	
	/**
	 * transient, so Java serialization skips this map; toString does not print it.
	 */
	private transient Map<String,String> ctxMap;

	public Map<String, String> getCtxMap() {
		return ctxMap;
	}

	public void setCtxMap(Map<String, String> ctxMap) {
		this.ctxMap = ctxMap;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getRunDate() {
		return runDate;
	}

	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}

	public String getRunKey() {
		return runKey;
	}

	public void setRunKey(String runKey) {
		this.runKey = runKey;
	}

	public String getRunSeq() {
		return runSeq;
	}

	public void setRunSeq(String runSeq) {
		this.runSeq = runSeq;
	}

	public String getFinishedBean() {
		return finishedBean;
	}

	public void setFinishedBean(String finishedBean) {
		this.finishedBean = finishedBean;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getDivideParam() {
		return divideParam;
	}

	public void setDivideParam(String divideParam) {
		this.divideParam = divideParam;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getCurStep() {
		return curStep;
	}
	
	public Boolean getTaskFinishedStatus() {
		return taskFinishedStatus;
	}

	public void setTaskFinishedStatus(Boolean taskFinishedStatus) {
		this.taskFinishedStatus = taskFinishedStatus;
	}

	public void setCurStep(String curStep) {
		this.curStep = curStep;
	}
	
	
	@Override 
	public String genNDCStr(){
		// Same shape as in BeforeExecutingReq, for example "T_d_k_1.p_s_f", ending with the
		// finished bean's name.
		return this.getTaskName() + "_" + this.getRunDate() + "_" + this.getRunKey()
		+ "_" + this.getRunSeq() + "." + this.getDivideParam() + "_" + this.getCurStep() + "_" + this.finishedBean;
	}

	@Override
	public String toString() {
		// Prints finishedBean under the label dealBean and leaves out taskFinishedStatus and
		// ctxMap.
		return "FinishBeanRequest [runDate=" + runDate + ", runKey=" + runKey + ", runSeq=" + runSeq + ", dealBean="
				+ finishedBean + ", context=" + context + ", divideParam="
				+ divideParam + ", taskName=" + taskName + ", curStep="
				+ curStep + ", props=" + props + "]";
	}
	
	

}
