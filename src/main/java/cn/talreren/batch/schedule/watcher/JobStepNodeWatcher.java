/*
 * Watches the JSON value of one job-step node and reacts to its status. On DONE it rebuilds the
 * step from the watched path and the stored info, unregisters itself from serverTaskManager and
 * queues the step. On ERROR it hands registExecutionError to
 * serverTaskManager.executeByOtherThread, and READY is only logged. Any exception during handling
 * is logged and swallowed.
 */
package cn.talreren.batch.schedule.watcher;

import cn.talreren.batch.schedule.JobStepInstanse;
import cn.talreren.batch.schedule.ServerTaskManager;
import cn.talreren.batch.schedule.info.StepTaskInfo;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.listener.ResourceChangeListener;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStepNodeWatcher implements ResourceChangeListener<String> {
    private Logger logger = LoggerFactory.getLogger(JobStepNodeWatcher.class);
    private String watchPath;

    private ServerTaskManager serverTaskManager;

    public String getWatchPath() {
        return watchPath;
    }

    public JobStepNodeWatcher(String path, ServerTaskManager serverTaskManager) {
        this.watchPath=path;
        this.serverTaskManager=serverTaskManager;
    }

    @Override
    public String getName() {
        // The hash code makes each instance's name distinct, unlike the fixed names returned by
        // the tree watchers.
        return JobStepNodeWatcher.class.getSimpleName() + "." + this.hashCode();
    }



    @Override
    public void onResourceChanged(final String value) {

        logger.debug("JobStepNodeWatcher: " + this + System.currentTimeMillis() + " " + value);
        try {
            StepTaskInfo stepinfo=JSON.parseObject(value, StepTaskInfo.class);
            // The constants are compared first, so a null status matches no branch and nothing
            // happens. A null stepinfo throws NullPointerException here, which the outer catch
            // logs.
            if (StepTaskInfo.StepTaskInfoStatus.DONE.equals(stepinfo.getCurStatus())) {
                // The watched node's parent path and its last segment identify the step; for
                // watchPath "/x/y/s3", stepStr is "s3".
                String path = ZKManager.getParentPath(watchPath);
                String stepStr=StringUtils.substringAfterLast(watchPath, "/");
                JobStepInstanse jobstep=new JobStepInstanse(path,stepStr,true);
                jobstep.setDivideParam(stepinfo.getDividedParam());
                jobstep.setContext(stepinfo.getContext());
                jobstep.setCtxStr(stepinfo.getFinishMsg());

                //删除监听器
                try {
                    // Unregistering happens before queueing. If it fails, the error is only logged
                    // and the step is still queued.
                    serverTaskManager.unRegistJobStepWatcher(watchPath);
                } catch (LOResourceException e) {
                    logger.error("删除JobStepNodeWatcher失败!",e);
                }
                // A false result is logged and the step is not retried here.
                boolean addSucc=serverTaskManager.addJobStep(jobstep);
                if(!addSucc){
                    logger.error("jobStepItemQueue已经满了，无法继续添加任务，此次JobStep被抛弃!"+jobstep);
                }
            } else if (StepTaskInfo.StepTaskInfoStatus.READY.equals(stepinfo.getCurStatus())) {
                 logger.debug("Step updated!");
            }
            else if(StepTaskInfo.StepTaskInfoStatus.ERROR.equals(stepinfo.getCurStatus())){
                //Div的状态改变 ,TaskExecutions2ServerInfo的状态要改变
                logger.error("Step执行失败，将停止后续step的任务的执行,并设置div和task的状态为ERROR!");

                // registExecutionError runs as a Callable via executeByOtherThread rather than
                // inside this callback, and it reads the watchPath field.
                serverTaskManager.executeByOtherThread(new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        serverTaskManager.registExecutionError(watchPath);
                        return null;
                    }
                });
            }

        } catch (Exception e) {
            logger.error("JobStepNodeWatcher: " + watchPath + " onResourceChanged处理失败 ", e);
        }

    }


    public ClassLoader getListenerClassLoader() {
        return this.getClass().getClassLoader();
    }

    @Override
    public String toString() {
        return "JobStepNodeWatcher [ watchPath=" + watchPath + "]";
    }

}
