package cn.talreren.batch.schedule.module;

/**
 * Deprecated. Maps one DealBeanJobRequest to one DealBeanJobResponse, like
 * IScheduleTaskDealSingle.execute.
 */
@Deprecated
public interface IScheduleProxy {
	
	/**
	 * @param param 参数
	 * @return
	 * @throws Exception 异常
	 */
	DealBeanJobResponse _doExecute_Priv(DealBeanJobRequest param) throws Exception ;

}
