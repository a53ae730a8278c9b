/*
 * Quartz job that runs each time its trigger fires. If the schedule factory reports this server as
 * master for the product, it asks the factory to generate a task execution for the task item;
 * otherwise it logs and skips. The product name, task item and factory are set through setters
 * before the first firing, and execute reads all three.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.schedule.module.ScheduleTaskItem;

import com.alibaba.fastjson.JSON;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonCronJob implements Job{
	private Logger logger = LoggerFactory.getLogger(CommonCronJob.class);
	private ScheduleTaskItem taskItem;
	private String productName;
	private LoScheduleManagerFactory factory;
	
	public void setFactory(LoScheduleManagerFactory factory) {
		this.factory = factory;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
 

	public ScheduleTaskItem getTaskItem() {
		return taskItem;
	}

	public void setTaskItem(ScheduleTaskItem taskItem) {
		this.taskItem = taskItem;
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// taskItem and factory are used here outside the try, so both must be set before the
		// trigger first fires.
		logger.debug("quartz trigger CommonCronJob, "+productName + ":" + taskItem.getTaskName()+ ":"+factory.getFullServerId());
		try{
			if(factory.checkCurServerMaster(productName)){
				factory.generateTaskExecution(productName, taskItem,null);
			}else{
				logger.info(factory.getFullServerId()+"不是MASTER Server,skip this trigger "+JSON.toJSONString(taskItem.getTaskName()));
			}
		}catch(Throwable e){
			// Any Throwable, errors included, is logged and not rethrown, so execute returns
			// normally and Quartz never receives a JobExecutionException from this job.
			logger.error("任务触发生成失败"+productName+"/"+taskItem.getTaskName(),e);
		}
	}

}
