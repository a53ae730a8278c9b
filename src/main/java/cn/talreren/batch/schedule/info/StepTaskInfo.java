/*
 * JSON-mapped state of one step (STEPSEQn) inside a divide. It holds the step's status, divide
 * parameter and context, the names of the before-executing and finished beans, flags for whether
 * they ran, a counter and the finished bean's message. The tests read it back to check two things:
 * that step 1 of a divide is DONE before step 2's jobs run, and that a failing job leaves it in
 * ERROR.
 */
package cn.talreren.batch.schedule.info;

import java.util.List;

/**
 * step 节点 STEPSEQ[n] 的内容，cnt 为未完成的 job 数
 */
public class StepTaskInfo {
	public enum StepTaskInfoStatus {
		READY, DONE, ERROR
	}

	private StepTaskInfoStatus curStatus;
	private String dividedParam;
	private String context;
	private List<String> relations;
	private String finishedBean;
	private String beforeExecutingBean;
	private boolean beforeExecuted;
	private int cnt;
	private String finishMsg;
	private boolean fDone;

	/**
	 * The no-argument constructor lets fastjson's parseObject, which the tests use, create the
	 * object and then fill it through setters.
	 */
	public StepTaskInfo() {
	}

	public StepTaskInfo(StepTaskInfoStatus curStatus) {
		this.curStatus = curStatus;
	}

	/**
	 * Returns the count after lowering it by one, so the caller learns the last unfinished job is
	 * done when the result is 0. For example, cnt 2 gives 1. Nothing stops the count from going
	 * negative.
	 */
	public int decrementAndGet() {
		return --cnt;
	}

	public StepTaskInfoStatus getCurStatus() {
		return curStatus;
	}

	public void setCurStatus(StepTaskInfoStatus curStatus) {
		this.curStatus = curStatus;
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

	public List<String> getRelations() {
		return relations;
	}

	public void setRelations(List<String> relations) {
		this.relations = relations;
	}

	public String getFinishedBean() {
		return finishedBean;
	}

	public void setFinishedBean(String finishedBean) {
		this.finishedBean = finishedBean;
	}

	public String getBeforeExecutingBean() {
		return beforeExecutingBean;
	}

	public void setBeforeExecutingBean(String beforeExecutingBean) {
		this.beforeExecutingBean = beforeExecutingBean;
	}

	public boolean getBeforeExecuted() {
		return beforeExecuted;
	}

	public void setBeforeExecuted(boolean beforeExecuted) {
		this.beforeExecuted = beforeExecuted;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	public String getFinishMsg() {
		return finishMsg;
	}

	public void setFinishMsg(String finishMsg) {
		this.finishMsg = finishMsg;
	}

	public boolean getfDone() {
		return fDone;
	}

	public void setfDone(boolean fDone) {
		this.fDone = fDone;
	}

	@Override
	public String toString() {
		return "StepTaskInfo [curStatus=" + curStatus + ", cnt=" + cnt + ", dividedParam=" + dividedParam + ", finishMsg="
				+ finishMsg + ", fDone=" + fDone + "]";
	}
}
