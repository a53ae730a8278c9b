/*
 * Hook run at task start; it gets a BeforeExecutingReq and returns a string map.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

public interface IScheduleBeforeExecuting extends ISchedule {
	/**
	 * 任务执行begin时，直接调用此方法执行
	 */
	Map<String,String> beforeExecuting(BeforeExecutingReq req);
	
}
