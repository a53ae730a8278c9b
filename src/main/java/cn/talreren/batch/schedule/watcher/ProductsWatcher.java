/*
 * Mirrors product task definitions stored under a watched tree into loScheduleManagerFactory.
 * Added and updated nodes go through updateProducts, and removed nodes go through deleteProduct.
 * Both skip paths containing "TaskExecutions" or "WRIT" as well as empty data. Both parse the data
 * as a ScheduleDynamicTaskItem, wrap it in a one-entry map keyed by task name, and build a
 * ProdTaskScheduleInfo for the system named by the path's second segment.
 */
package cn.talreren.batch.schedule.watcher;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.ProdTaskScheduleInfo;
import cn.talreren.batch.schedule.module.ScheduleDynamicTaskItem;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.schedule.tools.PathDecompose;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductsWatcher implements TreeResourceChangeListener<String>{
	
	private String watchPath;
	

	public String getWatchPath() {
		return watchPath;
	}

	public LoScheduleManagerFactory getLoScheduleManagerFactory() {
		return loScheduleManagerFactory;
	}

	public void setLoScheduleManagerFactory(LoScheduleManagerFactory loScheduleManagerFactory) {
		this.loScheduleManagerFactory = loScheduleManagerFactory;
	}

	/**
	 * Settable after construction, so later events use whichever factory was set last.
	 */
	LoScheduleManagerFactory loScheduleManagerFactory;

	public ProductsWatcher(String watchPath,LoScheduleManagerFactory loScheduleManagerFactory) {
		this.watchPath=watchPath;
		this.loScheduleManagerFactory=loScheduleManagerFactory;
	}
	
	Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public void onResourceChanged(EventType type, String path, String data) {
		// Any path containing "WRIT" is ignored before logging, which is a wider match than the
		// "_WRIT_" check in MasterServerWatcher.
		if(StringUtils.contains(path, "WRIT")){
			return;
		}
		
		log.info(type.name() + "..." + path + "..." + data);
		
		switch (type) {
		case ADDED:
			updateProducts(path,data);
			break;
		case UPDATED:
			updateProducts(path,data);
			break;
		case REMOVED:
			deleteProduct(path,data);
			break;
		default:
			break;
		}
	}

	private void deleteProduct(String path, String data) {
		if (StringUtils.contains(path, "TaskExecutions")||StringUtils.contains(path, "WRIT")) {
			return;
		}
		// With null or empty data, nothing is deleted.
		if (StringUtils.isNotEmpty(data)) {
			ScheduleTaskItem item = JSON.parseObject(data, ScheduleDynamicTaskItem.class);
			ConcurrentHashMap<String, ScheduleTaskItem> taskDefs = new ConcurrentHashMap<String, ScheduleTaskItem>();
			taskDefs.put(item.getTaskName(), item);
			
			// For path "/root/sysA/t1", the segments are [root, sysA, t1], so sysName is "sysA". A
			// path with fewer than two segments throws here, outside the try.
			PathDecompose pathDecompose=new PathDecompose(path);
			String sysName=pathDecompose.getSysName();	
			
			try{
				ProdTaskScheduleInfo prod = new ProdTaskScheduleInfo(sysName, taskDefs, false);
				loScheduleManagerFactory.deleteProdFromZk(prod);
			}
			catch(LoBatchException e){
				log.error("删除产品配置到Server失败!...." + data);		
			}
		}
		
	}

	private void updateProducts(String path, String data) {
		if (StringUtils.contains(path, "TaskExecutions")||StringUtils.contains(path, "WRIT")) {
			return;
		}
		if (StringUtils.isNotEmpty(data)) {
			// Unlike in deleteProduct, the parse and the path decoding sit inside the try, and any
			// Exception is logged with its stack trace.
			try{
				ScheduleTaskItem item = JSON.parseObject(data, ScheduleDynamicTaskItem.class);
				ConcurrentHashMap<String, ScheduleTaskItem> taskDefs = new ConcurrentHashMap<String, ScheduleTaskItem>();
				taskDefs.put(item.getTaskName(), item);
				
				PathDecompose pathDecompose=new PathDecompose(path);
				String sysName=pathDecompose.getSysName();			
				ProdTaskScheduleInfo prod = new ProdTaskScheduleInfo(sysName, taskDefs, false);
				loScheduleManagerFactory.updateProductFromZk(prod);
				log.info("更新产品配置到Server成功!.");
			}
			catch(Exception e){
				log.error("更新产品配置到Server失败!...." + data,e);
			}
			
		}
		
	}

	public String getName() {
		return "ProductsWatcher";
	}

	public ClassLoader getListenerClassLoader() {
		return this.getClass().getClassLoader();
	}
	

}
