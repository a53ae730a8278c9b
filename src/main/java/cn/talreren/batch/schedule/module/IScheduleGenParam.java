package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;

/**
 * 需要添加回调此方法,用来补充任务执行时的初始化参数.
 */
public interface IScheduleGenParam extends ISchedule {
	/**
	 * 每次调度任务拿去执行时,需要调用此方法，先对parameter进行赋值
	 */
	public String genTaskParameter(final DealBeanJobRequest req) throws LoBatchException;
	
}
