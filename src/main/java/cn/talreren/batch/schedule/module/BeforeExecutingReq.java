/*
 * Request bean passed to an IScheduleBeforeExecuting bean when a task starts. It carries the run
 * identity (run date, run key, run sequence), the task name, the current step, the divide
 * parameter and the full divide parameter list, the context, props and the hook's bean name.
 * genNDCStr joins these into a trace string.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

public class BeforeExecutingReq implements IGenNDCStr {
	private String runDate;
	private String runKey;
	private String runSeq;
	private String context;
	private String divideParam;
	private String allDivideParams;
	private String taskName;
	private String curStep;
	private String props; 

	/**
	 * transient, so Java serialization skips this map; toString leaves it out as well.
	 */
	private transient Map<String,String> ctxMap;

	public String getAllDivideParams() {
		return allDivideParams;
	}

	public void setAllDivideParams(String allDivideParams) {
		this.allDivideParams = allDivideParams;
	}

	public Map<String, String> getCtxMap() {
		return ctxMap;
	}

	public void setCtxMap(Map<String, String> ctxMap) {
		this.ctxMap = ctxMap;
	}
	


	private String beforeExecutingBean;

	public String getBeforeExecutingBean() {
		return beforeExecutingBean;
	}

	public void setBeforeExecutingBean(String beforeExecutingBean) {
		this.beforeExecutingBean = beforeExecutingBean;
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

	public void setCurStep(String curStep) {
		this.curStep = curStep;
	}

	/**
	 * Yields taskName_runDate_runKey_runSeq.divideParam_curStep_beforeExecutingBean, with "."
	 * after the sequence; for example "T_d_k_1.p_s_b". A null field prints as "null".
	 */
	@Override
	public String genNDCStr() { 
		return this.getTaskName() + "_" + this.getRunDate() + "_" + this.getRunKey()
				+ "_" + this.getRunSeq() + "." + this.getDivideParam() + "_" + this.getCurStep() + "_" + this.beforeExecutingBean;
	}

	@Override
	public String toString() {
		// Lists every field except ctxMap.
		return "BeforeExecutingReq [runDate=" + runDate + ", runKey=" + runKey + ", runSeq=" + runSeq + ", context="
				+ context + ", divideParam=" + divideParam + ", allDivideParams=" + allDivideParams + ", taskName="
				+ taskName + ", curStep=" + curStep + ", props=" + props + ", beforeExecutingBean="
				+ beforeExecutingBean + "]";
	}

}
