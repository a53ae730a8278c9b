/*
 * JSON-mapped state of one divide branch of an execution: its status, the divide parameter it was
 * given and its context. The tests read it back from div_n nodes with fastjson and expect ERROR
 * after a failing job.
 */
package cn.talreren.batch.schedule.info;

/**
 * divide 节点 div_[n] 的内容
 */
public class DivideTaskInfo {
	public enum DivideTaskInfoStatus {
		READY, DONE, ERROR
	}

	private DivideTaskInfoStatus status;
	private String dividedParam;
	private String context;

	public DivideTaskInfoStatus getStatus() {
		return status;
	}

	public void setStatus(DivideTaskInfoStatus status) {
		this.status = status;
	}

	public String getDividedParam() {
		return dividedParam;
	}

	public void setDividedParam(String dividedParam) {
		this.dividedParam = dividedParam;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
