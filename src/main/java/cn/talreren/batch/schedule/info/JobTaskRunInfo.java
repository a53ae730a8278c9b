/*
 * JSON-mapped state of one job, the unit that runs a single parameter through the deal bean named
 * by subTaskBean. The tests read it back from Job.nnnn nodes under a step. schduleTimes changes
 * only through increaseSchduleTimes or an outright set.
 */
package cn.talreren.batch.schedule.info;

/**
 * job 节点 Job.[nnnn] 的内容，一个参数一个 job
 */
public class JobTaskRunInfo {
	public enum TaskRunStatus {
		/**
		 * A job whose deal bean answers FAIL ends in ERROR, and so does one whose bean throws. The
		 * re-run test waits for exactly that on Job.0000 and Job.0001.
		 */
		READY, DOING, DONE, ERROR
	}

	private int index;
	private String parameter;
	private TaskRunStatus status;
	private String subTaskBean;
	private String curServer;
	private String path;
	private int schduleTimes;
	private String divideParam;
	private String context;
	private String ctxStr;
	private String info;

	public void increaseSchduleTimes() {
		// Plain increment with no synchronization or overflow check.
		schduleTimes++;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public TaskRunStatus getStatus() {
		return status;
	}

	public void setStatus(TaskRunStatus status) {
		this.status = status;
	}

	public String getSubTaskBean() {
		return subTaskBean;
	}

	public void setSubTaskBean(String subTaskBean) {
		this.subTaskBean = subTaskBean;
	}

	public String getCurServer() {
		return curServer;
	}

	public void setCurServer(String curServer) {
		this.curServer = curServer;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSchduleTimes() {
		return schduleTimes;
	}

	public void setSchduleTimes(int schduleTimes) {
		this.schduleTimes = schduleTimes;
	}

	public String getDivideParam() {
		return divideParam;
	}

	public void setDivideParam(String divideParam) {
		this.divideParam = divideParam;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getCtxStr() {
		return ctxStr;
	}

	public void setCtxStr(String ctxStr) {
		this.ctxStr = ctxStr;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		// Prints the fields that identify the job and its state, not the context or divide fields.
		return "JobTaskRunInfo [path=" + path + ", subTaskBean=" + subTaskBean + ", index=" + index + ", parameter="
				+ parameter + ", status=" + status + "]";
	}
}
