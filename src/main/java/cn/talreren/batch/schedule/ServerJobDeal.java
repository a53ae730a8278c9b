/*
 * Callable that runs one divided sub-task stored as a ZooKeeper node. It counts itself in a
 * per-system running map and takes a write lock on the task node. It then invokes the system's
 * deal bean through SystemDealBeanInvoker and writes the updated task info back to the node. Under
 * a write lock on the parent step node, it then marks the step failed or decrements the step's
 * counter. When the last task of a step that has not failed succeeds,
 * invokeFinishedBeanAndModifyStepInfoParam finishes the step. Locks are taken in a fixed order:
 * task first, then step.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.schedule.info.JobTaskRunInfo;
import cn.talreren.batch.schedule.info.StepTaskInfo;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.DealBeanJobResponse;
import cn.talreren.batch.schedule.module.FinishBeanRequest;
import cn.talreren.batch.schedule.service.SystemDealBeanInvoker;
import cn.talreren.batch.schedule.tools.PathDecompose;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerJobDeal implements Callable<String>{
	private static Logger logger = LoggerFactory.getLogger(ServerJobDeal.class);
	private JobTaskRunInfo taskItem;
	private ZKManager zkManager;
	private SystemDealBeanInvoker systemDealBeanInvoker;
	/**
	 * Caller-supplied map from system name to the number of call executions currently running for
	 * it; incremented at the start and decremented in the outer finally.
	 */
	private ConcurrentHashMap<String, AtomicInteger> systemRunningThreadsMap;

	@Override
	public String call() throws Exception {
		// Values decoded from the task path supply the system name and the step, run sequence, run
		// key, task name and run date of the request.
		PathDecompose pathParams = new PathDecompose(taskItem.getPath());
		String sysName = pathParams.getSysName();

        try {
            //注册线程数
            if(systemRunningThreadsMap.containsKey(sysName)){
                systemRunningThreadsMap.get(sysName).incrementAndGet();
            }else{
                synchronized (systemRunningThreadsMap){
                    if(systemRunningThreadsMap.containsKey(sysName)){
                        systemRunningThreadsMap.get(sysName).incrementAndGet();
                    }else{
                        systemRunningThreadsMap.put(sysName, new AtomicInteger(1));
                    }
                }
            }

            String path = taskItem.getPath();
            // A write lock on the task node means only one ServerJobDeal at a time can handle a
            // given path.
            ZKInterProcessReadWriteLock lock = zkManager.createZkRWLock(path);
            lock.writeLock().acquire();
            try {
                DealBeanJobRequest req = new DealBeanJobRequest();
                req.setDealBean(taskItem.getSubTaskBean());
                req.setParameter(taskItem.getParameter());
                req.setParamIndex(taskItem.getIndex());

                req.setContext(taskItem.getContext());
                req.setDivideParam(taskItem.getDivideParam());
                req.setCurStep(pathParams.getCurStep());
                req.setRunSeq(pathParams.getRunSeq());
                req.setRunKey(pathParams.getRunKey());
                req.setTaskName(pathParams.getTaskName());
                req.setRunDate(pathParams.getRunDate());

                DealBeanJobResponse response;
                try {
                    // A malformed ctxStr fails the task like a failed invoke. A null or empty map
                    // leaves ctxMap unset. Otherwise the map is wrapped read-only before being handed
                    // to the deal bean.
                    Map<String,String> map =JSON.parseObject(taskItem.getCtxStr(), new TypeReference<Map<String, String>>(){});
                    if(map != null && map.size() > 0){
                        req.setCtxMap(Collections.unmodifiableMap(map));
                    }

                    logger.debug("job_invoke NDCStr: " + req.genNDCStr());
                    response = systemDealBeanInvoker.invoke(sysName, req);

                    // Any status other than exactly "SUCC", including null, marks the task ERROR.
                    if ("SUCC".equals(response.getStatus())) {
                        //已完成,后续继续取走其它任务
                        taskItem.setStatus(JobTaskRunInfo.TaskRunStatus.DONE);
                    } else {
                        // 执行失败,不再执行其它同step任务
                        taskItem.setStatus(JobTaskRunInfo.TaskRunStatus.ERROR);
                    }
                    taskItem.setInfo(response.getInfo());
                } catch (Throwable e) {
                    logger.error("调用执行任务发生异常，ERROR!", e);
                    // Keeps at most the first 32 characters of the message; a null message gives
                    // "Err:null".
                    taskItem.setInfo("Err:" + StringUtils.left(e.getMessage(), 32));
                    taskItem.setStatus(JobTaskRunInfo.TaskRunStatus.ERROR);
                    // A synthetic ERROR response stands in for the missing one, so response is
                    // assigned for the debug log after the step update.
                    response = new DealBeanJobResponse();
                    response.setStatus("ERROR");
                }

                // 写结果
                zkManager.set(path, JSON.toJSONString(taskItem, true));
                // 更新StepInfo
                String stepPath = ZKManager.getParentPath(path);
                // 锁定Step任务
                ZKInterProcessReadWriteLock steplock = zkManager
                        .createZkRWLock(stepPath);
                // Acquired while the task lock is still held. The step node is read, changed and
                // written inside this lock, so tasks of the same step finishing together do not
                // lose each other's updates.
                steplock.writeLock().acquire();
                try {
                    // 更新处理结果至Step
                    StepTaskInfo stepInfo = JSON.parseObject(
                            zkManager.get(stepPath).get(),
                            StepTaskInfo.class);
                    // The first failed task marks the step ERROR; later failures find ERROR
                    // already set and leave the node unchanged.
                    if (!JobTaskRunInfo.TaskRunStatus.DONE.equals(taskItem.getStatus())) {
                        if (!StepTaskInfo.StepTaskInfoStatus.ERROR
                                .equals(stepInfo.getCurStatus())) { // 执行失败,不再执行其它同step任务
                            stepInfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.ERROR);
                            logger.error("Set StepInfo:" + stepPath + "--"
                                    + stepInfo);
                            zkManager.set(stepPath,
                                    JSON.toJSONString(stepInfo, true)); // 更新任务状态至Step error
                        } else {
                            logger.error("step already be ERROR,just exit this job execute");
                        }
                    } else {
                        if (!StepTaskInfo.StepTaskInfoStatus.ERROR
                                .equals(stepInfo.getCurStatus())) {
                            // Example: with a counter of 3, the third successful task to reach
                            // this point gets 0 and alone runs the finish handling. Successes
                            // arriving after the step is ERROR skip the decrement.
                            if (stepInfo.decrementAndGet() == 0) { // 最后1个任务
                                invokeFinishedBeanAndModifyStepInfoParam(sysName, req, systemDealBeanInvoker, stepInfo);
                            }
                        }
                        logger.debug("Set StepInfo:" + stepPath + "--"
                                + stepInfo);
                        // Written after every success, even when the step was already ERROR and
                        // nothing changed.
                        zkManager.set(stepPath, JSON.toJSONString(stepInfo, true));
                    }
                } finally {
                    steplock.writeLock().release();
                }

                logger.debug("调用任务执行的结果为:" + JSON.toJSONString(response));
            } catch (Throwable e) {
                logger.error("任务执行失败" + taskItem.getSubTaskBean() + "/"
                        + taskItem.getIndex(), e);
            } finally {
                // Released in finally, so the task node is unlocked whatever happens after
                // acquire.
                lock.writeLock().release();
            }
        }finally {
            //注销线程数
            systemRunningThreadsMap.get(sysName).decrementAndGet();
        }


        // Always null; the outcome is recorded only in the ZooKeeper nodes.
        return null;
	}
	
	/**
	 * Called with the step lock held, for the last successful task of a step. It starts newMap
	 * from the request's ctxMap. If the step has a finished bean, it calls it with a
	 * FinishBeanRequest built from req and merges the returned map over newMap, so returned keys
	 * win. The step ends DONE, or ERROR with fDone false when the finish call throws; without a
	 * finished bean the step is simply DONE.
	 */
	public static void invokeFinishedBeanAndModifyStepInfoParam(String sysName,DealBeanJobRequest req,SystemDealBeanInvoker systemDealBeanInvoker,StepTaskInfo stepInfo) {
	    //附加参数
        Map<String,String> preMap = req.getCtxMap();
        HashMap<String, String> newMap = Maps.newHashMap();
        if(preMap != null && preMap.size() > 0 ){
            newMap.putAll(preMap);
        }
	    if(StringUtils.isNotEmpty(stepInfo.getFinishedBean())){ //有FinishedBean,   执行FinishedBean
	        try{
	        	FinishBeanRequest finishedreq = new FinishBeanRequest();
                // Copies readable properties of req onto same-named writable properties of
                // finishedreq, carrying over the step, run and task fields.
                PropertyUtils.copyProperties(finishedreq, req);
                finishedreq.setFinishedBean(stepInfo.getFinishedBean());
                finishedreq.setCtxMap(preMap);
                logger.debug("finished_invoke NDCStr: " + finishedreq.genNDCStr());
                //附加参数
                Map<String,String> retMap = systemDealBeanInvoker.invokefinish(sysName, finishedreq); 
                //合并新的参数
                String finishmsg = JSON.toJSONString(retMap);
                logger.debug("step finished msg:" + finishmsg);
                // Example: context {a=1, b=2} and returned {b=3} give a finish message holding a=1
                // and b=3.
                if(retMap != null && retMap.size() >0){
                    newMap.putAll(retMap);
                }
	        	stepInfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.DONE);
	        	stepInfo.setfDone(true);
	        }catch(Throwable e){
	        	logger.error("invokefinish failed!",e);
	        	// A throwing finished bean turns the whole step ERROR even though every one of its
	        	// tasks succeeded.
	        	stepInfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.ERROR);
	        	stepInfo.setfDone(false);
	        }
	    }else{   //执行完成
	    	stepInfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.DONE);
	    }
	    // finishMsg is left as it was when there is neither context nor returned data.
	    if(newMap.size() > 0){
            stepInfo.setFinishMsg(JSON.toJSONString(newMap));
        }
	    
	}

	public ServerJobDeal(JobTaskRunInfo task, ZKManager zkManager,
			SystemDealBeanInvoker systemDealBeanInvoker,ConcurrentHashMap<String, AtomicInteger> systemRunningThreadsMap) {
		super();
		this.zkManager = zkManager;
		this.taskItem = task;
		this.systemDealBeanInvoker = systemDealBeanInvoker;
		this.systemRunningThreadsMap = systemRunningThreadsMap;
	}

}
