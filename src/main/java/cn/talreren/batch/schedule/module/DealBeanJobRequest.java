/*
 * Request bean that describes one unit of deal-bean work: the run identity, the task name and
 * step, the deal bean name, and the parameter with its index. An IScheduleGenParam bean fills the
 * parameter before execution. genNDCStr turns it into a readable trace id.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

public class DealBeanJobRequest implements IGenNDCStr {
	private String runDate;
	private String runKey;
	private String runSeq;
	private String dealBean;
	private String parameter;
	/**
	 * A primitive int, so it reads 0 until it is set.
	 */
	private int paramIndex;
	private String context;
	private String divideParam;
	private String taskName;
	private String curStep;	
	private String props;

	/**
	 * transient, so Java serialization skips this map, and toString omits it.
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

	public String getDealBean() {
		return dealBean;
	}

	public void setDealBean(String dealBean) {
		this.dealBean = dealBean;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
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
	
	public int getParamIndex() {
		return paramIndex;
	}
	public void setParamIndex(int param) {
		this.paramIndex = param;
	}
	
	/**
	 * 形成可读的id 
	 */
	@Override 
	public String genNDCStr(){
		// Unlike the two hook requests, "-" comes before the step and the parameter, giving for
		// example "T_d_k_1.p-s-x"; a null field prints as "null".
		return this.getTaskName() + "_" + this.getRunDate() + "_" + this.getRunKey()
		+ "_" + this.getRunSeq() + "." + this.getDivideParam() + "-" + this.getCurStep() + "-" + this.getParameter();
	}
	
	@Override
	public String toString() {
		// Prints every field except ctxMap.
		return "DealBeanJobRequest [runDate=" + runDate + ", runKey=" + runKey + ", runSeq=" + runSeq + ", dealBean="
				+ dealBean + ", parameter=" + parameter + ", paramIndex=" + paramIndex + ", context=" + context
				+ ", divideParam=" + divideParam + ", taskName=" + taskName + ", curStep=" + curStep + ", props="
				+ props + "]";
	}

}
