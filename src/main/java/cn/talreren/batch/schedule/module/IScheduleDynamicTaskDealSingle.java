package cn.talreren.batch.schedule.module;

/**
 * 适用于动态任务的 , 即有 subtask 的情况
 * IScheduleTaskDealSingle + IScheduleGenParam
 */
public interface IScheduleDynamicTaskDealSingle extends IScheduleTaskDealSingle, IScheduleGenParam {
	
}
