package cn.talreren.batch.schedule.module;

/**
 * 内置对象实现 -- 任务初始化拆分 :
 * 可以传入参数tdate 
 */
public interface IDivideTaskFunc extends ISchedule {
	
	/**
	 * 当前线程 处理的日期
	 */
	public static ThreadLocal<String> tdate = new ThreadLocal<String>();
	
	/**
	 * 返回任务即将初始化的所有参数字符串数组
	 */
	public String[] divideTask();

}
