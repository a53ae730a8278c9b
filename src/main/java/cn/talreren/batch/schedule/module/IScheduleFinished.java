/*
 * Hook run after a task finishes; it gets a FinishBeanRequest and returns a map.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

public interface IScheduleFinished extends ISchedule {
	/**
	 * 任务完成后调用
	 */
	public Map<String, String> finished(final FinishBeanRequest req); 
}
