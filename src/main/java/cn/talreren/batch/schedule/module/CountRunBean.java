/*
 * Demo deal bean. Each execute call bumps an AtomicInteger, logs the parameter and runkey, and
 * answers SUCC with the new count as info. The context test reads getCount to see that the shipped
 * cron task ran at least twice.
 */
package cn.talreren.batch.schedule.module;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计数的 deal bean：每执行一次 job 计数加一，返回 SUCC
 */
public class CountRunBean implements IScheduleTaskDealSingle {
	private Logger logger = LoggerFactory.getLogger(CountRunBean.class);

	private final AtomicInteger count = new AtomicInteger(0);

	public int getCount() {
		return count.get();
	}

	@Override
	public DealBeanJobResponse execute(DealBeanJobRequest param) throws Exception {
		int cnt = count.incrementAndGet();
		logger.info("CountRunBean 第" + cnt + "次执行, parameter:" + param.getParameter() + ", runKey:" + param.getRunKey());
		DealBeanJobResponse response = new DealBeanJobResponse();
		response.setStatus("SUCC");
		response.setInfo(String.valueOf(cnt));
		return response;
	}
}
