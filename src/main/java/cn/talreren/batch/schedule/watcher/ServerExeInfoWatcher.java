/*
 * Handles added or updated nodes under a server's task tree. A path containing the NEXTDAY marker
 * triggers registering a watcher for a date taken from the node data or from today. Any other path
 * with non-empty data is parsed as TaskExecutions2ServerInfo and handed to
 * serverTaskManager.addTaskExecutionInfo. Removals are ignored, and failures are logged rather
 * than thrown.
 */
package cn.talreren.batch.schedule.watcher;

import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.ScheduleUtil;
import cn.talreren.batch.schedule.ServerTaskManager;
import cn.talreren.batch.schedule.info.TaskExecutions2ServerInfo;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerExeInfoWatcher implements TreeResourceChangeListener<String>{
	/**
	 * Marker substring checked in each event path to choose the date-watcher branch.
	 */
	public static final String NEXTDAY="__NEXT_DAY__";
	private Logger logger=LoggerFactory.getLogger(ServerExeInfoWatcher.class);
	
	private ServerTaskManager serverTaskManager;

	private String watchPath;
	
	private String date;
	private LoScheduleManagerFactory factory;
	public String getWatchPath() {
		return watchPath;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date){
		this.date=date;
	}
	public ServerExeInfoWatcher(String path,String date,ServerTaskManager serverTaskManager,LoScheduleManagerFactory factory){
		this.watchPath=path;
		this.date=date;
		this.serverTaskManager=serverTaskManager;
		this.factory=factory;
	}
	
	
	@Override
	public void onResourceChanged(EventType type, String path, String data) {
		switch (type) {
		case ADDED:
			logger.debug(type.name() + "..path:" + path + ",data:" + data);
			proxyReceivedTask(path,data);
			break;
		case UPDATED:
			logger.debug(type.name() + "..path:" + path + ",data:" + data);
			proxyReceivedTask(path, data);
			break;
		default:
			break;
		}
		
	}

	private void proxyReceivedTask(String path, String data) {
		//下一天自动创建 Watcher NEXTDAY
		if(path.contains(NEXTDAY)){
			// Data equal to today's date string keeps today. Other data must pass
			// ScheduleUtil.chkDatePattern and then becomes the date, so data D different from
			// today registers a watcher for D. Data that fails the pattern check returns with no
			// registration.
			String curDate=ScheduleUtil.getDateString(new Date());
			if(!curDate.equals(data)){//说明是新的一天
				if(!ScheduleUtil.chkDatePattern(data)){
					logger.error("data 内容("+data+")不是yyyyMMdd 无法创建新的Watcher，此Server将无法收到任务推送!");
					return;
				}
				curDate=data;	
			}
			//注册新的Watcher
			try {
				// A registration failure is only logged, and the event is not retried.
				factory.registNewDateServerExeInfoWatcher(curDate);
			} catch (LOResourceException e) {
				logger.error("新Watcher注册失败 此Server将无法收到任务推送! date:"+curDate);
			}		
		}
		else{
			if(StringUtils.isNotEmpty(data)){
				TaskExecutions2ServerInfo taskinfo=null;
				try{
					taskinfo=JSON.parseObject(data, TaskExecutions2ServerInfo.class);
					
					// IllegalArgumentException, NullPointerException and IllegalStateException
					// from adding are logged here. Other exceptions from addTaskExecutionInfo
					// reach the outer catch and are logged under the JSON message.
					try{
						if(taskinfo!=null){
							serverTaskManager.addTaskExecutionInfo(taskinfo);
							logger.debug("TaskExecutions2ServerInfo added! "+data);
						}
						else{
							logger.error("TaskExecutions2ServerInfo is null!  path: "+path+"data: "+data);
						}
						
					}
					catch(IllegalArgumentException|NullPointerException|IllegalStateException e1){
						logger.error("此任务无法添加到执行队列，无法被本服务器执行  path:"+path+"data:"+data,e1);
					}
				
				}
				catch(Exception e){
					logger.error("JSON反序列化失败!path.."+path+"data:"+data,e);
				}
			}
		}
	}

	public String getName() {
		return "ServerExeInfoWatcher";
	}

	public ClassLoader getListenerClassLoader() {
		return this.getClass().getClassLoader();
	}
	

}
