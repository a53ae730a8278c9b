/*
 * Runs the server side of batch scheduling over ZooKeeper nodes. Task executions enter a bounded
 * queue through addTaskExecutionInfo. One polling thread expands each into a JobStepInstanse per
 * READY divided-task child, and a second polling thread throttles these and submits them as
 * ExecuteTaskStepJob to the shared batch pool. ExecuteTaskStepJob walks the numbered step children
 * in order, claims READY jobs under per-node write locks and hands them to ServerJobDeal, while
 * step and task before and finished beans are invoked through SystemDealBeanInvoker. Completion
 * moves upward from the last step to the divided task and then to the execution task counter, and
 * registExecutionError pushes an ERROR step upward. The polling loops wait until setZkManager has
 * been called and stop when shutdown clears status.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.info.DivideTaskInfo;
import cn.talreren.batch.schedule.info.DivideTaskInfo.DivideTaskInfoStatus;
import cn.talreren.batch.schedule.info.ExecutionTaskInfo;
import cn.talreren.batch.schedule.info.ExecutionTaskInfo.ExecutionInfoStatus;
import cn.talreren.batch.schedule.info.JobTaskRunInfo;
import cn.talreren.batch.schedule.info.StepTaskInfo;
import cn.talreren.batch.schedule.info.TaskExecutions2ServerInfo;
import cn.talreren.batch.schedule.info.TaskExecutions2ServerInfo.TaskExecutionsStatus;
import cn.talreren.batch.schedule.module.BeforeExecutingReq;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.FinishBeanRequest;
import cn.talreren.batch.schedule.module.ISchedule;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.schedule.service.SystemDealBeanInvoker;
import cn.talreren.batch.schedule.tools.PathDecompose;
import cn.talreren.batch.schedule.watcher.JobStepNodeWatcher;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxExecutorServiceFactory;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于管理监听本服务器中的zk的节点变化，主要是管理任务，step，job的变化，监听
 */
public class ServerTaskManager {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private ZKManager zkManager;
    private String serverId;
    /**
     * Released once by setZkManager. Both polling runnables wait on it before their first poll, so
     * init may run before the ZooKeeper manager is set and the loops simply block until it is.
     */
    private CountDownLatch countDown = new CountDownLatch(1);
    /**
     * Capacity of jobStepItemQueue. addJobStep accepts while the size is at most 0.9 * 3000 =
     * 2700, so it can bring the queue to 2701, and the last 299 slots are reachable only through
     * the blocking putJobStep.
     */
    final static int initQueueSize = 3000;
    /**
     * Capacity of the inbound queue that addTaskExecutionInfo fills and takeTaskExecutionsInfo
     * drains.
     */
    final static int taskExecutionsQueueSize = 1500;
    /**
     * Shared threshold factor for both admission checks.
     */
    final static double queueSizeFactor = 0.9;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public ZKManager getZkManager() {
        return zkManager;
    }

    public void setZkManager(ZKManager zkManager) {
        this.zkManager = zkManager;
        this.countDown.countDown();
    }

    /**
     * Cleared only by shutdown. Both polling loops test it once per iteration, so they notice it
     * after their current timed poll of up to 100 ms and the item already in hand.
     */
    private volatile boolean status = true;
    /**
     * Keyed by the watched step path. putIfAbsent in registerJobStepWatcherAndAddNodeListener
     * keeps one watcher and one ZooKeeper listener per path, and unRegistJobStepWatcher removes
     * both.
     */
    private ConcurrentHashMap<String, JobStepNodeWatcher> jobStepWathers = new ConcurrentHashMap<String, JobStepNodeWatcher>();
    /**
     * Per-system counters read by unregistSystemSuccessed. This class never changes them itself
     * and only passes the map to each ServerJobDeal it submits.
     */
    private ConcurrentHashMap<String, AtomicInteger> systemRunningThreadsMap = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Systems marked as closing. Both polling loops and the per-job dispatch loop check membership
     * and drop or stop work for these systems. Vector gives synchronized add, remove and contains
     * across those threads.
     */
    private Vector<String> closingSystems = new Vector<String>();
    private SystemDealBeanInvoker systemDealBeanInvoker;
    /**
     * Two threads, one per polling runnable. A runnable that fails with a non-interrupt exception
     * resubmits itself here.
     */
    private ExecutorService taskPollExecutor;
    /**
     * Single thread, so callables passed to executeByOtherThread run one after another in submit
     * order.
     */
    private ExecutorService commonFixedExecutor;
    /**
     * One pool runs both ExecuteTaskStepJob and the ServerJobDeal instances it creates, and its
     * configured thread count sets schedulethreads.
     */
    private BoxExecutorService batchExecutor;
    private LoScheduleManagerFactory factory;
    /**
     * Number of ExecuteTaskStepJob calls currently running. It is raised at the start of call,
     * lowered in its finally, and compared with schedulethreads by takeJobStepToExecute.
     */
    private AtomicInteger stepUsedCnt = new AtomicInteger(0);
    /**
     * Half the batch pool size, e.g. 20 threads give 10. It caps how many step jobs
     * takeJobStepToExecute lets run at once, since ServerJobDeal work runs on the same pool.
     */
    private volatile int schedulethreads;

    /**
     * Blocking insert that waits until a slot is free, with no threshold check. It is used for
     * re-queues, both from takeJobStepToExecute after a rejection and from ExecuteTaskStepJob when
     * jobs stayed READY.
     */
    public void putJobStep(JobStepInstanse job) throws InterruptedException {
        this.jobStepItemQueue.put(job);
    }

    /**
     * Non-blocking admission that returns false instead of waiting. It does so both past the 2700
     * threshold and when add throws because the queue is full. takeTaskExecutionsInfo turns false
     * into an IllegalStateException to trigger its retry.
     */
    public Boolean addJobStep(JobStepInstanse job) {
        if (jobStepItemQueue.size() <= (queueSizeFactor * initQueueSize)) {
            try {
                return jobStepItemQueue.add(job);
            } catch (IllegalStateException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Boolean addTaskExecutionInfo(TaskExecutions2ServerInfo info) {
        // New items are taken only up to 0.9 * 1500 = 1350, which keeps the last slots for the
        // polling loop's re-queues; past that this throws IllegalStateException.
        if (this.taskExecutionsQueue.size() > queueSizeFactor * taskExecutionsQueueSize) {
            throw new IllegalStateException("Queue full");
        }
        return this.taskExecutionsQueue.add(info);
    }

    /**
     * Only the first watcher for a given path is stored and attached as a ZooKeeper node listener.
     * A second registration for the same path is logged and discarded, so repeated passes over the
     * same step do not stack listeners.
     */
    private void registerJobStepWatcherAndAddNodeListener(JobStepNodeWatcher watcher, ZKManager zkManager)
            throws LOResourceException {
        logger.debug("registerJobStepWatcher " + watcher);
        JobStepNodeWatcher existing = this.jobStepWathers.putIfAbsent(watcher.getWatchPath(), watcher);
        if (existing != null) {
            logger.info("JobStepWatcher " + watcher + " 已经存在！");
        } else {
            zkManager.addNodeListener(watcher.getWatchPath(), watcher);
        }
    }

    /**
     * Removes the map entry and the ZooKeeper listener together. A path with no watcher is only
     * logged, not thrown, so registExecutionError and the closing-system branch may both call this
     * for the same step.
     */
    public void unRegistJobStepWatcher(String path) throws LOResourceException {

        JobStepNodeWatcher watcher = this.jobStepWathers.remove(path);
        if (watcher != null) {
            zkManager.removeNodeListener(watcher.getWatchPath(), watcher);
            logger.debug("unRegistJobStepWatcher " + watcher + " Success!");
        } else {
            logger.error("unRegistJobStepWatcher Fail！stepWather on path: " + path + " 不存在");
        }

    }

    /**
     * Both queues are bounded. Offers go through the admission checks above, while the polling
     * threads drain with 100 ms timed polls.
     */
    private BlockingQueue<TaskExecutions2ServerInfo> taskExecutionsQueue = Queues.newArrayBlockingQueue(taskExecutionsQueueSize);
    private BlockingQueue<JobStepInstanse> jobStepItemQueue = new ArrayBlockingQueue<JobStepInstanse>(initQueueSize);

    /**
     * The returned Future is discarded, so the caller never sees the task's result or any
     * exception it throws.
     */
    public <T> void executeByOtherThread(Callable<T> task) {
        this.commonFixedExecutor.submit(task);
    }

    /**
     * Creates the executors, checks the batch pool, derives schedulethreads and starts both
     * polling loops. Those loops begin by waiting on countDown, so nothing is processed until
     * setZkManager has also been called.
     */
    public void init(LoScheduleManagerFactory factory) throws Exception {

        // Non-daemon threads, so these loops keep the JVM alive until shutdown stops them.
        taskPollExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(0);

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "batch.taskPoll-Thread-" + threadNumber.incrementAndGet());
                t.setDaemon(false);
                return t;
            }
        });
        this.commonFixedExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(0);

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "batch.common-Thread-" + threadNumber.incrementAndGet());
                t.setDaemon(false);
                return t;
            }
        });
        // Validate.notNull throws IllegalArgumentException with the given message when no batch
        // executor is configured.
        batchExecutor = BoxExecutorServiceFactory.getInstance(BoxExecutorServiceFactory.ExecutorName.batch.getValue());
        Validate.notNull(batchExecutor, "batch线程池未配置");
        int threads = batchExecutor.getExecutorConfig().getThreads();
        // With one thread, schedulethreads would be 1 / 2 = 0, and the throttle in
        // takeJobStepToExecute would never let a step job through.
        if (threads < 2) {
            String msg = BoxExecutorServiceFactory.ExecutorName.batch.name() + "线程数量不能小于2, curr:" + threads;
            logger.error(msg);
            throw new LoBatchException(msg);
        }

        if (threads <= 10) {
            logger.warn("batch使用的线程太少，会严重影响任务执行及调度效率，可能队列会堆积，最终batch变得不可用。cur threadpool size:" + threads);
        }

        // Integer division, e.g. 11 threads give 5 and 2 threads give 1.
        this.schedulethreads = threads / 2;

        // Each runnable occupies one of the two taskPoll threads for as long as status stays true.
        this.taskPollExecutor.execute(takeTaskExecutionsInfo);
        this.taskPollExecutor.execute(takeJobStepToExecute);
        this.factory = factory;
        this.systemDealBeanInvoker = new SystemDealBeanInvoker(factory);
    }

    /**
     * Splits each inbound task execution into one JobStepInstanse per READY divided-task child and
     * feeds them to jobStepItemQueue. A task that cannot be fully enqueued is put back whole. Its
     * divideTaskMap remembers which children were already enqueued, so a retry skips them.
     */
    Runnable takeTaskExecutionsInfo = new Runnable() {

        public void run() {
            try {
                countDown.await();
                while (status) {
                    // A timed poll instead of take, so an idle loop re-checks status at least
                    // every 100 ms.
                    TaskExecutions2ServerInfo task = taskExecutionsQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        String systemName = "";
                        String path = task.getSubPath();
                        // StringUtils.split drops empty tokens, so a leading slash adds no empty
                        // first element. With path /a/b/c/d the array is [a, b, c, d] and the
                        // system name is b. A path with fewer than four segments drops the task.
                        String[] strs = StringUtils.split(path, "/");
                        if (strs == null || strs.length < 4) {
                            logger.error("执行的path路径不正确，任务无法被继续执行。" + task);
                            continue;
                        }
                        systemName = strs[1];
                        // Tasks of a closing system are dropped, not re-queued.
                        if (closingSystems.contains(systemName)) {
                            logger.warn(systemName + " 关闭中.... " + "队列中的任务停止执行,task skipped:"
                                    + task);
                            continue;
                        }
                        // If this server has no deal beans for the system, the task cannot run
                        // here, so it is logged and dropped.
                        Map<String, ISchedule> systemBeanlist = factory.getSystemDealBeanMap()
                                .get(systemName);
                        if (systemBeanlist == null || systemBeanlist.size() == 0) {
                            logger.error("任务所在的systemName在运行时已经不存在，本运行的server无法执行此任务！" + task);
                            logger.info("当前Server能运行的System情况"
                                    + JSON.toJSONString(factory.getSystemDealBeanMap()));
                            continue;
                        }// 前置拦截,启动时任务的systemname与server的运行的system不同，跳过，不影响代码覆盖启动

                        try {
                            // Moves the executing record from READY to DOING. On a retry of the
                            // same task the record is no longer READY, and this call leaves it
                            // unchanged.
                            updateExecutingStatus2DoingOrErrDel(task,
                                    TaskExecutionsStatus.DOING);
                            // The child list is read fresh on every retry, so children present by
                            // then are included too.
                            List<String> partTasks = zkManager.getChildrenWithoutLockItem(task.getSubPath()); // 获得所有的需要被执行的分片任务节点
                            for (String partStr : partTasks) {
                                // The map is created lazily on the task object itself, so it
                                // survives the re-add to taskExecutionsQueue and carries progress
                                // between attempts.
                                if (task.getDivideTaskMap() == null) {
                                    Map<String, Boolean> divideTaskMap = Maps.newHashMapWithExpectedSize(10);
                                    task.setDivideTaskMap(divideTaskMap);
                                }
                                Boolean jobstatus = task.getDivideTaskMap().get(partStr);
                                if (Boolean.TRUE.equals(jobstatus)) {
                                    continue;
                                }// 已经被分发过的不再被分发
                                String dividedTaskPath = task.getSubPath() + "/" + partStr;
                                // Read without a lock. Only children whose content parses to a
                                // DivideTaskInfo with READY status are enqueued, and the rest are
                                // logged and left as they are.
                                String divContent = zkManager.get(dividedTaskPath).get();
                                DivideTaskInfo divTaskinfo = JSON.parseObject(divContent, DivideTaskInfo.class);

                                if (!(StringUtils.isNotEmpty(divContent)
                                        && divTaskinfo != null
                                        && DivideTaskInfo.DivideTaskInfoStatus.READY.equals(divTaskinfo.getStatus()))) {
                                    logger.error(task.getSubPath() + "不能执行,status不为READY! :"
                                            + divContent);
                                    continue; // 神秘状态无法执行
                                }// 前置拦截,只执行READY 的任务

                                // Step is null and status false, so ExecuteTaskStepJob starts this
                                // divided task at its first step and runs the task-level
                                // before-bean check.
                                JobStepInstanse taskStepJob = new JobStepInstanse(dividedTaskPath, null, false);
                                taskStepJob.setDivideParam(divTaskinfo.getDividedParam());// 设置分片参数
                                taskStepJob.setContext(divTaskinfo.getContext());// 设置传递上下文context
                                // A child is marked in divideTaskMap only after it is actually
                                // queued, so a child that fails here is retried with the task.
                                boolean addSucc = addJobStep(taskStepJob);
                                if (addSucc) {
                                    logger.debug(dividedTaskPath + "加入jobStepItemQueue 成功!");
                                    task.getDivideTaskMap().put(partStr, true);
                                } else {
                                    // Thrown to leave the child loop. The catch below re-adds the
                                    // whole task, so the remaining children are tried on a later
                                    // pass.
                                    throw new IllegalStateException(dividedTaskPath + "加入jobStepItemQueue失败!");
                                }
                                // 把分区任务的JobStepInstanse添加到jobStepItemQueue，等待执行
                            }
                        } catch (IllegalStateException e) {
                            logger.error("JobStepInstanse 添加到执行队列失败" + task.getSubPath(), e); // 如果添加失败，则重新加入（循环添加直到成功）
                            logger.error("cur_job_queue_size: "
                                    + jobStepItemQueue.size());
                            // The slots that addTaskExecutionInfo keeps free take it back.
                            taskExecutionsQueue.add(task);
                        }
                    }
                }
                logger.info("执行状态变为false,batch应该正在被关闭,队列的任务无法继续处理....");
                logger.info("cur_taskExecutionsQueue_size: "
                        + taskExecutionsQueue.size());

            } catch (InterruptedException e) {
                // Interruption ends this loop for good. Any other exception below makes the
                // runnable resubmit itself, so the current pool thread finishes and a pool thread
                // starts the loop again.
                logger.error("takeTaskExecutionsInfo 的执行线程被关闭，退出!", e);
            } catch (Exception e) {
                logger.error("takeTaskExecutionsInfo任务线程执行出错!", e);
                taskPollExecutor.execute(takeTaskExecutionsInfo);// 出错后重新提交轮询任务
            }

        }

    };

    /**
     * Drains jobStepItemQueue and submits each item as an ExecuteTaskStepJob to the batch pool,
     * holding back while stepUsedCnt has reached schedulethreads. Items of closing systems are
     * dropped.
     */
    Runnable takeJobStepToExecute = new Runnable() {

        public void run() {
            try {
                countDown.await();
                while (status) {

                    JobStepInstanse job = jobStepItemQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (job != null) {
                        try {
                            // The system name comes from the divided-task path, matching the check
                            // in takeTaskExecutionsInfo.
                            PathDecompose pathParams = new PathDecompose(job.getDividedTaskPath());
                            String systemName = pathParams.getSysName();
                            if (closingSystems.contains(systemName)) {
                                logger.warn(systemName + " 关闭中.... "
                                        + "队列中的任务停止执行,Job skipped:" + job);
                                continue;
                            }

                            // This thread sleeps here until fewer step jobs run than
                            // schedulethreads allows, and the rest of the queue waits behind it.
                            // call() raises stepUsedCnt only once it starts, so step jobs already
                            // submitted but still waiting in the pool are not counted.
                            while (stepUsedCnt.intValue() >= schedulethreads) {
                                int n = stepUsedCnt.intValue();
                                logger.info("sleep.... 线程紧张，执行调度延迟,schedule used threads:" + n);
                                logger.info("jobStepItemQueue cur_queue_size: "
                                        + jobStepItemQueue.size()
                                        + " threadPool active threads:"
                                        + getExecutorServiceActiveCount(batchExecutor));
                                // The backoff grows with the number of running step jobs. With n =
                                // 10 it lasts 100 + 10 * r ms for r in 0..99, which is 100 to 1090
                                // ms.
                                Thread.sleep(100 + n * RandomUtils.nextInt(100));
                            }

                            // If the pool refuses the job, the catch below holds this thread for
                            // 500 to 1499 ms and then puts the job back at the tail of the queue,
                            // waiting if the queue is full.
                            batchExecutor.submit(new ExecuteTaskStepJob(job));
                        } catch (RejectedExecutionException e) {
                            logger.error("Step-job暂时不能被本SERVER调度发起（Executor Rejected）" + JSON.toJSONString(job));
                            logger.error("jobStepItemQueue cur_queue_size: " + jobStepItemQueue.size()
                                    + " threadPool active threads:" + getExecutorServiceActiveCount(batchExecutor));
                            Thread.sleep(500 + RandomUtils.nextInt(1000));
                            putJobStep(job); // 线程池资源紧张时，延时后重新放回队列再次重试；这样可能造成step之间的调度顺序问题
                        }

                    }

                }

                logger.info("执行状态变为false,batch应该正在被关闭,队列的任务无法继续处理....");
                logger.info("cur_job_queue_size: " + jobStepItemQueue.size());
            } catch (InterruptedException e) {
                logger.error("takeJobStepToExecute 的执行线程被关闭！", e);
            } catch (Exception e) {
                logger.error("takeJobStepToExecute 任务线程执行出错", e);
                // Same self-resubmission as in the other polling loop.
                taskPollExecutor.execute(takeJobStepToExecute);// 出错后重新提交轮询任务
            }

        }

    };

    /**
     * 用来执行JobStepInstanse任务：找到第一个还未完成的step，把其下处于READY状态的job分发到线程池执行
     */
    class ExecuteTaskStepJob implements Callable<TaskExecutions2ServerInfo> {

        /**
         * Carries the divided-task path plus the current step, its status and the context strings.
         * call() updates step and ctxStr on this same object before it may be re-queued.
         */
        JobStepInstanse jobstep;

        public ExecuteTaskStepJob(JobStepInstanse jobstep) {
            super();
            this.jobstep = jobstep;

        }

        /**
         * Picks a start step and claims the first step from there that is neither DONE nor ERROR.
         * It then dispatches that step's READY jobs to ServerJobDeal, and when every job was
         * already DONE it runs the step's finished bean under the step lock. Every exception
         * leaves as LoBatchException, and stepUsedCnt is restored in finally on every path, early
         * returns included.
         */
        public TaskExecutions2ServerInfo call() {
            try {
                stepUsedCnt.incrementAndGet();

                // The children of the divided-task node are its step nodes.
                List<String> steps = zkManager.getChildrenWithoutLockItem(jobstep.getDividedTaskPath()); // 获得所有的需要被执行的step节点
                // TASK_SUB_STEPSEQ.length() - 1 is 7, the length of "STEPSEQ", so children are compared
                // by the number after that prefix and STEPSEQ10 sorts after STEPSEQ9. A child
                // whose suffix is not a number throws NumberFormatException, which the outer catch
                // turns into LoBatchException.
                Comparator<String> comp = new Comparator<String>() { // 字符串排序 /STEPSEQ[n]
                    public int compare(String o1, String o2) {
                        return (Integer.parseInt(o1.substring(LoScheduleManagerFactory.TASK_SUB_STEPSEQ.length() - 1))
                                - Integer.parseInt(o2.substring(LoScheduleManagerFactory.TASK_SUB_STEPSEQ.length() - 1)));
                    }
                };
                // For example, children STEPSEQ10, STEPSEQ2 and STEPSEQ1 sort to STEPSEQ1,
                // STEPSEQ2, STEPSEQ10. An empty list makes steps.get(0) below throw
                // IndexOutOfBoundsException, which leaves as LoBatchException.
                Collections.sort(steps, comp); // 完成排序
                final String curStartStep;
                // Three cases choose curStartStep. With no step yet, this is a fresh divided task
                // and starts at the first step. A step whose status is false is resumed, and a
                // finished step advances to the next one in sorted order.
                if (StringUtils.isEmpty(jobstep.getStep())) {// 设置当前起始步骤
                    curStartStep = steps.get(0);// 把第一个任务的step设置到JobStepInstanse以及他的ctxStr

                    jobstep.setStep(curStartStep);
                    // Only the first step of a divided task runs the task-level before check. Its
                    // result, possibly null, becomes the job step's context string.
                    String ret = checkAndDoTaskBeforeExecutingOnFirstStep(jobstep); // 检查是否需要执行task的beforeExecutingBean，在第一个step时调用一并处理
                    jobstep.setCtxStr(ret);

                } else if (jobstep.isStatus() == false) {// 传递进来说明第N个step任务还未执行完全

                    curStartStep = jobstep.getStep();
                    logger.debug(curStartStep + " [未]执行成功,继续执行！");

                } else { // 设定当前递进到的step从队列的下一个开始执行
                    // indexOf returns -1 for a step no longer listed, which makes curStepNo + 1
                    // equal 0 and restarts at the first step.
                    int curStepNo = steps.indexOf(jobstep.getStep());
                    // Finishing the last step closes the whole divided task, and nothing more is
                    // dispatched.
                    if (curStepNo == steps.size() - 1) { // 如果在开始就是最后一个step的处理
                        this.finalStepFinished();
                        return null;
                    }
                    curStartStep = steps.get(curStepNo + 1);
                }

                // Keeps steps numbered at or above the start step, e.g. start STEPSEQ3 keeps 3, 4
                // and 10 but not 1 and 2. Iterables.filter is lazy, so the predicate runs as the
                // iterator below advances.
                Iterable<String> stepIterator = Iterables.filter(steps, new Predicate<String>() {
                    public boolean apply(String input) {
                        return Integer.parseInt(input.substring(LoScheduleManagerFactory.TASK_SUB_STEPSEQ.length() - 1))
                                - Integer.parseInt(curStartStep.substring(LoScheduleManagerFactory.TASK_SUB_STEPSEQ.length() - 1)) >= 0;
                    }
                });
                Iterator<String> iter = stepIterator.iterator();

                String curStepPath = null;
                ZKInterProcessReadWriteLock steplock = null;
                boolean stepToSchedule = false;
                // Walks forward past DONE steps. The first step with another status is re-read
                // under the step write lock before acting on it, because another server may change
                // it between the plain read and the lock.
                while (iter.hasNext()) { // 跳过当前step之前所有的已执行step
                    String step = iter.next();
                    curStepPath = jobstep.getDividedTaskPath() + "/" + step;
                    String stepStr = zkManager.get(curStepPath).get();
                    StepTaskInfo stepinfofirst = JSON.parseObject(stepStr, StepTaskInfo.class);
                    // A DONE step is passed over. If it is also the last one in the filtered list,
                    // the divided task is finished, and the loop then ends with no step to
                    // schedule.
                    if (StepTaskInfo.StepTaskInfoStatus.DONE.equals(stepinfofirst.getCurStatus())) {
                        if (!iter.hasNext()) {
                            this.curServerTaskDone();
                        } // 如果当前处理的JobStepInstanse后面没有NEXTSTEP了，则同时得结束当前分片任务DividedTask
                        jobstep.setStep(curStartStep);
                    } else if (StepTaskInfo.StepTaskInfoStatus.ERROR.equals(stepinfofirst.getCurStatus())) {
                        // An ERROR step fails the divided task and the task, and nothing more is
                        // scheduled for this job step.
                        registExecutionError(curStepPath);
                        return null;
                    } else { // 开始处理step中的第一个还未执行完的任务
                        steplock = zkManager.createZkRWLock(curStepPath);
                        // A blocking acquire. The lock is held only for the re-check and the step
                        // preparation, and the finally below always releases it before any job is
                        // dispatched.
                        steplock.writeLock().acquire();
                        try {
                            StepTaskInfo lockedStepinfo = JSON.parseObject(zkManager
                                    .get(curStepPath).get(), StepTaskInfo.class);
                            if (StepTaskInfo.StepTaskInfoStatus.DONE.equals(lockedStepinfo.getCurStatus())) {
                                if (!iter.hasNext()) {
                                    this.curServerTaskDone();
                                } // 如果当前处理的JobStepInstanse后面没有NEXTSTEP了，则同时得结束当前分片任务DividedTask
                                jobstep.setStep(curStartStep);
                            } else if (StepTaskInfo.StepTaskInfoStatus.ERROR.equals(lockedStepinfo.getCurStatus())) {
                                registExecutionError(curStepPath);
                                return null;
                            } else {
                                // A finishMsg left by the previous step or by an earlier before
                                // bean replaces the context carried in from the task-level before
                                // bean.
                                if (StringUtils.isNotEmpty(lockedStepinfo.getFinishMsg())) {// 设置前一step第一次执行或者前置执行传递过来的上下文参数
                                    jobstep.setCtxStr(lockedStepinfo.getFinishMsg());
                                }
                                // The watcher is registered before the step's before bean runs, so
                                // it is already in place if that call throws.
                                JobStepNodeWatcher jobStepWatcher = new JobStepNodeWatcher(curStepPath,
                                        ServerTaskManager.this);// 注册脚本执行情况监控JobStatus
                                registerJobStepWatcherAndAddNodeListener(jobStepWatcher,
                                        zkManager);
                                // Runs under the step write lock. The beforeExecuted flag is
                                // checked and persisted inside it, so concurrent servers do not
                                // both invoke the step's before bean.
                                this.checkAndDoStepBeforeExecuting(curStepPath, lockedStepinfo, jobstep);// 检查是否需要执行beforeExecutingBean，即通知应用程序做一些准备动作
                                stepToSchedule = true;
                                break;// 这里break出去，后续代码需要选择一个item分发任务
                            }
                        } finally {
                            steplock.writeLock().release();
                        }
                    }

                }
                // Reached when every remaining step was DONE, in which case the divided task was
                // finished above.
                if (!stepToSchedule) {
                    return null; // 没有需要调度的step
                }
                // The job children are listed after the step lock is released. Dispatching each
                // job relies on that job's own write lock instead.
                List<String> jobChilds = zkManager.getChildrenWithoutLockItem(curStepPath);
                boolean finallyNotAllJobBeExecuted = false; // 直到经过多次下面的尝试，依旧不能保证Step下面所有的Job完全被调度的标记
                int loopCnt = 1;
                // Each job starts as not done, and only jobs seen as DONE in this pass flip to
                // true. An empty step yields an empty map, and allMatch over no values is true, so
                // such a step goes straight to the finish handling below.
                Map<String, Boolean> childStatus = new HashMap<String, Boolean>();
                for (String child : jobChilds) {
                    childStatus.put(child, false);
                }
                // With loopCnt fixed at 1, the body runs once per call. A job left READY after a
                // refused submit is covered by re-queuing the whole job step afterwards.
                for (int index = 0; index < loopCnt; index++) { // 循环尝试调度所有的Job任务，如果依旧有Ready的任务，则把本任务再一次放入jobStepItemQueue
                    finallyNotAllJobBeExecuted = false;
                    // Re-read each pass, so a step that another server has already closed is not
                    // dispatched again.
                    String stepContent = zkManager.get(curStepPath).get();
                    StepTaskInfo stepStatus = JSON.parseObject(stepContent, StepTaskInfo.class);
                    if (StepTaskInfo.StepTaskInfoStatus.DONE.equals(stepStatus.getCurStatus())
                            || StepTaskInfo.StepTaskInfoStatus.ERROR.equals(stepStatus.getCurStatus())) {
                        break;// 如果步骤已经DONE或者ERROR
                    }
                    Collections.shuffle(jobChilds);// 随机排序后执行，避免固定顺序执行时排队在后面的job无法被执行
                    int rejectCnt = 0;
                    // Parsed once per pass. The closing check inside the job loop runs per job, so
                    // a system marked closing mid-pass stops dispatch at the next job.
                    PathDecompose pathParams = new PathDecompose(curStepPath);
                    String systemName = pathParams.getSysName();
                    job: for (String jobstr : jobChilds) {
                        if (closingSystems.contains(systemName)) {
                            logger.warn(systemName + " 关闭中.... "
                                    + "跳出当前Step正在处理的job的调度,Job skipped:" + jobstep);
                            // The step's watcher is removed before leaving. childStatus keeps
                            // false for every job not yet seen, so the finish handling below is
                            // skipped.
                            unRegistJobStepWatcher(curStepPath);
                            break job; // 系统关闭中，停止调度本step的job
                        }
                        String jobpath = curStepPath + "/" + jobstr;
                        JobTaskRunInfo runItemtmp = JSON.parseObject(
                                zkManager.get(jobpath).get(),
                                JobTaskRunInfo.class);
                        // Created for every child, but acquired only when the snapshot shows
                        // READY.
                        ZKInterProcessReadWriteLock lock = zkManager.createZkRWLock(jobpath);
                        // The unlocked snapshot decides whether locking is worth trying. Whether
                        // to run is decided again once the lock is held.
                        if (runItemtmp != null
                                && JobTaskRunInfo.TaskRunStatus.READY.equals(runItemtmp.getStatus())) {
                            // Waits 50 to 149 ms. A job skipped here stays READY but does not set
                            // finallyNotAllJobBeExecuted, so this path alone does not re-queue the
                            // job step.
                            if (lock.writeLock().acquire(50 + RandomUtils.nextInt(100), TimeUnit.MILLISECONDS)) {// 获取不到说明有其他节点要对此job节点更新，可以短暂的放弃此节点
                                try {
                                    JobTaskRunInfo runItem = JSON
                                            .parseObject(zkManager.get(jobpath)
                                                    .get(), JobTaskRunInfo.class);
                                    // Status DOING, this server as owner, path, contexts and the
                                    // raised scheduling count are written to ZooKeeper before the
                                    // submit. Other servers re-checking under the lock then see
                                    // the job as taken.
                                    if (JobTaskRunInfo.TaskRunStatus.READY.equals(runItem.getStatus())) {// 获取锁后强制再检查状态
                                        runItem.setStatus(JobTaskRunInfo.TaskRunStatus.DOING);
                                        runItem.setCurServer(serverId);
                                        runItem.setPath(jobpath);
                                        runItem.increaseSchduleTimes();
                                        runItem.setDivideParam(jobstep.getDivideParam());// 把step关联的分片参数传递给job
                                        runItem.setContext(jobstep.getContext());// 把step关联的上下文string传递给job
                                        runItem.setCtxStr(jobstep.getCtxStr());
                                        // 把step的beforeExecutingBean执行后的上下文传递给job，job失败重新调度会继续用到当前上下文
                                        zkManager.set(jobpath,
                                                JSON.toJSONString(runItem, true));
                                        try {

                                            // Runs on the same batch pool as this step job. It
                                            // receives the shared systemRunningThreadsMap whose
                                            // counts unregistSystemSuccessed reads.
                                            batchExecutor.submit(new ServerJobDeal(runItem, zkManager,
                                                            systemDealBeanInvoker,
                                                            systemRunningThreadsMap));
                                            // Resetting after a success makes the backoff below
                                            // depend only on consecutive refusals.
                                            rejectCnt = 0;
                                        } catch (RejectedExecutionException e) {
                                            // Only the status is reverted. The raised scheduling
                                            // count, owner server and contexts stay in the
                                            // rewritten record.
                                            runItem.setStatus(JobTaskRunInfo.TaskRunStatus.READY);
                                            zkManager.set(jobpath,
                                                    JSON.toJSONString(runItem, true));// 还原为READY
                                            finallyNotAllJobBeExecuted = true;
                                            logger.error("本地任务调度发送给线程池失败。任务过于繁忙 " + runItem
                                                    + " current threadpool active threads:"
                                                    + getExecutorServiceActiveCount(batchExecutor));
                                            rejectCnt++;
                                            // For example, the first refusal waits 300 ms, a
                                            // second in a row 500 ms and a third 700 ms. The sleep
                                            // happens while this job's write lock is still held.
                                            Thread.sleep(100 + 200 * rejectCnt);// 失败后按连续拒绝次数递增缓冲时间
                                        } // 线程池资源紧张时记录下来，稍后把本JobStep重新放回队列
                                    }
                                } finally {
                                    lock.writeLock().release();
                                }
                            } else {
                                // The job lock timed out, so the job is skipped for this pass
                                // without touching its node.
                                logger.warn("zk_lock_fail:" + jobpath);
                            }
                        }

                        // Uses the pre-lock snapshot, so a job dispatched in this pass still
                        // counts as not done and keeps allDone false.
                        if (runItemtmp != null
                                && JobTaskRunInfo.TaskRunStatus.DONE.equals(runItemtmp.getStatus())) {
                            logger.debug("Job状态已经为DONE，不需要再次调度," + runItemtmp.getPath());
                            childStatus.put(jobstr, true);
                        } else {
                            logger.debug("Job状态不为 READY和DONE，不需要再次调度；或者job的runItem is null:" + runItemtmp);
                        }

                    }

                }
                // True only when every child was DONE when read in this pass.
                boolean allDone = FluentIterable.from(childStatus.values()).allMatch(new Predicate<Boolean>() {

                    public boolean apply(Boolean input) {
                        return input;
                    }
                });

                // steplock still refers to the step chosen above. It is acquired again because the
                // earlier hold ended in the finally of the step loop.
                if (allDone) {// 0.确认step下所有job节点都为DONE（这里要加step的全路径的锁）
                    // 如果step标记的节点有bean，则在确认allDone之后执行finishmethod
                    steplock.writeLock().acquire();
                    // Re-read under the lock. If another server already closed the step, nothing
                    // is done; otherwise fDone false means the finished bean has not run yet.
                    try {
                        String stepContent = zkManager.get(curStepPath).get();
                        StepTaskInfo stepStatusInfo = JSON.parseObject(stepContent, StepTaskInfo.class);
                        if (StepTaskInfo.StepTaskInfoStatus.DONE.equals(stepStatusInfo.getCurStatus())
                                || StepTaskInfo.StepTaskInfoStatus.ERROR.equals(stepStatusInfo.getCurStatus())) {
                            logger.info("Step已经为DONE或者ERROR，不作处理. " + stepStatusInfo);
                        } else {
                            // The request carries the run identity parsed from the step path and
                            // the step's own context and divide param. It also carries the step's
                            // finishMsg as ctxMap when that parses to a non-empty map.
                            if (stepStatusInfo.getfDone() == false) {
                                PathDecompose pathParams = new PathDecompose(curStepPath);
                                DealBeanJobRequest dealReq = new DealBeanJobRequest();// 此方法形参重用
                                              // 仅赋值了或者用到了必要的一部分属性
                                dealReq.setRunDate(pathParams.getRunDate());
                                dealReq.setContext(stepStatusInfo.getContext());
                                dealReq.setRunKey(pathParams.getRunKey());
                                dealReq.setRunSeq(pathParams.getRunSeq());
                                dealReq.setCurStep(pathParams.getCurStep());
                                dealReq.setDivideParam(stepStatusInfo.getDividedParam());
                                dealReq.setTaskName(pathParams.getTaskName());
                                // TypeReference keeps the generic map type for fastjson. A null or
                                // empty finishMsg yields null, and ctxMap then stays unset.
                                Map<String, String> map = JSON.parseObject(
                                        stepStatusInfo.getFinishMsg(),
                                        new TypeReference<Map<String, String>>() {
                                        });
                                if(map != null && map.size() > 0){
                                    dealReq.setCtxMap(Collections.unmodifiableMap(map));
                                }
                                // The helper is handed stepStatusInfo, and the write below
                                // persists its changes.
                                ServerJobDeal.invokeFinishedBeanAndModifyStepInfoParam(
                                        pathParams.getSysName(), dealReq,
                                        systemDealBeanInvoker, stepStatusInfo);// beanfinish执行成功才能将step改成
                                        // DONE/null
                                logger.info("just only executing  finishedbean, then stepInfo:"
                                                + curStepPath + "--" + stepStatusInfo);
                                zkManager.set(curStepPath,
                                        JSON.toJSONString(stepStatusInfo, true));
                            }
                        }

                        // 这里只处理了DONE状态，遗留问题：如果ERROR了怎么进行下一步的step执行
                    } catch (Exception e) {
                        logger.error("调用step的finishbean发生未知异常，情况", e);
                        // Any failure here, including one from the finished bean, is rethrown and
                        // reaches the outer catch, which wraps it again.
                        throw new LoBatchException(e);
                    } finally {
                        steplock.writeLock().release();
                    }

                }
                // Set when any submit was refused. The job step goes back to jobStepItemQueue with
                // the step and context set in this call, and putJobStep waits if the queue is
                // full.
                if (finallyNotAllJobBeExecuted == true) {
                    logger.warn("经过多次尝试，本次JobStep还存在没有被调度（Ready状态）的jobXXX, step: " + jobstep.getDividedTaskPath());
                    putJobStep(jobstep);
                }
                return null; // ServerJobDeal 已经更新了状态
            } catch (Exception e) {
                logger.error("ExecuteTaskStepJob异步执行异常", e);
                throw new LoBatchException(e);
            } finally {
                stepUsedCnt.decrementAndGet();
            }

        }

        /**
         * Counts the divided task against its parent through
         * updateTaskExecutionSuccAndInvokeFinish, then marks it DONE, all under the divided-task
         * write lock. If that update throws, the divided task is left not DONE. The divided-task
         * lock is held while the task lock is taken, the same order registExecutionError uses.
         */
        private void finalStepFinished() throws LOResourceException { // 如果传进来的就是最后一个step节点，则认为整个foldler的DAG就算执行完全了
            logger.debug(jobstep.getDividedTaskPath() + "/" + jobstep.getStep() + "最后一个步骤执行成功,继续执行！更新DivideTask状态");

            String dividedTaskPath = jobstep.getDividedTaskPath();
            ZKInterProcessReadWriteLock dividedTaskPathlock = zkManager.createZkRWLock(dividedTaskPath);
            ZKInterProcessLock lockForDivNode = dividedTaskPathlock.writeLock();
            lockForDivNode.acquire();
            try {
                String str = zkManager.get(dividedTaskPath).get();
                DivideTaskInfo info = JSON.parseObject(str, DivideTaskInfo.class);
                // A divided task already DONE is not counted again, so the parent's count falls
                // only once for it.
                if (DivideTaskInfoStatus.DONE.equals(info.getStatus())) {
                    logger.info(dividedTaskPath + " 已经被其他server执行完毕!");
                    logger.info(str);
                } else {
                    this.updateTaskExecutionSuccAndInvokeFinish(dividedTaskPath);
                    info.setStatus(DivideTaskInfoStatus.DONE);
                    zkManager.set(dividedTaskPath, JSON.toJSONString(info, true));
                }

            } finally {
                lockForDivNode.release();
            }
        }

        /**
         * Same effect as finalStepFinished. It is reached from the step walk when the last step is
         * found DONE.
         */
        private void curServerTaskDone() throws LOResourceException { // 如果foldler的一系列DAG的step都执行完成
            this.finalStepFinished();
        }

        /**
         * Runs the step's before bean once per step, skipping it when none is configured or
         * beforeExecuted is already true. The merged context becomes both the job step's ctxStr
         * and the step's finishMsg. The finally always writes lockedStepinfo back, including ERROR
         * status on failure.
         */
        private void checkAndDoStepBeforeExecuting(String curStepPath, StepTaskInfo lockedStepinfo,
                JobStepInstanse jobstep) throws LOResourceException {
            if (StringUtils.isNotBlank(lockedStepinfo.getBeforeExecutingBean())
                    && !lockedStepinfo.getBeforeExecuted()) {

                logger.info("start executing beforeExecutingBean for task step:" + curStepPath);
                try {
                    PathDecompose pathParams = new PathDecompose(curStepPath);
                    BeforeExecutingReq req = new BeforeExecutingReq();
                    req.setBeforeExecutingBean(lockedStepinfo.getBeforeExecutingBean());
                    req.setRunDate(pathParams.getRunDate());
                    req.setRunKey(pathParams.getRunKey());
                    req.setRunSeq(pathParams.getRunSeq());
                    req.setTaskName(pathParams.getTaskName());
                    req.setContext(jobstep.getContext());// 使用jobstep的上下文字符串而不是lockedStepinfo的上下文
                    req.setCurStep(pathParams.getCurStep());
                    req.setDivideParam(lockedStepinfo.getDividedParam());
                    // ctxMap is set only for a non-empty parse, so the bean gets no map rather
                    // than an empty one when no context was carried.
                    Map<String, String> map = JSON.parseObject(
                            jobstep.getCtxStr(),
                            new TypeReference<Map<String, String>>() {
                            });
                    if (map != null && map.size() > 0) {
                        req.setCtxMap(Collections.unmodifiableMap(map));
                    }

                    logger.debug("step BeforeExecuting NDCStr: " + req.genNDCStr());
                    Map<String, String> retMap = systemDealBeanInvoker.invokebefore(pathParams.getSysName(), req);
                    String finishmsg = JSON.toJSONString(retMap);
                    logger.debug("step BeforeExecuting msg:" + finishmsg);
                    // ############ 上下文传递 #######################
                    Map<String, String> preMap = JSON.parseObject(
                            jobstep.getCtxStr(),
                            new TypeReference<Map<String, String>>() {
                            });
                    // The bean's returned keys override carried ones, e.g. carried {a:1} and
                    // returned {a:2, b:3} give {a:2, b:3}. When the bean returns null or an empty
                    // map, ctxStr and finishMsg stay as they were.
                    HashMap<String, String> newMap = Maps.newHashMap();
                    if (preMap != null && preMap.size() > 0) {
                        newMap.putAll(preMap);
                    }
                    if (retMap != null && retMap.size() > 0) {
                        newMap.putAll(retMap);
                        String finishStr = JSON.toJSONString(newMap);
                        jobstep.setCtxStr(finishStr);
                        lockedStepinfo.setFinishMsg(finishStr); // 把step的beforeExecutingBean的返回作为step的finish（DONE信息）
                    }

                    lockedStepinfo.setBeforeExecuted(true);

                } catch (Throwable e) {
                    logger.error("invoke step BeforeExecuting failed!", e);
                    lockedStepinfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.ERROR);
                    lockedStepinfo.setBeforeExecuted(false);
                    throw new LoBatchException(e);
                } finally {
                    zkManager.set(curStepPath, JSON.toJSONString(lockedStepinfo, true));
                }

            }
        }

        /**
         * 如果是该Task的第一个Step，会检查是否需要执行beforeExecutingBean标签
         * 
         * @param jobstepInstanse
         * @return beforeExecutingBean的返回进行返回，否则返回null
         * @throws LOResourceException
         */
        private String checkAndDoTaskBeforeExecutingOnFirstStep(JobStepInstanse jobstepInstanse)
                throws LOResourceException {
            String retStr = null;
            // The parent of the divided-task path is the execution task node, e.g. /x/y/div1 gives
            // /x/y.
            String taskPath = StringUtils.substringBeforeLast(jobstepInstanse.getDividedTaskPath(), "/");
            PathDecompose pathParams = new PathDecompose(jobstepInstanse.getDividedTaskPath());
            // Task definitions come from the factory's in-memory map, not from ZooKeeper. A task
            // missing there fails this step job.
            ScheduleTaskItem task = factory.getSystemTaskDefs(pathParams.getSysName(),
                    pathParams.getTaskName());

            if (task == null) {
                throw new LoBatchException(pathParams.getSysName() + ":" + pathParams.getTaskName() + "的taskdef在运行时不存在");
            }

            // Without a configured before bean this returns null and takes no lock.
            if (StringUtils.isNotBlank(task.getBeforeExecutingBean())) {
                ZKInterProcessReadWriteLock taskWRLock = zkManager.createZkRWLock(taskPath);
                ZKInterProcessLock lockForTask = taskWRLock.writeLock();
                // The task write lock serializes the first steps of all divided tasks of this
                // task. Together with the beforeExecuted flag, this means the bean runs once even
                // when several divided tasks start together.
                lockForTask.acquire();
                String str = zkManager.get(taskPath).get();
                ExecutionTaskInfo info = JSON.parseObject(str, ExecutionTaskInfo.class);
                // This branch throws before the try whose finally would release the lock, so it
                // releases the lock itself.
                if (ExecutionInfoStatus.ERROR.equals(info.getStatus())) {
                    lockForTask.release();
                    String strErr = "task 状态已经为ERROR,不再执行后续流程";
                    logger.error(strErr);
                    throw new LoBatchException(strErr);
                }

                boolean needUpdateZk = false;
                try {
                    if (!info.getBeforeExecuted()) {
                        BeforeExecutingReq req = new BeforeExecutingReq();
                        req.setBeforeExecutingBean(task.getBeforeExecutingBean());
                        req.setRunDate(pathParams.getRunDate());
                        req.setRunKey(pathParams.getRunKey());
                        req.setRunSeq(pathParams.getRunSeq());
                        req.setTaskName(pathParams.getTaskName());
                        req.setContext(jobstepInstanse.getContext());
                        // Each relation contributes its text after the first colon, e.g. a:b:c
                        // gives b:c. The list is passed as one JSON array string.
                        List<String> divParams = new ArrayList<String>();
                        for (String relation : info.getRelations()) {
                            divParams.add(StringUtils.substringAfter(relation, ":"));
                        }
                        req.setAllDivideParams(JSON.toJSONString(divParams)); // 把所有的分区参数余task一次性传递出去
                        logger.info(taskPath + " beforeExecuting ...");
                        logger.debug("task BeforeExecuting NDCStr: " + req.genNDCStr());
                        Map<String, String> retMap = systemDealBeanInvoker.invokebefore(pathParams.getSysName(), req);
                        String finishmsg = JSON.toJSONString(retMap);
                        logger.debug("task BeforeExecuting finishmsg:" + finishmsg);
                        needUpdateZk = true;
                        info.setBeforeExecuted(true);
                        info.setFinishMsg(finishmsg);

                    } else {
                        // BeforeExecuting method 执行完成
                        logger.info("task before bean [" + task.getBeforeExecutingBean()
                                + "] already be executed!");
                    }
                    retStr = info.getFinishMsg(); // 1.即使已经执行过beanbefore，也需要把返回结果返回给step used
                                                  // 2.context来自task的beforeExecute，不能被step的任意item覆盖
                } catch (Throwable e) {
                    // A failing before bean marks the whole task ERROR and calls the finished bean
                    // with failure. If that call throws too, its exception propagates instead, and
                    // the finally still writes the task node and releases the lock.
                    logger.error("invoke task BeforeExecuting failed!", e);
                    info.setBeforeExecuted(false);
                    info.setStatus(ExecutionInfoStatus.ERROR);// task的beforeExecutingBean执行失败，task整体算失败，包括还未执行的jobstep
                    needUpdateZk = true;
                    taskFinishInvoker(taskPath, false);
                    throw new LoBatchException(e);
                } finally {
                    if (needUpdateZk) {
                        zkManager.set(taskPath, JSON.toJSONString(info, true));
                    }
                    lockForTask.release();
                }

            }
            return retStr;
        }

        /**
         * 更新整个任务的folder的递减器，如果减到0,则认为整个task执行成功，会在那里调用执行taskconfig的finishbean
         * 
         * @param dividedTaskPath folder中的指定分片的执行路径
         * @throws LOResourceException
         */
        private void updateTaskExecutionSuccAndInvokeFinish(String dividedTaskPath) throws LOResourceException {

            // The parent of the divided task is the execution task node that holds the outstanding
            // count.
            String taskPath = ZKManager.getParentPath(dividedTaskPath);
            ZKInterProcessReadWriteLock taskPathlock = zkManager.createZkRWLock(taskPath);
            ZKInterProcessLock tasklock = taskPathlock.writeLock();
            tasklock.acquire();
            try {
                ExecutionTaskInfo executionInfo = JSON.parseObject(
                        zkManager.get(taskPath).get(), ExecutionTaskInfo.class);
                if (executionInfo == null) {
                    String msgErr = " ExecutionInfo节点内容为空";
                    logger.error(taskPath + msgErr);
                    throw new LoBatchException(msgErr);
                }

                // Only GEN_SUCC and READY tasks are counted. DONE or ERROR tasks are left
                // untouched and only logged.
                if (ExecutionInfoStatus.GEN_SUCC.equals(executionInfo.getStatus())
                        || ExecutionInfoStatus.READY.equals(executionInfo.getStatus())) {
                    // For example, starting from a count of 3, successive completions return 2, 1
                    // and 0. Only the completion that reaches 0 runs the finished bean, deletes
                    // the executing record and marks the task DONE.
                    if (executionInfo.decrementAndGet() == 0) {
                        try {
                            taskFinishInvoker(taskPath, true);
                            deleteExecutingTask(taskPath);
                            executionInfo.setStatus(ExecutionInfoStatus.DONE); // task的DONE代表整个task已经执行完全
                            executionInfo.setFinishExecuted(true); // 告诉其他分片ExecutionFinished
                            zkManager.set(taskPath, JSON.toJSONString(executionInfo, true));
                        } catch (Throwable e) {
                            logger.error("error while taskFinishInvoker..", e);
                            // Restores the count so the failed completion is not lost, then
                            // records ERROR and rethrows. The divided task stays not DONE, because
                            // finalStepFinished sets DONE only after this returns.
                            executionInfo.incrementAndGet();
                            executionInfo.setStatus(ExecutionInfoStatus.ERROR);
                            zkManager.set(taskPath, JSON.toJSONString(executionInfo, true));
                            throw new LoBatchException(e);
                        }
                    } else {
                        // Completions that do not reach 0 still persist the lowered count.
                        zkManager.set(taskPath, JSON.toJSONString(executionInfo, true));
                    }
                } else {
                    logger.debug(taskPath + "的ExecutionInfo已经为终态 ：" + executionInfo.getStatus());
                }
            } finally {
                tasklock.release();
            }
        }
    }

    /**
     * Calls the task's finished bean with the success flag, if one is configured. It is used on
     * task success, on a task-level before-bean failure and from registExecutionError, and
     * failures are rethrown as LoBatchException.
     */
    private void taskFinishInvoker(String taskPath, Boolean success) {
        PathDecompose pathParams = new PathDecompose(taskPath);
        ScheduleTaskItem taskDef = factory.getSystemTaskDefs(pathParams.getSysName(), pathParams.getTaskName());
        if (StringUtils.isNotEmpty(taskDef.getFinishedBean())) {// 如果Task配置有finishedBean，则执行回调告知任务的结束状态
            FinishBeanRequest finishedreq = new FinishBeanRequest();
            finishedreq.setTaskName(pathParams.getTaskName());
            finishedreq.setRunDate(pathParams.getRunDate());
            finishedreq.setRunSeq(pathParams.getRunSeq());
            finishedreq.setRunKey(pathParams.getRunKey());
            finishedreq.setTaskFinishedStatus(success);
            finishedreq.setFinishedBean(taskDef.getFinishedBean());
            try {
                logger.debug("task finished NDCStr: " + finishedreq.genNDCStr());
                Map<String, String> retMap = systemDealBeanInvoker.invokefinish(pathParams.getSysName(), finishedreq);
                String finishmsg = JSON.toJSONString(retMap);
                logger.debug("task finished msg:" + finishmsg);
            } catch (Throwable e) {
                logger.error("invoke task finish failed!", e);
                throw new LoBatchException(e);
            }
        }
    }

    /**
     * Builds a TaskExecutions2ServerInfo only to derive the executing record's path and lock path
     * from the task path. It then deletes the record under that lock, but only when its status is
     * DOING. A missing record is logged as an error and nothing else happens.
     */
    private void deleteExecutingTask(String taskPath) throws LOResourceException {
        TaskExecutions2ServerInfo task = new TaskExecutions2ServerInfo();
        task.setSubPath(taskPath);
        String executingLockPath = task.genExecutingLockPath(LoScheduleManagerFactory.EXECUTING_TASK);
        String executingPath = task.genExecutingPath(LoScheduleManagerFactory.EXECUTING_TASK);
        ZKInterProcessLock exelock = zkManager.createZkRWLock(executingLockPath).writeLock();
        exelock.acquire();
        try {
            if (zkManager.exists(executingPath)) {
                TaskExecutions2ServerInfo taskObj = JSON.parseObject(
                        zkManager.get(executingPath).get(), TaskExecutions2ServerInfo.class);
                if (TaskExecutionsStatus.DOING.equals(taskObj.getStatus())) {
                    logger.info("delete-ExecutingTask " + executingPath + ",已经执行完成，此处删除执行中的状态记录");
                    zkManager.delete(executingPath);
                }

            } else {
                logger.error(executingPath + "不存在，此种情况应该不存在!");
            }

        } finally {
            exelock.release();
        }
    }

    /**
     * 当Schedule模块读取到ERROR标记的节点后，对任务进行的统一处理，包括<br/>
     * 1、更新上层divideTask状态为ERROR<br/>
     * 2、更新上层Task状态为ERROR<br/>
     * 3、更新ExcutingTasks对应的状态<br/>
     * 4、删除JobStep的Watcher注册信息
     * 
     * @param stepPath ERROR节点路径
     * @throws LOResourceException
     */
    public void registExecutionError(String stepPath) throws LOResourceException {
        // Takes the divided-task lock first and the task lock second, matching finalStepFinished.
        // Only the caller that first moves the divided task to ERROR goes on to the task. Only if
        // the task is not yet ERROR does it remove the executing record and call the finished bean
        // with failure, so a task fails once even when several steps report ERROR.
        this.logger.error("task already failed. exit Execution and update DivideTask path: " + stepPath);
        String divPath = ZKManager.getParentPath(stepPath);
        ZKInterProcessReadWriteLock divRW = zkManager.createZkRWLock(divPath);
        ZKInterProcessLock divlock = divRW.writeLock();
        divlock.acquire();
        try {
            // 更新DivideTask的状态，如果之前还不是ERROR则去更新Task的状态为ERROR
            String str = zkManager.get(divPath).get();
            DivideTaskInfo divInfo = JSON.parseObject(str, DivideTaskInfo.class);
            if (DivideTaskInfoStatus.ERROR.equals(divInfo.getStatus()) == false) {
                divInfo.setStatus(DivideTaskInfoStatus.ERROR);
                zkManager.set(divPath, JSON.toJSONString(divInfo, true));

                String taskPath = ZKManager.getParentPath(divPath);
                ZKInterProcessLock taskWL = zkManager.createZkRWLock(taskPath).writeLock();
                taskWL.acquire();
                try {
                    ExecutionTaskInfo taskInfo = JSON.parseObject(zkManager.get(taskPath).get(),
                            ExecutionTaskInfo.class);
                    if (taskInfo != null
                            && ExecutionInfoStatus.ERROR.equals(taskInfo.getStatus()) == false) { // 由当前已经抢占了Task的server将其更改掉
                        taskInfo.setStatus(ExecutionInfoStatus.ERROR);
                        zkManager.set(taskPath, JSON.toJSONString(taskInfo, true));
                        TaskExecutions2ServerInfo tasktemp = new TaskExecutions2ServerInfo();
                        tasktemp.setSubPath(stepPath);
                        updateExecutingStatus2DoingOrErrDel(tasktemp, TaskExecutionsStatus.ERROR);
                        // Called while both write locks are held. An exception from the finished
                        // bean leaves through both finally blocks and skips the watcher removal
                        // below.
                        this.taskFinishInvoker(taskPath, false);
                    }
                    logger.info(taskPath + ",已经标记为失败!");
                } finally {
                    taskWL.release();
                }

            } else {
                logger.info(divPath + "已经标记为失败!");
            }
        } finally {
            divlock.release();
        }

        // Runs after the locks are released, on every path that did not throw, even when the
        // divided task was already ERROR. A failure here is only logged.
        try {
            unRegistJobStepWatcher(stepPath);
        } catch (LOResourceException e) {
            logger.error("删除JobStepNodeWatcher失败!", e);
        }

    }

    /**
     * Reads the executorService field of the concrete BoxExecutorService class by reflection.
     * getDeclaredField does not search superclasses, so a field declared higher up, or a pool that
     * is not a ThreadPoolExecutor, yields -1. The value only appears in log lines.
     */
    private int getExecutorServiceActiveCount(BoxExecutorService batchExecutor) {
        int cnt = -1;
        try {
            Field f = batchExecutor.getClass().getDeclaredField("executorService");
            f.setAccessible(true);
            ExecutorService es = (ExecutorService) f.get(batchExecutor);
            if (es instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tp = (ThreadPoolExecutor) es;
                cnt = tp.getActiveCount();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.warn("getExecutorServiceActiveCount fail,不影响流程", e.getCause());
        }
        return cnt;
    }

    /**
     * Both polling loops stop after their current iteration, and the two local pools finish work
     * already handed to them. Items still in either queue are not processed.
     */
    public void shutdown() {
        this.status = false;
        taskPollExecutor.shutdown();
        commonFixedExecutor.shutdown();
    }

    /**
     * Changes the executing record under its own lock. DOING is applied only to a READY record, so
     * just the first caller moves it. ERROR deletes the record and only logs a delete failure, and
     * any other status does nothing. A missing record returns early, and the finally still
     * releases the lock.
     */
    private void updateExecutingStatus2DoingOrErrDel(TaskExecutions2ServerInfo task, TaskExecutionsStatus status) throws LOResourceException {
        String executingLockTaskPath = task.genExecutingLockPath(LoScheduleManagerFactory.EXECUTING_TASK);
        String executingPath = task.genExecutingPath(LoScheduleManagerFactory.EXECUTING_TASK);
        ZKInterProcessReadWriteLock lock = zkManager.createZkRWLock(executingLockTaskPath);
        lock.writeLock().acquire();
        try {
            if (!zkManager.exists(executingPath)) {
                logger.info(executingPath + " 在本机不存在，任务已经执行终结（DONE/ERROR）");
                return;
            }
            TaskExecutions2ServerInfo executingTask = JSON.parseObject(
                    zkManager.get(executingPath).get(), TaskExecutions2ServerInfo.class);
            if (TaskExecutionsStatus.DOING.equals(status)) {
                if (TaskExecutionsStatus.READY.equals(executingTask.getStatus())) {
                    executingTask.setStatus(status);
                    zkManager.set(executingPath, JSON.toJSONString(executingTask, true));
                    logger.info("update-ExecutingTask to DOING  首先被调度执行");
                } else {
                    logger.info("update-ExecutingTask to DOING skipped..本任务已经开始被其他服务器调度...");
                }

            } else if (TaskExecutionsStatus.ERROR.equals(status)) {
                logger.error("ExecutingTask_ERROR_TO_DEL:" + executingPath);
                try {
                    zkManager.delete(executingPath);
                } catch (Exception e) {
                    logger.error("ExecutingTask DEL Exception", e);
                }
            } else {
                logger.info("update-ExecutingTask to [" + status + "] skippe");
            }

        } finally {
            lock.writeLock().release();

        }
    }

    /**
     * 把系统标记为关闭中，队列中属于该系统的任务将不再被调度执行
     * 
     * @param systemKey zk中的系统key
     */
    public void unregistSystem(String systemKey) {
        // Vector allows duplicates. Marking the same system twice takes two successful
        // unregistSystemSuccessed calls to clear it, since each remove drops one occurrence.
        this.closingSystems.add(systemKey);


    }

    /**
     * Returns false while the system's running count is above zero. With no counter or a zero
     * count, it clears the closing mark and returns true, after which the loops schedule that
     * system's work again.
     */
    public boolean unregistSystemSuccessed(String systemKey) {
        AtomicInteger cnt = this.systemRunningThreadsMap.get(systemKey);
        if (cnt != null && cnt.get() > 0) {
            return false;
        } else {
            this.closingSystems.remove(systemKey);
            return true;
        }
    }

}
