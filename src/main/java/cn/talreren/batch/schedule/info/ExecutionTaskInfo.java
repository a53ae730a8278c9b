/*
 * JSON-mapped state of one task execution: its status, a message, a counter, related paths, the
 * chosen servers and flags for whether the before-executing and finished hooks have run.
 * decrementAndGet and incrementAndGet return the counter's new value, so a caller can see the
 * moment it reaches zero.
 */
package cn.talreren.batch.schedule.info;

import java.util.List;

/**
 * 任务执行节点 /TaskExecutions/系统/日期/任务/runkey/Task[seq] 的内容，cnt 为未完成的 divide 数
 */
public class ExecutionTaskInfo {
	public enum ExecutionInfoStatus {
		/**
		 * The tests see GEN_SUCC while jobs are still running and NO_SERVER when no server matches
		 * the task's inst setting. They see DONE or ERROR once the run is over.
		 */
		READY, GEN_SUCC, ERR_GEN, NO_SERVER, DONE, ERROR
	}

	private ExecutionInfoStatus status;
	private String msg;
	private int cnt;
	private List<String> relations;
	private String servers;
	private boolean beforeExecuted;
	private String finishMsg;
	private boolean finishExecuted;

	public int decrementAndGet() {
		// Plain pre-decrement with no synchronization. For example, cnt 2 becomes 1 and 1 is
		// returned.
		return --cnt;
	}

	public int incrementAndGet() {
		return ++cnt;
	}

	public ExecutionInfoStatus getStatus() {
		return status;
	}

	public void setStatus(ExecutionInfoStatus status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	public List<String> getRelations() {
		return relations;
	}

	public void setRelations(List<String> relations) {
		this.relations = relations;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public boolean getBeforeExecuted() {
		return beforeExecuted;
	}

	public void setBeforeExecuted(boolean beforeExecuted) {
		this.beforeExecuted = beforeExecuted;
	}

	public String getFinishMsg() {
		return finishMsg;
	}

	public void setFinishMsg(String finishMsg) {
		this.finishMsg = finishMsg;
	}

	public boolean getFinishExecuted() {
		return finishExecuted;
	}

	public void setFinishExecuted(boolean finishExecuted) {
		this.finishExecuted = finishExecuted;
	}

	@Override
	public String toString() {
		// Leaves out relations and the hook fields.
		return "ExecutionTaskInfo [status=" + status + ", cnt=" + cnt + ", servers=" + servers + ", msg=" + msg + "]";
	}
}
