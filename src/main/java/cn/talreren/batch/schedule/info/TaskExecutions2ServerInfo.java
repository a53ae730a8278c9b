/*
 * JSON-mapped record of an execution pushed to a server, holding its status, the node path it
 * concerns and a map of divide names to flags. The two path methods turn that node path into one
 * shared entry per task execution under a given root, plus a lock path beside it.
 */
package cn.talreren.batch.schedule.info;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 推送给 server 的任务执行，同时记在 /ExecutingTasks 下直到执行结束
 */
public class TaskExecutions2ServerInfo {
	public enum TaskExecutionsStatus {
		READY, DOING, ERROR
	}

	private TaskExecutionsStatus status;
	private String subPath;
	private Map<String, Boolean> divideTaskMap;

	/**
	 * 由 subPath 的前六段（/TaskExecutions/系统/日期/任务/runkey/Task[seq]）生成，step 或 job 的路径与其
	 * task 路径得到同一个记录
	 */
	public String genExecutingPath(String root) {
		// StringUtils.split drops the empty token before the leading slash. For
		// /TaskExecutions/SYS/D/t/rk/Task1/div_1, tokens 1 to 5 join to SYS/D/t/rk/Task1, and
		// div_1 is cut off.
		String[] strs = StringUtils.split(subPath, "/");
		return root + "/" + StringUtils.join(Arrays.copyOfRange(strs, 1, 6), "/");
	}

	/**
	 * 记录的锁路径，与记录并列，记录在持锁时可以被删除
	 */
	public String genExecutingLockPath(String root) {
		return genExecutingPath(root) + "_LOCK";
	}

	public TaskExecutionsStatus getStatus() {
		return status;
	}

	public void setStatus(TaskExecutionsStatus status) {
		this.status = status;
	}

	public String getSubPath() {
		return subPath;
	}

	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	public Map<String, Boolean> getDivideTaskMap() {
		return divideTaskMap;
	}

	public void setDivideTaskMap(Map<String, Boolean> divideTaskMap) {
		this.divideTaskMap = divideTaskMap;
	}

	@Override
	public String toString() {
		return "TaskExecutions2ServerInfo [status=" + status + ", subPath=" + subPath + "]";
	}
}
