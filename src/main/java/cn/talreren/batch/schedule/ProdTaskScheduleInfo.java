/*
 * Holds a system name, its task definitions keyed by string, and a newRegist flag. Three static
 * helpers build Quartz group, job and trigger names by appending a fixed suffix after an
 * underscore. They throw LoBatchException when the argument or its name is null or empty.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ProdTaskScheduleInfo {
	private String systemName;

	/**
	 * getTaskDefs returns this map itself, so callers share it and can change it;
	 * ConcurrentHashMap allows that across threads.
	 */
	private ConcurrentHashMap<String, ScheduleTaskItem> taskDefs;
	/**
	 * volatile, so a change made by one thread becomes visible to others without locking.
	 */
	private volatile boolean newRegist;

	public Map<String, ScheduleTaskItem> getTaskDefs() {
		return taskDefs;
	}

	public void setTaskDefs(ConcurrentHashMap<String, ScheduleTaskItem> taskDefs) {
		this.taskDefs = taskDefs;
	}

	public boolean isNewRegist() {
		return newRegist;
	}

	public void setNewRegist(boolean newRegist) {
		this.newRegist = newRegist;
	}

	public ProdTaskScheduleInfo(String systemName,
			ConcurrentHashMap<String, ScheduleTaskItem> taskDefs,
                                boolean newRegist) throws LoBatchException {
		super();
		this.systemName = systemName;
		this.taskDefs = taskDefs;
		this.newRegist = newRegist;
	}

	/**
	 * 返回 的 systemName
	 * 
	 * @return systemName
	 */
	public String getSystemName() {
		return systemName;
	}

	/**
	 * 设置 systemName
	 * 
	 * @param systemName
	 *            systemName
	 */
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public static String generateQuartzGroup(ProdTaskScheduleInfo prod)
			throws LoBatchException {
		// StringUtils.isEmpty rejects null and "", but a name made only of spaces passes.
		if(prod == null || StringUtils.isEmpty(prod.getSystemName())) 
			throw new LoBatchException("generateQuartzGroup by prod is NULL");
		// Example: systemName "sysA" gives "sysA_GROUP".
		return prod.getSystemName()+"_"+"GROUP";
	}
	
	public static String generateQuartzJobName(ScheduleTaskItem task)
			throws LoBatchException {
		if(task==null || StringUtils.isEmpty(task.getTaskName()))
			throw new LoBatchException("generateQuartzJobName by task is NULL");
		// A task named "daily" gives job name "daily_JOB" and trigger name "daily_TRIGGER", so a
		// task's job and trigger names differ only by their suffix.
		return task.getTaskName()+"_"+"JOB";
	}
	
	public static String generateQuartzTriggerName(ScheduleTaskItem task)
			throws LoBatchException {
		if(task==null || StringUtils.isEmpty(task.getTaskName()))
			throw new LoBatchException("generateQuartzTriggerName by task is NULL");
		return task.getTaskName()+"_"+"TRIGGER";
	}
}
