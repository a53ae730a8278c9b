package cn.talreren.batch.schedule.module;

/**
 * 单任务处理接口 描述：任务的逻辑处理必须实现此接口
 * 
 * 
 */
public interface IScheduleTaskDealSingle extends ISchedule {



	/**
	 * 执行调度任务的逻辑
	 * @param param 参数
	 * @return
	 * @throws Exception 异常
	 */
	DealBeanJobResponse execute(DealBeanJobRequest param) throws Exception ;

}
