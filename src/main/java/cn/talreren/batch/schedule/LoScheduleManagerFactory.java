/*
 * Runs one batch server node. It keeps task definitions for each registered system and mirrors
 * them to ZooKeeper under /Systems. It turns enabled cron definitions into local Quartz jobs. It
 * builds execution trees under /TaskExecutions and hands them to servers through nodes under
 * /Servers and /ExecutingTasks. Startup goes in order: setInitConfig, then init() to build the
 * ZooKeeper manager, Quartz scheduler and run-key sequence, then initialData() to register this
 * server, wait for gears, load definitions and start Quartz. Definitions from gears and from
 * ZooKeeper are merged by version, and quartzLock and batchCurDate are the shared monitors.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.exceptions.LoBatchRunkeyNotExistException;
import cn.talreren.batch.schedule.info.DivideTaskInfo;
import cn.talreren.batch.schedule.info.ExecutionTaskInfo;
import cn.talreren.batch.schedule.info.JobTaskRunInfo;
import cn.talreren.batch.schedule.info.StepTaskInfo;
import cn.talreren.batch.schedule.info.TaskExecutions2ServerInfo;
import cn.talreren.batch.schedule.module.BatchModuleManager;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.IDivideTaskFunc;
import cn.talreren.batch.schedule.module.IGenNDCStr;
import cn.talreren.batch.schedule.module.ISchedule;
import cn.talreren.batch.schedule.module.IScheduleGenParam;
import cn.talreren.batch.schedule.module.ScheduleDynamicTaskItem;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.schedule.module.SubScheduleTaskItem;
import cn.talreren.batch.schedule.service.GearRegistryExt;
import cn.talreren.batch.schedule.service.SystemDealBeanInvoker;
import cn.talreren.batch.schedule.watcher.MasterServerWatcher;
import cn.talreren.batch.schedule.watcher.ProductsWatcher;
import cn.talreren.batch.schedule.watcher.ServerExeInfoWatcher;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.batch.zk.ZkSequence;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.LifecycleState;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.DateUtil;
import cn.talreren.gear.Gear;
import cn.talreren.resource.ResourceManager;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.zookeeper.ZKConnectionStateListener;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessLock;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.logging.log4j.util.Strings;
import org.apache.zookeeper.data.Stat;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Implements Spring's DisposableBean, so the container calls destroy() at shutdown to stop the
 * task manager, the initial thread and Quartz.
 */
public class LoScheduleManagerFactory implements DisposableBean {

	/**
	 * Prepended to the configured serverId to form fullServerId, the node name under /Servers. The
	 * push logic adds it to the bare ids of an inst list, and the re-invoke path strips it from
	 * stored server lists.
	 */
	private static final String SERVER_PREFIX = "Server.";

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
    // 所有的Server存储的位置
	public static final String SERVER_PATH = "/Servers";
	//在Server节点下创建tmp节点，以表明server在线，下线的时候节点删除
	public static final String TMP_SERVER_PATH = "/SERVER_STATUS";
	//在系统节点下创建任务定义节点
	public static final String TASKDEF = "/TaskDefs";
	//系统节点
    public static final String PRODUCTS_ROOT = "/Systems";
    //任务执行根节点
    public static final String PRODUCTS_EXECUTIONS_ROOT = "/TaskExecutions";
    //runKey自增序列起始节点
    public static final String RUNKEY_ZKSEQPATH = "/runKeySeq";
    //server任务派发根节点
    public static final String SERVER_EXECUTIONS_ROOT = "/ServerExecutions";
    //同一个runKey+seq的任务执行stepSeq的前缀
    public static final String TASK_SUB_STEPSEQ = "/STEPSEQ";
    //master选举节点
    public static final String SERVER_MASTER = "/MASTER";
    //运行中的任务记载位置
	public static final String EXECUTING_TASK = "/ExecutingTasks";

    //job节点名前缀
    public static final String RunItemPrefix = "Job.";

    //divide节点名前缀
    public static final String DivPrefix= "div_";


    //系统名称
    private String batchGroupName = "";
    //ServerId，需全网唯一
    private String serverId = "";
    //SERVERID的全称
    private String fullServerId="";
    //初始化是否完成标志
    private boolean started = false;
    //batch当前日期
    private MutableObject batchCurDate = new MutableObject(ScheduleUtil.getDateString(new Date()));

    /**
     * Raw startup settings given through setInitConfig. init() reads batchGroupName from it and
     * copies every entry into Properties, where serverId is required, so this map must be set
     * before init() runs.
     */
    private Map<String,String> initConfig;

    //本地的调度器
    private Scheduler quartzScheduler;
    /**
     * Monitor held around every scheduleJob and deleteJob call in this class, so startup
     * scheduling, ZooKeeper-driven updates and unregistration do not interleave their job changes.
     */
    private final Object quartzLock = new Object();

    /**
     * Built in init() from the "zk" resource manager and the batchGroupName setting, unless
     * setZkManager supplied one first.
     */
    private ZKManager zkManager;

    //RunKey自增序列服务
    private ZkSequence runKeyZkSeq;

    //batch server机器处理Task的管理器
    private ServerTaskManager serverTaskManager =new ServerTaskManager();

    //batch server系统master的选举和管理
    private SystemMasterManager systemMasterManager;

    //服务的状态
    boolean start = true;

    /**
     * Maps a system name to its task definitions and is filled by registManagerTasksMap when a
     * gear registers. ZooKeeper updates only refresh systems already in this map, so a system
     * present in ZooKeeper but not registered locally is ignored.
     */
    private ConcurrentHashMap<String,ProdTaskScheduleInfo> managerSystemTaskMap= new
    		ConcurrentHashMap<String,ProdTaskScheduleInfo>();

    //系统名称,执行的任务bean
    private ConcurrentHashMap<String,Map<String,ISchedule>> systemDealBeanMap = new
    		ConcurrentHashMap<String,Map<String,ISchedule>>();


    //zk监听线程服务
    private List<ServerExeInfoWatcher> serverWatchers = Collections.synchronizedList
    		(new ArrayList<ServerExeInfoWatcher>());

	/**
	 * Local address, captured once in the constructor.
	 */
	private String ip;

	private String hostName;
    
    public String getHostName() {
		return hostName;
	}

	public Map<String, String> getInitConfig() {
		return initConfig;
	}

	public String getIp() {
		return ip;
	}

	public ZKManager getZkManager() {
		return zkManager;
	}

	
	//batch进行初始化的分隔锁
    protected Lock innerStartlock = new ReentrantLock();
    /**
     * Background thread started by init(Properties). A repeated init stops the previous one before
     * starting a new one, and destroy() stops it too.
     */
    private InitialThread initialThread;

    /**
     * Reacts to ZooKeeper connection changes. LOST and SUSPENDED are only logged. RECONNECTED
     * re-registers this server's ephemeral status node and re-checks master ownership, because an
     * ephemeral node can disappear with the old session.
     */
    ZKConnectionStateListener listener  = new ZKConnectionStateListener() {
		public void stateChanged(ConnectionState newState) {
			logger.info("Connection stateChanged " + newState.toString());
			switch (newState) {
			case LOST:
			case SUSPENDED:
				logger.error("Connection Fatal ERROR.. " + newState.toString());
				break;
			case RECONNECTED:
				doReconnectWorks();
				break;
			default://other states ignore
			}
		}

		// Passes first=false, so registServerStatus2Zk first looks for a leftover status node and
		// waits briefly instead of creating one at once.
		private void doReconnectWorks() {
			// /Servers/实际的Server配置的路径
			String fullServerPath = SERVER_PATH + "/" + fullServerId;
			registServerStatus2Zk(fullServerPath, false);
			systemMasterManager.reCheckAndTrySetSystemMaster();
		}
	};
    /**
     * Captures the local IP and host name once; everything else waits for setInitConfig and
     * init().
     */
    public LoScheduleManagerFactory(){
		ip = ScheduleUtil.getLocalIP();
		hostName = ScheduleUtil.getLocalHostName();
    }


    /**
     * 初始化
     * @throws Exception
     */
    public void init() throws Exception{
        logger.info("BatchStarting...");
        // When no ZKManager was injected, one is built from the registered "zk" resource, scoped
        // by batchGroupName. That resource must be a ZookeeperResourceManager, or the cast fails.
        if(zkManager == null) {
        	ResourceManager<?> resourceManager = StaticResourceManagerUtil.getResourceManager("zk");
        	ZookeeperResourceManager zookeeperResourceManager=(ZookeeperResourceManager)resourceManager;
        	this.batchGroupName= initConfig.get("batchGroupName");
        	logger.info("batchGroupName:" + batchGroupName);
            setZkManager(new ZKManager(zookeeperResourceManager,this.batchGroupName));
            logger.info("zkManager is null,init zkManager");
        }else {
        	logger.info("init LoScheduleManagerFactory start.....");
        }
        // The listener is registered before init(Properties), so reconnect handling is in place
        // while the initial thread starts its work.
        zkManager.addConnectionStateListener(listener);
        // Properties is a Hashtable, so a null key or value in initConfig makes put throw
        // NullPointerException.
        Properties properties = new Properties();
        for (Map.Entry<String, String> e : initConfig.entrySet()) {
            properties.put(e.getKey(),e.getValue());
        }
        this.init(properties);
        // Set only after init(Properties) returns. registProdAndDealBeansForServer logs
        // registrations that arrive before this, but does not refuse them.
        this.started = true;
    }

    public void init(Properties p) throws Exception{
        // Blank ids and ids containing a dot are rejected with LoBatchException. A valid id such
        // as node1 gives the full id Server.node1.
        serverId = p.getProperty("serverId");
        if (StringUtils.isBlank(serverId)||serverId.contains(".")){
            throw new LoBatchException("serverId=["+serverId+"]," +
                    "serverId中不能含义'.'!");
        }
        if (StringUtils.isNotBlank(serverId)) {
           fullServerId = SERVER_PREFIX + serverId;
        }else {
        	String ip=getIp();
        	fullServerId = ip + "." + UUID.randomUUID();
        }

        // The task manager receives this factory and the ZooKeeper manager before the master
        // manager is created on /Servers/MASTER with this server's full id.
        serverTaskManager.init(this);
        serverTaskManager.setZkManager(zkManager);
        systemMasterManager = new SystemMasterManager(zkManager,SERVER_PATH+SERVER_MASTER,fullServerId);
        
        // Stopping an earlier initial thread lets init run again, as reInit does, without leaving
        // two initial threads alive.
        if (initialThread != null){
        	initialThread.stopThread();
        }
        
        // Scheduler, sequence and thread creation happen under the lock as one step. The Quartz
        // scheduler is only created here; initQuartzScheduler starts it once definitions are
        // loaded.
        innerStartlock.lock();
        try {
	        // StdSchedulerFactory overlays system properties on its settings, so these fix the
	        // scheduler instance name and turn off its update check.
	        System.setProperty("org.quartz.scheduler.instanceName","Batch_QuartzScheduler");
	        System.setProperty("org.quartz.scheduler.skipUpdateCheck","true");
	        StdSchedulerFactory f = new StdSchedulerFactory();
	        quartzScheduler = f.getScheduler();
	
	        // Run-key sequence stored at /runKeySeq; each generateTaskExecution call takes one
	        // value from it.
	        runKeyZkSeq = new ZkSequence(RUNKEY_ZKSEQPATH,zkManager);
	        initialThread = new InitialThread(this);
	        initialThread.start();
	        
        }finally{
        	innerStartlock.unlock();
        }
    }


	/**
	 * Second stage of startup. It prepares the ZooKeeper manager and registers this server. When
	 * start is true, it also waits for gears, loads definitions and starts Quartz.
	 */
	public void initialData() throws Exception {
		zkManager.initial();

		// 注册自己到server上去访问
		try {
			// A failure while registering this server is only logged, so startup continues without
			// the status node and the date watcher.
			this.initServerNode();
		} catch (Exception e) {
			logger.error("服务器初始化出错", e);
		}

		if (this.start) {
			
			// i scales the pause between gear checks and cycles through 1 to 14.
			int i = 1;

			List<String> defGears = null;
			boolean skip = false;
			try {
				defGears = GearRegistryExt.getDefGears();
				// Gears are waited for only when the definition lists some. If reading the list
				// throws, skip stays false and the wait still happens.
				skip = (defGears == null || defGears.size() == 0);
			} catch (Exception e) {
				logger.warn("获取gearlist失败", e);
			}
			

			if (!skip) {
				while (!GearRegistry.isAllStarted()) {
					logger.debug("waiting for all gears to be started....");
					try {
						List<Gear> gears = GearRegistryExt.getAllGear();
						StringBuilder notStarted = new StringBuilder();
						for (Gear gear : gears) {
							if (gear.getState().compareTo(LifecycleState.STARTED) != 0) {
								notStarted.append(gear.getName() + " , ");
							}
						}
						logger.debug("waiting gears [ " + notStarted.toString() + " ]");
					} catch (Exception e) {
						logger.error("取未启动gears失败，对流程无影响", e);
					}

					// Sleeps RandomUtils.nextInt(20) × i × 100 ms, e.g. 7 × 3 × 100 = 2100 ms on
					// the third pass. The random factor can be 0, giving no pause, and the longest
					// pause is 19 × 14 × 100 = 26600 ms.
					Thread.sleep(RandomUtils.nextInt(20) * (i++) * 100);
					if (i >= 15) {
						i = 1;
					}
				}
			} else {
				logger.warn("Box定义中的gearlist为空，不需要启动gear，batch完成空启动...");
			}
			
			// Definitions are loaded before Quartz starts, so their jobs are already scheduled
			// when the scheduler begins firing.
			this.loadProductsFromZk();
            initQuartzScheduler();
		}

		logger.debug("Batch 启动成功!");
	}

    /**
     * Schedules the definitions of every registered system, then starts Quartz.
     * updateQuartzScheduler takes the same monitor again, which Java allows because monitors are
     * reentrant.
     */
    private void initQuartzScheduler() throws SchedulerException, LoBatchException {
        synchronized (quartzLock) {
            for (Map.Entry<String,ProdTaskScheduleInfo> p : managerSystemTaskMap.entrySet()) {
                ProdTaskScheduleInfo prod = p.getValue();
                this.updateQuartzScheduler(prod);
            }
            this.quartzScheduler.start();
            logger.debug("quartzScheduler started!");
        }
    }

    /**
     * Brings Quartz in line with an incoming set of definitions by comparing each task against the
     * stored copy of the same system in managerSystemTaskMap.
     */
    private void updateQuartzScheduler(ProdTaskScheduleInfo prod) throws LoBatchException {
        if (prod== null){
            return ;
        }
        Map<String,ScheduleTaskItem> tasks = prod.getTaskDefs();
        ProdTaskScheduleInfo storedProd = this.managerSystemTaskMap.get(prod.getSystemName());
        if (tasks == null) return ;
        // 可能会出现这样日志。初始化之前，zk又进行了刷新。gear启动时checkInitComplete慢导致。影响不大
        if (storedProd == null){
            // A system missing from managerSystemTaskMap gets no jobs, even if prod itself carries
            // tasks.
            logger.debug("updateQuartzScheduler时，managerSystemTaskMap不存在对应 "+prod
                    .getSystemName()+" 的数据，可能gear被卸载");
            return;
        }
        // 遍历预更改定义，如果本地的存储和mergePosProd的同名，并且version小
        synchronized (this.quartzLock) {
            // Iterates the incoming tasks, not the stored ones, so stored tasks absent from prod
            // keep whatever job they already have.
            for (ScheduleTaskItem task : tasks.values()) {
                ScheduleTaskItem storedTask = storedProd.getTaskDefs().get(task.getTaskName());

                //这样出现情况是batch由于是动态加载，通过bean的形式启动，可能存在没有正确加载某个task的情况（ 如未 配置在BatchModuleForBox中）
                if (storedTask == null){
                    // A task that is in the incoming set but unknown locally is skipped with a
                    // warning, so a definition that exists only in ZooKeeper is never scheduled
                    // here.
                    logger.warn("zk中的任务定义["+task.getTaskName()+"]在Gear运行时未加载。请务必保持一致，否则该任务无法被调度！！");
                    continue;
                }

                // cmpRet is negative when the incoming version is higher and 0 when equal. Stored
                // 3 against incoming 4 rebuilds the job; stored 4 against incoming 3 gives a
                // positive value and leaves the task alone.
                int cmpRet = ObjectUtils.compare(storedTask.getVersion(), task.getVersion());

                // Only CRON tasks whose incoming version is at least the stored one go further.
                // Other task types never get Quartz jobs.
                if (ScheduleTaskItem.taskTypes.CRON.equals(task.getTaskType()) && cmpRet <= 0) {

                    try {
                        JobKey jobKey = new JobKey(ProdTaskScheduleInfo.generateQuartzJobName(task), ProdTaskScheduleInfo.generateQuartzGroup
                                (prod));

                        // An existing job with an equal version is kept as it is. A newer version
                        // deletes the old job first, because Quartz rejects scheduleJob for a job
                        // key that already exists.
                        if (this.quartzScheduler.checkExists(jobKey)) {
                            //if( < 0)说明以前存储的taskitem已经更换
                            //version== 0 说明是一般重新启动，直接覆盖即可。否则需要先删除旧的
                            if (cmpRet == 0)
                                continue;
                            // The stored job is removed even when the new version is disabled, and
                            // nothing replaces it in that case; this is how disabling a task takes
                            // effect.
                            this.quartzScheduler.deleteJob(jobKey);
                            // Only an ENABLE status rebuilds the job, with the new definition and
                            // a fresh trigger.
                            if (ScheduleTaskItem.taskStatus.ENABLE.equals(task.getStatus())) {
                                JobDetail job = JobBuilder.newJob(CommonCronJob.class).withIdentity(ProdTaskScheduleInfo.generateQuartzJobName(task),
                                        ProdTaskScheduleInfo.generateQuartzGroup(prod)).build();
                                // Puts the definition, the system name and this factory in the
                                // job's data map under the keys taskItem, productName and factory.
                                job.getJobDataMap().put("taskItem", task);
                                job.getJobDataMap().put("productName", prod.getSystemName());
                                job.getJobDataMap().put("factory", this);
                                Trigger trigger = generateTrigger(prod, task);
                                this.quartzScheduler.scheduleJob(job, trigger);
                                logger.debug("quartzScheduler update quartz task! " + task.toString());
                            }
                        } else {
                            //说明是新增加的，如果禁用，则无需设置Trigger
                            if (!ScheduleTaskItem.taskStatus.ENABLE.equals(task.getStatus()))
                                continue;
                            // A job not yet in Quartz is new and is created only when its task is
                            // enabled.
                            JobDetail job = JobBuilder.newJob(CommonCronJob.class).withIdentity(ProdTaskScheduleInfo.generateQuartzJobName(task),
                                    ProdTaskScheduleInfo.generateQuartzGroup(prod)).build();

                            job.getJobDataMap().put("taskItem", task);
                            job.getJobDataMap().put("productName", prod.getSystemName());
                            job.getJobDataMap().put("factory", this);


                            Trigger trigger = generateTrigger(prod, task);

                            this.quartzScheduler.scheduleJob(job, trigger);
                            logger.debug("quartzScheduler add quartz task! " + task.toString());
                        }
                    } catch (SchedulerException e) {
                        // A scheduler error stops the loop and surfaces as LoBatchException. Tasks
                        // handled earlier in this call stay applied.
                        logger.error("quartz出错", e);
                        throw new LoBatchException(e);
                    }
                }
            }
        }
    }

    /**
     * Copies into the stored definitions each incoming task that already exists there with a lower
     * version, and reports whether any copy happened.
     */
    private boolean updateManagerSystemTaskMapFromZk(ProdTaskScheduleInfo prod) {
        //说明是注册来的，不需要更新，直接用新的新的。
        if (prod.isNewRegist()) {
            // Sets built from a gear registration are handled by registManagerTasksMap, so nothing
            // is merged for them here.
            return false;
        }
        ProdTaskScheduleInfo storedProd = this.managerSystemTaskMap.get(prod.getSystemName());
        if (storedProd == null){
            logger.info(prod.getSystemName()+"在系统中已经不存在，zk更新无法生效!");
            return false;
        }
        boolean succ = false;
        for (Map.Entry<String, ScheduleTaskItem> newEntry : prod.getTaskDefs().entrySet()) {
            // Task names not already stored are not added, so a task created only in ZooKeeper
            // stays out of the map.
            if (storedProd.getTaskDefs().containsKey(newEntry.getKey())){
                // Strictly newer only: stored version 2 is replaced by 3 but not by another 2.
                if (storedProd.getTaskDefs().get(newEntry.getKey()).getVersion() < newEntry.getValue().getVersion()) {
                    storedProd.getTaskDefs().put(newEntry.getKey(), newEntry.getValue());
                    succ = true;
                }
            }
        }
        return succ;
    }

    /**
     * Removes the Quartz job of each CRON task in prod, and drops every listed task, of any type,
     * from the stored definitions.
     */
    public void deleteProdFromZk(ProdTaskScheduleInfo prod) throws LoBatchException {
        if (prod== null){
            return ;
        }
        Map<String,ScheduleTaskItem> tasks = prod.getTaskDefs();
        ProdTaskScheduleInfo storedProd = this.managerSystemTaskMap.get(prod.getSystemName());

        if (tasks == null) return ;
        for (ScheduleTaskItem task : tasks.values()) {
            if (!ScheduleTaskItem.taskTypes.CRON.equals(task.getTaskType())) {
                continue;
            }

            // The monitor is taken once per task, so other Quartz updates may run between two
            // deletions.
            synchronized (this.quartzLock) {
                try {
                    JobKey jobKey = new JobKey(ProdTaskScheduleInfo.generateQuartzJobName(task), ProdTaskScheduleInfo.generateQuartzGroup
                            (prod));

                    if (this.quartzScheduler.checkExists(jobKey)) {
                        this.quartzScheduler.deleteJob(jobKey);
                    }
                } catch (SchedulerException e) {
                    logger.error("quartz出错", e);
                    throw new LoBatchException(e);
                }
            }
            // Definitions are removed from the stored set even when the system has no Quartz job
            // for them.
            if (storedProd != null) {
                storedProd.getTaskDefs().remove(task.getTaskName());
            }
        }

    }

    /**
     * 由定时计划线程来调用。用以修改系统内的任务配置，注意，不会配置修改即生效，而是通过version的升级来。
     * @param prod
     */
    public void updateProductFromZk(ProdTaskScheduleInfo prod) throws LoBatchException {
        // Quartz is updated before the stored map. updateQuartzScheduler compares against the
        // stored versions, and merging first would make them equal, so an existing job would be
        // kept unchanged.
        this.updateQuartzScheduler(prod);
        // The merge result is only logged; the method has nothing further to do either way.
        boolean updated = updateManagerSystemTaskMapFromZk(prod);
        if (!updated){
            logger.info("未更新系统内的产品信息。");
            return;
        }

    }

    /**
     * 生成TriggerBuilder
     * ，如果是windows系统并且为TestMode，则只在10秒后触发一次。这个逻辑主要是便于测试
     * @param prod 系统
     * @param task 任务
     * @return
     * @throws LoBatchException
     */
    private Trigger generateTrigger(ProdTaskScheduleInfo prod,ScheduleTaskItem task) throws LoBatchException {
        // Boolean.getBoolean is true only when the system property TestMode is set to "true".
        // Together with an os.name containing Windows, the trigger fires once, 10 seconds from
        // now, instead of following the cron expression.
        if (Boolean.getBoolean("TestMode") &&
                StringUtils.containsIgnoreCase(System.getProperty("os.name"),"Windows")){
            //在windows环境下
            logger.debug("generateTrigger in Windows and TestMode  trigger only once");
            Date triggerStartTime = DateUtil.afterSeconds(new Date(),10);
            return TriggerBuilder.newTrigger().withIdentity(ProdTaskScheduleInfo.generateQuartzTriggerName(task),
                    ProdTaskScheduleInfo.generateQuartzGroup(prod))
                    .startAt(triggerStartTime).build();

        }else{
            // The cron expression comes from getPermitRunTime; an expression Quartz cannot parse
            // makes cronSchedule throw.
            return TriggerBuilder.newTrigger().withIdentity(ProdTaskScheduleInfo.generateQuartzTriggerName(task),
                    ProdTaskScheduleInfo.generateQuartzGroup(prod))
                    .withSchedule(CronScheduleBuilder.cronSchedule(task.getPermitRunTime()))
                    .build();
        }
    }


    /**
     * Registers this server in ZooKeeper. It makes sure /Servers and /Servers/MASTER exist,
     * watches the master node, creates the ephemeral status node and starts the watcher for
     * today's date.
     */
    private void initServerNode() throws UnsupportedEncodingException,
			LOResourceException, InterruptedException {
		if (!zkManager.exists(SERVER_PATH)) {
			zkManager.add(SERVER_PATH, "");
		}

		String date = ScheduleUtil.getDateString(new Date());

		// /Servers/实际的Server配置的路径
		String fullServerPath = SERVER_PATH + "/" + fullServerId;


		//监听Master的修改，并抢占
		String watchMasterServerPath = SERVER_PATH+SERVER_MASTER;
		// The lock is created on the master path before that node is ensured to exist; the write
		// lock is taken only after the node exists.
		ZKInterProcessReadWriteLock masterRwLock = zkManager.createZkRWLock(watchMasterServerPath);

		if (!zkManager.exists(watchMasterServerPath)) {
			zkManager.add(watchMasterServerPath, "");
		}

		// The master watcher is attached while the write lock on /Servers/MASTER is held, and the
		// finally releases the lock even when attaching fails.
		masterRwLock.writeLock().acquire();

		try {

			MasterServerWatcher watcher = new MasterServerWatcher(watchMasterServerPath,this.systemMasterManager);
			zkManager.addTreeListener(watcher.getWatchPath(),watcher);

		} catch (LOResourceException e) {
			logger.error("监听主节点失败!");
			// LoBatchException is unchecked, which is why it can be thrown here although the
			// method does not declare it.
			throw new LoBatchException(e);
		}finally {
			masterRwLock.writeLock().release();
		}

		//注册Server的临时状态节点
		this.registServerStatus2Zk(fullServerPath, true);
		// The task manager learns this server's id only after the status node exists, and the date
		// watcher starts after that.
		serverTaskManager.setServerId(fullServerId);

		//注册ServerTaskManager对/SERVERS/serverName/date节点的监听线程
		this.registNewDateServerExeInfoWatcher(date);
	}

	/**
	 * 尝试在zk上考虑Server的临时状态节点。
	 * @param fullServerPath
	 * @param first 是否是第一次。如果是第一次，不检查直接添加
	 */
	private void registServerStatus2Zk(String fullServerPath,boolean first){
		// Loops until the status node is created or, on reconnect, until an existing node has been
		// seen four times. ZooKeeper errors are retried forever with growing pauses.
		int times = 1;
		int delayTimes = 1;
		while(true ) {
			try {
				// The persistent server node is created with the current time as data when
				// missing; it outlives the session, unlike the status node below it.
				if (!zkManager.exists(fullServerPath)) {
					zkManager.add(fullServerPath, new Date().toString());
				}

				String serverStatusPath = fullServerPath + TMP_SERVER_PATH;
				logger.debug("registServerStatus2Zk: "+fullServerPath);
				// On reconnect, an existing status node may still belong to the old session, and
				// its ephemeral owner is logged. The code waits 100 ms and looks again, giving up
				// after the fourth sighting without creating a node.
				if(!first && zkManager.exists(serverStatusPath)){
					Stat stat= new Stat();
					zkManager.get(serverStatusPath,stat);
					
					logger.info("registServerStatus2Zk: exists   " + serverStatusPath + " times:" + times
							+ "EphemOwnerId:" + stat.getEphemeralOwner());
					if(times++ > 3) {
						break;
					}
					//如果存在的话，等待100ms后重试
					Thread.sleep(100);
				}else {
					// With first=true the node is created without the existence check. It is
					// ephemeral, so it vanishes when this server's session ends.
					zkManager.createEphemeralPath(serverStatusPath, fullServerId);
					//注册成功
					break;
				}
			}catch(Exception e){
				//注册失败，警告过程中继续注册
				try {
					// The pause is 1000 + 500 × delayTimes ms: 1.5 s on the first failure and 16 s
					// when delayTimes is 30, after which the counter wraps to 1.
					Thread.sleep(1000 + 500 * delayTimes++);
					if(delayTimes > 30) {
						delayTimes = 1;
					}
				}catch(InterruptedException e1) {
					// An interrupt only cuts the current pause short; the loop keeps retrying.
					logger.error("registServerStatus2Zk Sleep Interrupted!",e1);
				}
				logger.error("zk添加 "+fullServerId+" SERVER_STATUS临时节点失败，Batch启动未成功，重试",e);
			}
		}
	}

	/**
	 * 注册Zk上针对某一日期的监听线程
	 * @param date
	 * @throws LOResourceException
	 */
    public void registNewDateServerExeInfoWatcher(String date) throws LOResourceException {

		// Starts watching /Servers/<fullServerId>/<date> for this server, with at most one watcher
		// per date. It also drops watchers more than a day older than date and makes date the
		// current batch date.
		String svrPath = LoScheduleManagerFactory.SERVER_PATH+ "/"+
                fullServerId;

       // The duplicate check, the add and the pruning run under the list's own monitor as one
       // step; iterating a synchronizedList requires holding that monitor anyway.
       synchronized (this.serverWatchers) {

           for (ServerExeInfoWatcher item : this.serverWatchers) {
               // A date that is already watched returns early, before batchCurDate is touched.
               if (item.getDate().equals(date)) {
                   logger.info("试图新增的ServerExeInfoWatcher已经存在，date:"+ date);
                   return;
               }
           }

           String currServerDate = svrPath +"/"+ date;

           ServerExeInfoWatcher svrWatcher = new ServerExeInfoWatcher(currServerDate,
                   date, serverTaskManager,this);
           //启动监听
           zkManager.addTreeListener(svrWatcher.getWatchPath(), svrWatcher);

           this.serverWatchers.add(svrWatcher);

           // 把日期之前的两天前的日志去掉监听
           LocalDate dt = LocalDate.parse(date, DateTimeFormat.forPattern(
                   "yyyyMMdd"));

           // date must be in yyyyMMdd form, or LocalDate.parse throws after the watcher has
           // already been added.
           Iterator<ServerExeInfoWatcher> iter = this.serverWatchers.iterator();
           while (iter.hasNext()) {
               ServerExeInfoWatcher item = iter.next();
               // A watcher is removed when its date is before date minus one day. For a new date
               // D, watchers for D and D-1 stay, while D-2 and older lose their ZooKeeper listener
               // and their list entry.
               LocalDate itemDt = LocalDate.parse(item.getDate(), DateTimeFormat.forPattern("yyyyMMdd"));
               //计算前后的日期，对超过前一天的进行移除
               if (dt.minusDays(1).isAfter(itemDt)) {
                       zkManager.removeTreeListener(item.getWatchPath(),
                               item);
                    iter.remove();
                    logger.info(" 删除ServerExeInfoWatcher 成功 date:" + item.getDate());
               }
           }

       }//synchronized serverWatchers

        logger.info("registNewDateServerExeInfoWatcher 成功date:" +date );
        //如果不存在才需要更新
        synchronized (batchCurDate){
            // batchCurDate is also the monitor that pushChange2NextDay uses, so this write does
            // not interleave with its check-and-set.
            batchCurDate.setValue(date);
        }

	}


	/**
	 * batchServer启动时，加载零时配置
	 */
	private void loadProductsFromZk() throws LOResourceException,
			SchedulerException, LoBatchException {
		// Reads the stored definitions of each locally registered system from
		// /Systems/<name>/TaskDefs, applies them through updateProductFromZk, then watches
		// /Systems for later changes.
		if (!zkManager.exists(PRODUCTS_ROOT)) {
			zkManager.add(PRODUCTS_ROOT, "");
		}
		
		List<String> prods = zkManager
				.getChildrenWithoutLockItem(PRODUCTS_ROOT);
		Set<String> keySet = this.managerSystemTaskMap.keySet();

		for (String prod : prods) {
			// 当前的系统不存在的话，任务对应的Gear当前不存在。无需读取
			if (!keySet.contains(prod)) {
				// Systems whose gear is not registered here are skipped, since
				// updateQuartzScheduler would ignore them anyway.
				logger.debug(prod + " gear在运行时不存在，则不从zk读取配置信息");
				continue;
			}
			ConcurrentHashMap<String, ScheduleTaskItem> taskdefs = new ConcurrentHashMap<String, ScheduleTaskItem>();

			String taskPath = PRODUCTS_ROOT + "/" + prod + TASKDEF;
			// Creates an empty TaskDefs node when missing, so the child listing below has a
			// parent.
			if (!zkManager.exists(taskPath)) {
				zkManager.set(taskPath, "");
			}

			List<String> tasklist = zkManager
					.getChildrenWithoutLockItem(taskPath);
			for (String task : tasklist) {
				String taskString = zkManager.get(taskPath + "/" + task).get();
				// Each child holds one definition as JSON. It is always parsed as
				// ScheduleDynamicTaskItem and keyed by the task name inside the JSON, not by the
				// node name.
				ScheduleTaskItem taskItem = JSON.parseObject(taskString,
						ScheduleDynamicTaskItem.class);

				taskdefs.put(taskItem.getTaskName(), taskItem);
			}
			// false marks the set as coming from ZooKeeper, so the version merge in
			// updateManagerSystemTaskMapFromZk applies to it.
			ProdTaskScheduleInfo prodManager = new ProdTaskScheduleInfo(prod,
					taskdefs, false);

			updateProductFromZk(prodManager);
			logger.debug("读取products下的配置信息：" + prod);

		}

		// The /Systems watcher is added only after the initial load and receives this factory so
		// it can apply later changes.
		zkManager.addTreeListener(PRODUCTS_ROOT, new ProductsWatcher(
				PRODUCTS_ROOT, this));

	}
    
	public void pauseServer(String baseTaskType) throws Exception {
	}

    //上传到zookeeper上
    private void updateProdTaskScheduleToZk(ProdTaskScheduleInfo prod){
        // Publishes a newly registered definition set to ZooKeeper, then schedules it; a set read
        // from ZooKeeper returns at once. Any failure is rethrown as LoBatchException, which must
        // be unchecked since this method declares no exceptions.
        try {
            if(!prod.isNewRegist()){
                return;
            }

            Map<String, ScheduleTaskItem> taskdefs = prod.getTaskDefs();
            String prodName = prod.getSystemName();

            String prodPath = PRODUCTS_ROOT+"/"+prodName;
            String prodTaskPath = prodPath + TASKDEF;

            if(!zkManager.exists(prodTaskPath)){
                zkManager.add(prodTaskPath,"");
            }
            // Children are listed before the write lock is taken; the stored versions are read
            // under the lock.
            List<String> childs = zkManager.getChildrenWithoutLockItem(prodTaskPath);


            ZKInterProcessReadWriteLock rwlock = zkManager.createZkRWLock(prodTaskPath);
            rwlock.writeLock().acquire();

            try {
                logger.debug("refreshProductsToZk lock_acquired: "+prodTaskPath);

                for (ScheduleTaskItem task : taskdefs.values()) {
                    // A task is written only when it is absent from ZooKeeper or newer than the
                    // stored copy. A local version 5 against a stored 5 is skipped; 6 against 5 is
                    // written.
                    if (childs.contains(task.getTaskName())) {
                        String taskJson = zkManager.get(prodTaskPath + "/" + task.getTaskName()).get();
                        ScheduleTaskItem taskInZk = JSON.parseObject(taskJson, ScheduleDynamicTaskItem.class);
                        if (task.getVersion() <= taskInZk.getVersion())
                            continue;
                    }
                    if (task instanceof ScheduleDynamicTaskItem){
                        ScheduleDynamicTaskItem dyntask = (ScheduleDynamicTaskItem)task;
                        zkManager.add(prodTaskPath + "/" + task.getTaskName(), JSON.toJSONString(dyntask, true));
                    }else {
                        zkManager.add(prodTaskPath + "/" + task.getTaskName(), JSON.toJSONString(task, true));
                    }
                }
                // Clearing the flag marks the set as published, so a later call for the same
                // object returns early.
                prod.setNewRegist(false);
                logger.debug("refreshProductsToZk lock_released: "+prodTaskPath);
            }finally{
                rwlock.writeLock().release();
            }

            //zk上修改后，本地也需要更新
            updateQuartzScheduler(prod);
        }catch(Exception e){
            throw new LoBatchException(e);
        }
    }

    /**
     *把某个系统的任务定义分配给他的。
     * @param systemName
     * @param prodTaskSchedule
     */
    private void registManagerTasksMap(String systemName, ProdTaskScheduleInfo prodTaskSchedule) throws LoBatchException {
        // putIfAbsent stores the first registration of a system as it is. A later registration
        // merges into the stored set, taking each task that is new or has a higher version, and
        // flags the stored set as newly registered.
        ProdTaskScheduleInfo preProd = managerSystemTaskMap.putIfAbsent(systemName, prodTaskSchedule);
        if (preProd!= null){
            Map<String, ScheduleTaskItem> storedtasks = preProd.getTaskDefs();
            Map<String, ScheduleTaskItem> registTaskMap = prodTaskSchedule.getTaskDefs();
            for(Map.Entry<String, ScheduleTaskItem> entry : registTaskMap.entrySet()){
                if(storedtasks.get(entry.getKey())==null || storedtasks.get(entry.getKey()).getVersion() < entry
                        .getValue()
                        .getVersion()){
                    storedtasks.put(entry.getKey(),entry.getValue());
                    // The flag goes on the stored set; the caller then uploads its own new set,
                    // not this stored one.
                    managerSystemTaskMap.get(systemName).setNewRegist(true);
                    logger.info("new_taskdef_stored "+ JSON.toJSONString(entry.getValue().getTaskName()));
                }
            }

        }else{
            logger.info("new_product_stored "+ JSON.toJSONString(prodTaskSchedule.getSystemName()));
        }
    }

    /**
     * 注册同步确认过的gearserver
     * @param systemName
     * @param module
     */
    public void registProdAndDealBeansForServer(String systemName,BatchModuleManager module) throws LoBatchException {
        // Registration goes ahead even before init() finishes; only a debug line records the early
        // call.
        if(!started){
            logger.debug("LoScheduleManagerFactory init 还未初始化完成!");
        }

        logger.debug("registerProdAndDealBeansForServer "+ JSON.toJSONString(module));
        //注册Dealbeans
        boolean registed = registDealBeanForSystem(systemName, module.getDealbeans());
        // Deal beans are registered first, so a second registration under the same system name
        // fails here before any definition changes.
        if (!registed){
            throw new LoBatchException(systemName+"已经注册在BOX的Batch内部，systemName不能重复");
        }

        ConcurrentHashMap<String,ScheduleTaskItem> taskDefs= new ConcurrentHashMap<String,ScheduleTaskItem>();
        // Each definition is stored as the result of deepclone(), not as the module's own object.
        for (ScheduleTaskItem entry:module.getTaskDefs()){
            taskDefs.put(entry.getTaskName(),(ScheduleTaskItem)entry.deepclone());
        }

        // true flags the set as a fresh registration, so updateProdTaskScheduleToZk publishes it.
        ProdTaskScheduleInfo productScheduleManager = new ProdTaskScheduleInfo(systemName, taskDefs,true);
        // The set enters the map before the upload, so the updateQuartzScheduler call inside the
        // upload finds a stored entry for this system.
        this.registManagerTasksMap(systemName,productScheduleManager);
        this.updateProdTaskScheduleToZk(productScheduleManager);

        //所有的系统内任务定义注册成功后，gearserver开始零时争取master操作
        systemMasterManager.registerSystemForMaster(systemName);
    }

    //（stop）,并且由初始化线程进行重新启动各个TASK工作线程
    public void reInit(Properties p) throws Exception{
        // Re-initialization is allowed only after start was set false and no system is registered;
        // otherwise it throws.
        if(!this.start && this.managerSystemTaskMap.size() <= 0){
            this.init(p);
        }else{
            throw new Exception("调度器有任务处理，不能重新初始化");
        }
    }

    public void reRunScheduleServer() throws Exception{

    }

    public void resumeServer(String baseTaskType) throws Exception {
    }

	public void setInitConfig(Map<String, String> initConfig) {
		this.initConfig = initConfig;
	}

	/**
	 * start=false before initialData skips the gear wait, definition loading and Quartz start;
	 * destroy() also clears it.
	 */
	public void setStart(boolean isStart) {
        this.start = isStart;
	}

	public void setZkManager(ZKManager zkManager) {
		this.zkManager = zkManager;
	}
    
    public ServerTaskManager getServerTaskManager() {
		return serverTaskManager;
	}

	public void setServerTaskManager(ServerTaskManager serverTaskManager) {
		this.serverTaskManager = serverTaskManager;
	}

	public void stopServer(String taskType) throws Exception {
	}


    /**
     * 生成任务的执行
     * @param productName
     * @param taskItem
     * @param manual 如为null，则是自动发起
     * @throws LOResourceException
     * @throws LoBatchException
     */
	public String generateTaskExecution(String productName,ScheduleTaskItem taskItem,ManualParams manual)
			throws LOResourceException, LoBatchException {
		// 当前系统下定义的任务目录
		String taskDefPath = new StringBuilder().append(PRODUCTS_ROOT)
				.append("/").append(productName).append(TASKDEF).append("/").append(taskItem.getTaskName()).toString();

		// Creates one execution of a task. It takes a run key and a unique sequence, writes the
		// execution record under the definition's write lock, splits the work with the divide
		// bean, builds each divide subtree and pushes the result to servers. The value returned is
		// the unique sequence. The write lock makes the existence checks and the record creation
		// one step for every holder of that lock.
		ZKInterProcessReadWriteLock taskLock = zkManager.createZkRWLock(taskDefPath);
		ZKInterProcessLock taskWriteLock = taskLock.writeLock();
		
		String date = "";
		String runkey = "";
		String context = null;
        // The sequence is taken before any check, so a rejected run still uses up a value.
        String seq = runKeyZkSeq.getSeq();
        String runkeyUniqSeq = ScheduleTaskItem.generateRunKeyUniqSeq(seq);
        // A manual call supplies the run key, date and context. An automatic one uses today's
        // date, the definition's generated run key and no context.
        if (manual != null){
            runkey = manual.getRunkey();
            date = manual.getDate();
            context = manual.getContext();
        }else{
        	date = ScheduleUtil.getDateString(new Date());
            runkey = taskItem.generateRunKey();
            context = null;
        }

		// /TaskExecutions/prodname/yyyyMMdd/taskname/runkey[/runkeyUniqSeq]
		String runkeyPath = PRODUCTS_EXECUTIONS_ROOT+"/"+productName+"/"+date + "/" + taskItem.getTaskName()
				+ "/" + runkey;
		// The record sits one level below the run key, e.g.
		// /TaskExecutions/<prod>/<yyyyMMdd>/<task>/<runkey>/<uniqSeq>.
		String executionsPath = runkeyPath+"/"+runkeyUniqSeq;
		// dealBeanMap is null when the system registered no beans; the divide branch handles that,
		// because null fails the instanceof test.
		Map<String, ISchedule> dealBeanMap = this.getSystemDealBeanMap().get(productName);

        ExecutionTaskInfo executionInfo= new ExecutionTaskInfo();
		taskWriteLock.acquire();
		try {
			//runkey已经存在于zk，则报错
			if(zkManager.exists(runkeyPath)){
                // A run key that already exists for this date is refused. An ERR_GEN record is
                // still written at the new sequence path so the failed attempt is visible, then
                // the call throws.
                String errInfo = "runkey已经生成并存在于zk，不能重复生成执行! info path:"+executionsPath;
                logger.error(errInfo);
                ExecutionTaskInfo executionInfoLocal= new ExecutionTaskInfo();
                executionInfoLocal.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN);
                executionInfoLocal.setMsg(errInfo);
                zkManager.add(executionsPath, JSON.toJSONString(executionInfoLocal, true));
                throw new LoBatchException(errInfo);
			}
            executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.READY);
            // A record already at the exact sequence path is refused without writing anything.
            if(zkManager.exists(executionsPath)){
            	String errInfo = "任务执行记录已经存在，不能重复创建  path:"+executionsPath;
                logger.error(errInfo);
    			throw new LoBatchException(errInfo);
            }
            zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
        } finally {
        	taskWriteLock.release();
        }

        //Divide出多个执行单元
        String divideBeanName = null;
        String[] divideParameters = null;
        // With a divide bean configured, the bean must be found among this system's beans and
        // implement IDivideTaskFunc; a missing bean fails the instanceof test as well.
        if (StringUtils.isNotEmpty(taskItem.getDivideTaskBean())){
            divideBeanName = taskItem.getDivideTaskBean();
            // The divide bean is looked up by the name in the definition, within the beans
            // registered for productName only.
            ISchedule divideBean = dealBeanMap == null ? null : dealBeanMap.get(divideBeanName);
            if (!(divideBean instanceof IDivideTaskFunc)){
                executionInfo.setMsg("任务Divide的实现类没有继承IDivideTaskFunc! divideBeanName: " + divideBeanName);
                executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN);
                zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
                throw new LoBatchException(executionInfo.getMsg());
            }
            ClassLoader oldContextClassLoader = null;
            try {
                // The divide bean runs with its own class loader as the thread context loader and
                // with the run date in IDivideTaskFunc.tdate. The finally restores the loader and
                // clears the thread-local, so neither carries over to later work on this thread.
                oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(divideBean.getClass().getClassLoader());
                IDivideTaskFunc.tdate.set(date);
                // The log context is the execution path with every slash turned into an
                // underscore, e.g. /TaskExecutions/p becomes _TaskExecutions_p.
                final String ndcStr =  StringUtils.replace(executionsPath, "/", "_");
                logger.debug("DIVIDE NDCStr:" + ndcStr);
                divideParameters = SystemDealBeanInvoker.<String[]>invokeActionforLog(SystemDealBeanInvoker.InvokeAction.DIVIDE,divideBean, new IGenNDCStr() {
                    @Override
                    public String genNDCStr() {
                        return ndcStr;
                    }
                });
                // A null or empty split leaves nothing to run, so generation stops before any
                // divide node is written.
                if (divideParameters == null || divideParameters.length == 0){
                    String msg = "divideTask的返回值为空，不能进行后续的流程，退出!divideBean:"+taskItem.getDivideTaskBean();
                    logger.error(msg);
                    executionInfo.setMsg(msg);
                    executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN);
                    zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
                    throw new LoBatchException(msg);
                }
            }catch(Throwable e){
                // Every throwable from the divide step ends here, including the empty-result
                // exception just above. The record is rewritten as ERR_GEN with this message
                // before the call rethrows.
                String msg = "divideTask抛出了异常，不能进行后续的流程，退出!divideBean:"+taskItem.getDivideTaskBean();
                logger.error(msg,e);
                executionInfo.setMsg(msg);
                executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN);
                zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
                throw new LoBatchException(msg,e);
            }finally {
                IDivideTaskFunc.tdate.remove();
                if (oldContextClassLoader!= null){
                    CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
                }
            }
        }else{//为未指定Divide的任务，直接生成一个任务即可。不指定Divide时，采用Default
            // Without a divide bean exactly one unit is built; it carries "Default" here and null
            // once inside the loop below.
            divideParameters = new String[1];
            divideParameters[0]="Default";
        }

        //生成任务，并将任务正式在serverGroup下执行
        Iterable<String> results = Iterables.filter(Arrays.asList(divideParameters), new Predicate<String>() {
            @Override
            public boolean apply(String o) {
                // Null and empty parameters are dropped, so numbering counts only real units. A
                // result {"A", "", "B"} gives div_1 for A and div_2 for B, with cnt 2.
                return o!=null && o.length()!=0;
            }
        });

        List<String> relations = Lists.newArrayList();
        int cnt=0;
        for(String divideParam:results){
            cnt++;

            // Jobs of a task without a divide bean therefore see a null divide parameter, not
            // "Default".
            if (StringUtils.isEmpty(taskItem.getDivideTaskBean())){
                divideParam = null;//如果没有配置Divide，则传入null
            }
            
            try {
                generateDividedTask(taskItem, date, runkey, runkeyUniqSeq,
						executionsPath, context, divideParam, cnt, dealBeanMap);
            	// Each relation reads div_<n>:<param>. With a null param, StringBuilder appends
            	// the text null, giving div_1:null.
            	relations.add(new StringBuilder().append(generateDividePath(divideParam, cnt)).append(":").append
            			(divideParam).toString());
            } catch (Exception e) {
                // A failure in any unit stops generation. Units already written stay in ZooKeeper,
                // and the record is marked ERR_GEN.
                String msg = "generateDividedTask抛出了异常，不能进行后续的流程，退出!";
                logger.error(msg,e);
                executionInfo.setMsg(msg);
                executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN);
                zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
                throw new LoBatchException(msg,e);
            }
        }
        // The final record, with cnt and relations, is written before the push, because
        // pushTaskExecutionsToServerByZk reads it back from executionsPath.
        executionInfo.setCnt(cnt);
        executionInfo.setRelations(relations);
        zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
        //生成了divide下的所有的文件，正式的xfer到目标server下
        this.pushTaskExecutionsToServerByZk(taskItem.getTaskName(), runkey
                + runkeyUniqSeq, executionsPath, taskItem.genExtConfsAsMap().get(ScheduleTaskItem.EXTCONFS.inst));
        // Callers combine this sequence with the run key; the push stores it as runkey + uniqSeq
        // under each server.
        return runkeyUniqSeq;
	}
	
	/**
	 * Names a divide node from its position only, e.g. index 3 gives div_3; divideParam has no
	 * effect on the name.
	 */
	private String generateDividePath(String divideParam,int index){
        return new StringBuilder().append(DivPrefix)
                .append(index).toString();
	}
	/**
	 * 生成 divide出来的各个task信息
	 * @param taskItem
	 * @param date
	 * @param runkey
	 * @param runkeySeq
	 * @param executions
	 * @param context
	 * @param divideParam
	 * @param index
	 * @throws LOResourceException 
	 */
	private void generateDividedTask(ScheduleTaskItem taskItem, String date,
			String runkey, String runkeySeq, String executions, String context,
			String divideParam,int index, Map<String, ISchedule> dealBeanMap) throws LOResourceException {
				// Builds one divide subtree: the divide node at <execution>/div_<n>, one step node
				// per distinct subtask sequence, and one Job.NNNN child per job under each step.
				String divideExecutionsPath = executions+"/"+generateDividePath(divideParam,index);
				
		        //未定义subtasks时，生成默认的subtask
		        List<SubScheduleTaskItem> subtasks = taskItem.getSubtasks();

		        
		        // A definition with no subtasks gets one default subtask built from the definition
		        // itself.
		        if (subtasks==null){
		            subtasks = new ArrayList<SubScheduleTaskItem>();
		            SubScheduleTaskItem defaultSubtask = taskItem.generateDefaultSubTask();
		            
		            // For dynamic definitions, the default subtask inherits the definition's
		            // parameter bean, so its parameter is generated below.
		            if (taskItem instanceof ScheduleDynamicTaskItem){
		            	ScheduleDynamicTaskItem dyntaskItem = (ScheduleDynamicTaskItem)taskItem;
		            	String dynamicParamBeanName = dyntaskItem.getGenParamBean();
		            	defaultSubtask.setGenParamBean(dynamicParamBeanName);
		            }
		            subtasks.add(defaultSubtask);
		        }

				//循环对动态内容进行生成
		        for(SubScheduleTaskItem subtaskItem:subtasks){
		        
		        	//如果配置了动态参数bean，则瞬间执行，并赋值TaskParameter
		        	String genParamBean = subtaskItem.getGenParamBean();
					// A subtask with a parameter bean gets its parameter computed now. The bean
					// must implement IScheduleGenParam, and its result replaces taskParameter on
					// the subtask item itself.
					if(Strings.isNotEmpty(genParamBean)){
						ISchedule paramBean = dealBeanMap.get(genParamBean);
						if (paramBean instanceof IScheduleGenParam){
				    		// The request gives the bean the run key, sequence, divide parameter,
				    		// date and task name of this unit.
				    		DealBeanJobRequest req = new DealBeanJobRequest();
				    		req.setDealBean(genParamBean);
				    		req.setRunKey(runkey);
				    		req.setRunSeq(runkeySeq);
				    		req.setDivideParam(divideParam);
				    		req.setRunDate(date);
				    		req.setTaskName(taskItem.getTaskName());
				    		
				        	ClassLoader oldContextClassLoader = null;
				        	String taskParameter = null;
				        	try{
				        		// Same class-loader swap as the divide step; the finally restores
				        		// the previous loader whether or not the bean throws.
				        		oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(paramBean.getClass().getClassLoader());
				                logger.debug("GENPARAM NDCStr:"+req.genNDCStr());
					    		taskParameter = SystemDealBeanInvoker.<String>invokeActionforLog(SystemDealBeanInvoker.InvokeAction.GENPARAM, paramBean,req);
					    	}catch(Throwable e){
					        	// Any throwable from the bean becomes LoBatchException, which
					        	// generateTaskExecution turns into an ERR_GEN record.
					        	logger.error("GENPARAM ERROR",e);
					        	throw new LoBatchException(e);
					        }finally{
					            if (oldContextClassLoader!= null){
					                CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
					            }
					        }
				        	// The generated parameter is what splitTaskItem splits into jobs
				        	// further down.
				        	subtaskItem.setTaskParameter(taskParameter);
						}else{
							throw new LoBatchException("参数生成的实现类没有继承IScheduleGenParam! SubScheduleTaskItem: "+JSON.toJSONString(subtaskItem));
						}
					}
		        }
				
		        //subitems按照SEQUENCE，分成了多个step组合。同一个step，在多个服务器或多个进程中执行。
		        SortedMap<String,List<SubScheduleTaskItem>> sortMap = Maps.newTreeMap(new Comparator
		                <String>() {
		            @Override
		            public int compare(String o1, String o2) {
		                // Sequences are compared as integers, not as text, so step 10 comes after
		                // step 2; a sequence that is not an integer makes parseInt throw.
		                return Integer.parseInt(o1) - Integer.parseInt(o2);
		            }
		        });
		
		        // Subtasks with the same sequence share one step, and all their jobs belong to
		        // that step.
		        for (SubScheduleTaskItem task : subtasks) {
		            List<SubScheduleTaskItem> lists = sortMap.get(task.getSequence().toString());
		            if (lists == null){
		                lists = Lists.newArrayList();
		                lists.add(task);
		                sortMap.put(task.getSequence().toString(),lists);
		            }else{
		                lists.add(task);
		            }
		        }
		        //按照step的顺序，把命令逐个的拼好，一个子task生成为一个节点
		
		        
		        for (Iterator<Map.Entry<String, List<SubScheduleTaskItem>>> iter = sortMap
		                .entrySet().iterator(); iter.hasNext();){
		            Map.Entry<String,List<SubScheduleTaskItem>> entry = iter.next();
		            String key = entry.getKey();
		            List<SubScheduleTaskItem> items = entry.getValue();
		     
		            // Each step node is named STEPSEQ followed by its sequence, e.g. sequence 2
		            // under div_1 gives div_1/STEPSEQ2. It starts READY with the divide parameter
		            // and context.
		            StepTaskInfo stepStatus = new StepTaskInfo(StepTaskInfo.StepTaskInfoStatus.READY);
		            stepStatus.setDividedParam(divideParam);
		            stepStatus.setContext(context);
		            List<String> relations = Lists.newArrayList();

		            //step的顺序节点
		            String stepExecutionsPath = divideExecutionsPath + TASK_SUB_STEPSEQ + key;
		            
		            // i numbers jobs across all subtasks of the step, so two subtasks with 3 and 2
		            // parameters give indexes 0 to 4.
		            int i=0;
		            List<JobTaskRunInfo> runItems = new ArrayList<JobTaskRunInfo>();
		            for (SubScheduleTaskItem item : items){
		                // Each value from splitTaskItem becomes its own job; a null or empty
		                // result still gives one job with no parameter.
		                String[] params = ScheduleTaskItem.splitTaskItem(item.getTaskParameter());

		                if (params != null && params.length>0){
		                    //每个参数生成一个job
		                    for (String parm : params) {
		                        JobTaskRunInfo jobitem = new JobTaskRunInfo();
		                        jobitem.setIndex(i++);
		                        jobitem.setParameter(parm);
		                        jobitem.setStatus(JobTaskRunInfo.TaskRunStatus.READY);
		                        jobitem.setSubTaskBean(item.getDealBeanName());
		                        runItems.add(jobitem);
		                    }
		                }else{
		                    //可能没有传入内容。
		                    JobTaskRunInfo jobitem = new JobTaskRunInfo();
		                    jobitem.setStatus(JobTaskRunInfo.TaskRunStatus.READY);
		                    jobitem.setIndex(i++);
		                    jobitem.setSubTaskBean(item.getDealBeanName());
		                    runItems.add(jobitem);
		                }
		            }

		            for (JobTaskRunInfo item : runItems){
		                // Job nodes are named Job. plus the index left-padded with zeros to four
		                // digits, e.g. index 7 gives Job.0007; indexes above 9999 keep all their
		                // digits.
		                String jobname = RunItemPrefix + StringUtils.leftPad(String.valueOf
		                        (item.getIndex()), 4, '0');
		                zkManager.add(stepExecutionsPath +"/"+ jobname, JSON.toJSONString(item, true));
		                relations.add(new StringBuilder().append("job.").append(item.getSubTaskBean())
		                		.append(".").append(item.getIndex()).append(":").append(item.getParameter())
		                		.toString());
		            }
		            
		            
		            // The finished and before-executing beans come from the first subtask of the
		            // step only.
		            stepStatus.setFinishedBean(items.get(0).getFinishedBean());
		            stepStatus.setBeforeExecutingBean(items.get(0).getBeforeExecutingBean());
		            // cnt equals the number of jobs in the step, the value
		            // clearTaskExecutionErrflag later recomputes from unfinished jobs.
		            stepStatus.setCnt(i);
		            stepStatus.setRelations(relations);
		            // The step node's data is written after its job children.
		            zkManager.set(stepExecutionsPath,JSON.toJSONString(stepStatus,true));
		        }
		        
		        // The divide node is written last, as READY with its parameter and context.
		        DivideTaskInfo divideTaskInfo = new DivideTaskInfo();
		        
		        divideTaskInfo.setStatus(DivideTaskInfo.DivideTaskInfoStatus.READY);
		        divideTaskInfo.setDividedParam(divideParam);
		        divideTaskInfo.setContext(context);
		        zkManager.set(divideExecutionsPath, JSON.toJSONString(divideTaskInfo, true));
	}

    //将生成好的execution路径通知给dlg，并指派执行的serverId
    private void pushTaskExecutionsToServerByZk(String taskName,
			String runkeySeq, String executionsPath, String inst)
			throws LOResourceException {
        // Hands an execution to servers. It lists the servers under /Servers, rolls the batch date
        // when the day has changed, records the execution under /ExecutingTasks, picks the
        // targets, writes a job under each live target's date node, and stores the outcome in the
        // execution record.
        boolean pushSucc = false;
        //所有加入到当前可用的batch的服务列表
        List<String> servers = zkManager.getChildrenWithoutLockItem(LoScheduleManagerFactory.SERVER_PATH);
        // The master election node also sits under /Servers, so its name, MASTER, is removed from
        // the server list.
        servers.remove(SERVER_MASTER.substring(1));
        // With no server registered, the call throws before any node is written.
        if (servers.size() <=0){
        	String msg = "当前zk上注册的batch server为空!";
        	logger.error(msg);
        	throw new LoBatchException(msg);
        }
        List<String> succSers = new ArrayList<String>();
        //直接通知所有的server,next_day 标示，以在存有Server新建第二天的监听
        pushChange2NextDay(servers);

    	// The job text holds only READY and the execution path; the same text goes to
    	// /ExecutingTasks and to every target server.
    	TaskExecutions2ServerInfo job = new TaskExecutions2ServerInfo();

        job.setStatus(TaskExecutions2ServerInfo.TaskExecutionsStatus.READY);
    	job.setSubPath(executionsPath);
    	String jobText = JSON.toJSONString(job,true);
    	String exePath = job.genExecutingPath(LoScheduleManagerFactory.EXECUTING_TASK);

        // The /ExecutingTasks entry is written before target selection, so it exists even when no
        // server ends up receiving the job.
        zkManager.add(exePath, jobText);
        logger.info("insert-ExecutingTask "+executionsPath);

        // The date is read after pushChange2NextDay, so the first push of a new day lands under
        // the new date's node. MutableObject.toString gives the held string.
        String storedDate = (batchCurDate.toString());
        // A blank inst leaves the list unchanged, so the job goes to every registered server with
        // a live status node.
        if (StringUtils.isNotBlank(inst)){
            // inst_anyone shuffles the candidates and keeps only the first one whose SERVER_STATUS
            // node exists. If none is live, the list ends up empty.
            if (ScheduleTaskItem.EXTCONFS.inst_anyone.equalsIgnoreCase(inst)){
                List<String> tmp = servers;
                Collections.shuffle(tmp);
                servers = new ArrayList<String>();
                for (String svr : tmp) {
            		String tmppath = LoScheduleManagerFactory.SERVER_PATH+"/"+svr+LoScheduleManagerFactory
            				.TMP_SERVER_PATH;
					if (!zkManager.exists(tmppath)) {
						logger.info(tmppath+"不存在，该Server状态可能不正常，尝试下一个Svr");
						continue;
					}
                    servers.add(svr);
                    break;
                }
            }else{
                // Any other inst is a #-separated list of bare ids, e.g. a#b becomes Server.a and
                // Server.b. Only ids registered under /Servers are kept.
                String[] svrs =  StringUtils.split(inst,"#");
                List<String> tmp = servers;
                servers = new ArrayList<String>();
                for (String svr : svrs) {
                    String configSvr = SERVER_PREFIX + svr;
                    if (tmp.contains(configSvr)){
                        servers.add(configSvr);
                    }
                }
            }
        }

        logger.debug("推送执行的目标Servers:"+Arrays.toString(servers.toArray(new String[0])));

        for(String server : servers){
            //分配到当前的server下
    		String tmppath = LoScheduleManagerFactory.SERVER_PATH+"/"+server+LoScheduleManagerFactory
    				.TMP_SERVER_PATH;
            // A target without a status node is skipped, so only servers with a live session
            // receive the job.
            if (!zkManager.exists(tmppath)) {
                logger.info(tmppath+"不存在，该Server状态可能不正常，无法推送");
                continue;
            }
            pushSucc = true;
            // The job lands at /Servers/<server>/<date>/<task>/<runkey+uniqSeq>, under the date
            // node that the server's ServerExeInfoWatcher watches.
            String serverRecvPath = LoScheduleManagerFactory.SERVER_PATH +"/"+server +"/"+storedDate+"/"+
                    taskName+"/"+runkeySeq;
            zkManager.add(serverRecvPath, jobText);

            succSers.add(server);
        }
        // Re-reads the record the caller just wrote, so the status update keeps its cnt and
        // relations.
        String value = zkManager.get(executionsPath).get();

        ExecutionTaskInfo executionInfo = JSON.parseObject(value, ExecutionTaskInfo.class);
        // With no live target the record becomes NO_SERVER. Otherwise it becomes GEN_SUCC, with
        // the full ids as a JSON array, e.g. ["Server.a"], which manualReInvokeTask reads back.
        if (!pushSucc){
            executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.NO_SERVER);
            executionInfo.setMsg("未找到能执行任务的Server");
            String executionJson = JSON.toJSONString(executionInfo);
            zkManager.add(executionsPath, executionJson);
            logger.error(executionJson);
        }else{
            executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.GEN_SUCC);
            executionInfo.setServers(JSONArray.toJSONString(succSers));

            zkManager.add(executionsPath, JSON.toJSONString(executionInfo, true));
            logger.info("任务执行信息推送给了下面SVRS:"+ Arrays.toString(succSers.toArray()));
        }

    }

    //在zk上添加/Servers/server/date/__NEXT_DAY__ 通知跨天
    private void pushChange2NextDay(List<String> servers) throws LOResourceException {
        // Dates are yyyyMMdd strings, whose text order matches date order, so compareTo tells
        // whether today is past the held batch date.
        String curDate = ScheduleUtil.getDateString(new Date());
        String storedDate = (String)batchCurDate.getValue();

        // Double-checked: a cheap unsynchronized test, then the same test under the batchCurDate
        // monitor, so only one thread writes the markers for a given day change.
        if (curDate.compareTo(storedDate) > 0){
            synchronized (batchCurDate) {
                storedDate = (String) batchCurDate.getValue();
                if (curDate.compareTo(storedDate) > 0){
                    for (String server : servers) {
                    	if(LoScheduleManagerFactory.SERVER_MASTER.equals(server)) {
                    		continue;
                    	}
                        // The marker goes under each server's old date node, at
                        // /Servers/<server>/<oldDate>/ followed by the NEXTDAY name, and holds the
                        // new date as data.
                        String serverNEXTPath = new StringBuilder().append(SERVER_PATH).append("/").append(server)
                                .append("/").append(storedDate).append("/").append(ServerExeInfoWatcher.NEXTDAY).toString();
                        zkManager.add(serverNEXTPath, curDate);
                    }
                }
                // The held date moves to today inside the monitor, so later callers see no change
                // and skip the markers.
                batchCurDate.setValue(curDate);
            }
            logger.info("成功通知所有的Server更新date，添加Watcher！"+ Arrays.toString(servers.toArray()));

            // Waits for batchCurDate to equal today, checking up to five times with 500 ms pauses
            // (2.5 s in all), and logs if it never does.
            int i=5;
            //等待Server的curDate跨天，最多等待2.5sec。
            for (; i > 0 ; --i) {
                String batDate = (String) batchCurDate.getValue();
                if (curDate.compareTo(batDate) == 0) {
                    logger.info("当前Server的batchCurDate 被更新成功,batchCurDate："+ curDate);
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.error("sleep等待日期被更改时,被中断", e);
                }
            }
            if (i <= 0){
                logger.info("batchCurDate 【没有】被更新成功, batchCurDate："+ batchCurDate.toString());
            }

        }//if
    }

    /**
     * 用以/bak/invokeTask
     * @param productName
     * @param taskName
     * @param date 业务日期，yyyyMMdd
     * @param runkey 要发起的任务的runkey
     */
    public String manualGenTaskAndExecute(String productName, String taskName, String date, String runkey,String context){
        // Starts a task by hand with a chosen run key. The definition must exist in ZooKeeper, an
        // empty date means today, and an existing run key is refused here as well as later under
        // the lock. Every exception, LoBatchException included, is logged and rethrown wrapped in
        // a LoBatchException.
        try {
            String taskDefPath = new StringBuilder().append(LoScheduleManagerFactory.PRODUCTS_ROOT).append("/")
                    .append(productName).append(TASKDEF).append("/").append(taskName).toString();
            if(!this.zkManager.exists(taskDefPath)){
                String msg = "尝试调用的任务不存在！";
                logger.error(msg);
                throw new LoBatchException(msg);
            }

            // An empty date falls back to today in the same format as automatic runs.
            if(StringUtils.isEmpty(date))  date = ScheduleUtil.getDateString(new Date());

            String taskDef = this.zkManager.get(taskDefPath).get();
            ScheduleTaskItem taskItem = JSON.parseObject(taskDef,ScheduleDynamicTaskItem.class);
            // A definition that parses to null stops the call before any execution node is made.
            if(taskItem==null){
                String msg = "尝试调用的ScheduleTaskItem任务反序列化失败,或者输入的runkey不匹配定义";
                logger.error(msg+"---"+taskDef);
                throw new LoBatchException(msg);
            }

            // ManualParams takes the date, context and run key in that order, and
            // generateTaskExecution reads all three back from it.
            ManualParams params = new ManualParams(date,context,runkey);

            String runkeyPath = new StringBuilder().append(LoScheduleManagerFactory.PRODUCTS_EXECUTIONS_ROOT).append
                    ("/").append(productName).append("/").append(date).append("/").append(taskName)
                    .append("/").append(runkey).toString();
            // Early check for a friendlier error; generateTaskExecution repeats it under the
            // definition's write lock.
            if(this.zkManager.exists(runkeyPath)){
                throw new LoBatchException("runkey已经存在，请重试！path:\n"+runkeyPath);
            }
            return generateTaskExecution(productName,taskItem,params);
        } catch (Exception e) {
            // Wrapping means callers always see LoBatchException, with the original as its cause.
            logger.error("调用taskExecutions失败",e);
            throw new LoBatchException(e);
        }
    }

    /**
     * 重新发起某个具体执行的Seq/bak/invokeTask
     * @param productName
     * @param taskName
     * @param date  业务日期，yyyyMMdd
     * @param runkey 要发起的任务的runkey
     * @param uniqSeq 序列号
     */
    public void manualReInvokeTask(String productName, String taskName, String date, String runkey,String uniqSeq) {
        // Pushes an existing execution again. It checks the definition and the record, resets
        // failed parts of the tree, then sends the execution to the servers that took it last time
        // or, if none are recorded, to the task's inst setting. Only LOResourceException is
        // wrapped; LoBatchException from the checks passes through unchanged.
        try {
            String taskDefPath = new StringBuilder().append(LoScheduleManagerFactory.PRODUCTS_ROOT).append
                    ("/").append(productName).append(TASKDEF).append("/").append(taskName).toString();
            if(!this.zkManager.exists(taskDefPath)){
                String msg = "尝试调用的任务不存在！";
                logger.error(msg);
                throw new LoBatchException(msg);
            }

            String taskDef = this.zkManager.get(taskDefPath).get();
            ScheduleTaskItem taskItem = JSON.parseObject(taskDef,ScheduleDynamicTaskItem.class);
            if(taskItem==null){
                String msg = "尝试调用的ScheduleTaskItem任务反序列化失败";
                logger.error(msg+"---"+taskDef);
                throw new LoBatchException(msg);
            }

            String runPath = LoScheduleManagerFactory.PRODUCTS_EXECUTIONS_ROOT +"/"
                    +productName+"/"+date+"/"+taskName+"/"+runkey+"/"+uniqSeq;
            // The exact record must exist; reinvoking never creates a new sequence and reuses this
            // run path.
            if(!zkManager.exists(runPath)) {
                throw new LoBatchRunkeyNotExistException("本次调用的runkey执行信息不存在，请检查！path:\n"+runPath);
            }
            logger.debug("manualReInvokeTask: "+runPath);

            //重置所有下属的节点？包括steps/subjob的信息
            //提取出原始的svrs参数,并且验证读取到信息是否已经是正确的某个结束状态
            this.clearTaskExecutionErrflag(runPath);

            // The record is read again after the reset, which set it to READY and may have changed
            // its cnt.
            String executionContent = zkManager.get(runPath).get();
            ExecutionTaskInfo executionInfo = JSON.parseObject(executionContent, ExecutionTaskInfo.class);
            String servers = executionInfo.getServers();
            // Stored servers are full ids in a JSON array. Stripping the prefix and joining with #
            // turns ["Server.a","Server.b"] into a#b, the inst format that the push turns back
            // into full ids.
            servers = StringUtils.replace(servers,SERVER_PREFIX,"");

            String preSvrs = null;
            if (StringUtils.isNotEmpty(servers)){
                 List<String> svrs = JSONArray.parseArray(servers,String.class);
                 preSvrs = StringUtils.join(svrs,"#");
            }
            // Without a recorded server list, the definition's inst setting decides, the same as
            // for a first push.
            String pushSvrs = preSvrs!=null ? preSvrs:  taskItem.genExtConfsAsMap().get(ScheduleTaskItem.EXTCONFS.inst);
            logger.info(runPath+",Push to "+pushSvrs);
            //重新推送到zk
            pushTaskExecutionsToServerByZk(taskName,runkey+uniqSeq,runPath,pushSvrs);
        } catch (LOResourceException e) {
            logger.error("调用taskExecutions失败",e);
            throw new LoBatchException(e);
        }
    }

    /**
     * Returns the status name of one execution record, or throws LoBatchRunkeyNotExistException
     * when its node is missing.
     */
    public String manualQryExecutionInfo(String productName, String taskName, String date, String runkey,String uniqSeq) throws LoBatchException{
        try {
            String runPath = PRODUCTS_EXECUTIONS_ROOT+"/"+productName+"/"+date +"/"+ taskName+"/"+runkey+"/"+uniqSeq;
            if(!zkManager.exists(runPath)) {
                throw new LoBatchRunkeyNotExistException("查询的的runkey执行信息不存在，请检查！path:\n"+runPath);
            }
            String executionJson = zkManager.get(runPath).get();
            ExecutionTaskInfo executionInfo = JSON.parseObject(executionJson, ExecutionTaskInfo.class);
            return executionInfo.getStatus().toString();
        } catch (LOResourceException e) {
            throw new LoBatchException(e);
        }
    }
    /**
     * 重置任务的执行状态以便重新发起，状态为ERR_GEN或DONE的任务不能重置！
     * @param runkeyPath
     */
    private void clearTaskExecutionErrflag(String runkeyPath) throws LOResourceException {
        // Resets an execution tree for another run. ERR_GEN and DONE are refused, ERROR and
        // GEN_SUCC are reset under a lock on the whole tree, and any other status returns without
        // changes.
        String executionContent = zkManager.get(runkeyPath).get();
        ExecutionTaskInfo executionInfo = JSON.parseObject(executionContent, ExecutionTaskInfo.class);

        // Status is checked before any lock is taken, on content read outside the lock.
        if(ExecutionTaskInfo.ExecutionInfoStatus.ERR_GEN.equals(executionInfo.getStatus())||
                ExecutionTaskInfo.ExecutionInfoStatus.DONE.equals(executionInfo.getStatus())){
            throw new LoBatchException("当前状态为ERR_GEN or DONE 不能重复发起！");
        }else if(ExecutionTaskInfo.ExecutionInfoStatus.ERROR.equals(executionInfo.getStatus())  ||
                ExecutionTaskInfo.ExecutionInfoStatus.GEN_SUCC.equals(executionInfo.getStatus())){
            logger.debug("开始重构task的execution状态."+executionInfo);
            // Locks the whole subtree under the record; the finally releases every lock in the
            // map, even when the reset throws part way through.
            Map<String, ZKInterProcessReadWriteLock> lockedMap = zkManager.lockWholeTree(runkeyPath);
            try {
                //检查所有的divide子项，只要没有Doing，就全部转换为ready状态，只计算计数
                int divDONE=0;
                // Each child of the record is a divide node. Those already DONE are counted and
                // left alone with their steps; the rest are set READY.
                List<String> divTasks = zkManager.getChildrenWithoutLockItem(runkeyPath);
                for (String div : divTasks){
                    String divPath = runkeyPath+"/"+div;
                    String divContent = zkManager.get(divPath).get();
                    DivideTaskInfo divTaskInfo = JSON.parseObject(divContent, DivideTaskInfo.class);
                    // Done divide nodes are skipped entirely, so their steps and jobs are not
                    // inspected.
                    if(DivideTaskInfo.DivideTaskInfoStatus.DONE.equals(divTaskInfo.getStatus())){
                        divDONE++;
                        continue;
                    }else if (!DivideTaskInfo.DivideTaskInfoStatus.READY.equals(divTaskInfo.getStatus())){
                        logger.info("divTaskInfo status chanaged to READY ! from:"+divContent);
                        divTaskInfo.setStatus(DivideTaskInfo.DivideTaskInfoStatus.READY);
                        zkManager.set(divPath, JSON.toJSONString(divTaskInfo, true));
                    }else{
                        logger.debug("divTaskInfo status is Already be READY! - "+divContent);
                    }
                    List<String> steps = zkManager.getChildrenWithoutLockItem(divPath);
                    for (String step : steps){
                        String stepPath = divPath+"/"+step;
                        String stepContent = zkManager.get(stepPath).get();
                        StepTaskInfo stepInfo = JSON.parseObject(stepContent, StepTaskInfo.class);
                        boolean stepChanged = false;
                        // A DONE step is skipped together with its jobs; any other step is set
                        // READY and its jobs are checked.
                        if(StepTaskInfo.StepTaskInfoStatus.DONE.equals(stepInfo.getCurStatus())){
                            continue;
                        }else if (!StepTaskInfo.StepTaskInfoStatus.READY.equals(stepInfo.getCurStatus())){
                            logger.info("stepInfo status should chanage to READY! from:"+stepContent);
                            stepInfo.setCurStatus(StepTaskInfo.StepTaskInfoStatus.READY);
                            stepChanged = true;
                        }else{
                            logger.debug("current Step is already be READY! path:"+stepPath);
                        }
                        List<String> jobs = zkManager.getChildrenWithoutLockItem(stepPath);
                        int jobDONE =0;
                        for (String job : jobs){
                            String jobPath = stepPath+"/"+job;
                            String jobContent = zkManager.get(jobPath).get();
                            JobTaskRunInfo runItem = JSON.parseObject(jobContent, JobTaskRunInfo.class);
                            if (JobTaskRunInfo.TaskRunStatus.DONE.equals(runItem.getStatus())) {
                                jobDONE++;
                                continue;
                            }else if(JobTaskRunInfo.TaskRunStatus.DOING.equals(runItem.getStatus())){
                                // A DOING job aborts the reset with an exception. Changes already
                                // written to earlier nodes stay, and the finally still releases
                                // the locks.
                                String errMsg = "存在DOING状态的job，无法人工再次发起， jobpath:"+jobPath;
                                logger.error(errMsg);
                                throw new LoBatchException(errMsg);
                            }else{
                                // Any status other than DONE, DOING or READY is rewritten to
                                // READY; jobs already READY are not rewritten.
                                if(!runItem.getStatus().equals(JobTaskRunInfo.TaskRunStatus.READY)){
                                    logger.info("taskRunItem status chanaged to READY ! from:"+jobContent);
                                    runItem.setStatus(JobTaskRunInfo.TaskRunStatus.READY);
                                    zkManager.set(jobPath, JSON.toJSONString(runItem, true));
                                }
                            }
                        }
                        // A step's cnt becomes its unfinished jobs, e.g. 5 jobs with 2 DONE gives
                        // 3. The step node is rewritten only if its status or cnt changed.
                        int oldCnt = stepInfo.getCnt();
                        int newCnt = jobs.size() - jobDONE;
                        if (oldCnt != newCnt){
                            logger.info("stepInfo cnt chanaged to "+newCnt+"! from:"+oldCnt);
                            stepInfo.setCnt(newCnt);
                            stepChanged = true;
                        }
                        if (stepChanged)
                            zkManager.set(stepPath,JSON.toJSONString(stepInfo,true));
                    }
                }

                // The record's cnt becomes the unfinished divide nodes, e.g. 4 nodes with 1 DONE
                // gives 3.
                int oldCnt = executionInfo.getCnt();
                int newCnt = divTasks.size() - divDONE;
                if (newCnt !=oldCnt){
					logger.info("executionInfo cnt chanaged to " + newCnt + "! from:" + oldCnt);
					executionInfo.setCnt(newCnt);
                }
                logger.info("executionInfo status chanaged to GEN_SUCC! from:"+executionContent);
                // The record is always saved as READY with the recounted cnt, whichever of ERROR
                // or GEN_SUCC it had.
                executionInfo.setStatus(ExecutionTaskInfo.ExecutionInfoStatus.READY);
                zkManager.set(runkeyPath,JSON.toJSONString(executionInfo,true));
                logger.debug("结束重构task的execution状态.");
            } finally {
                zkManager.releaseLocks(lockedMap);
            }
        }
    }

    /**
     * 注册系统的dealbeans
     * @param systemKey
     * @param dealbeans
     * @return true if the system was not registered before,false otherwise
     */
    private Boolean registDealBeanForSystem(String systemKey, Map<String, ISchedule> dealbeans) {
        // putIfAbsent makes the check and the insert one atomic step, so two registrations under
        // one name cannot both succeed.
        Map<String, ISchedule> rest = systemDealBeanMap.putIfAbsent(systemKey,dealbeans);
        return rest==null;
    }

    /**
     * 删除gear实现的接口
     * @param systemKey
     */
    public Boolean unRegistSystemBatchManager(String systemKey) {
    	
    	// Tears a system down in order. It drops its definitions and Quartz jobs, leaves master
    	// election, asks the task manager to unregister the system, waits for that to finish, then
    	// drops its beans. It always returns true.
    	ProdTaskScheduleInfo retProds = this.managerSystemTaskMap.remove(systemKey);
		if(retProds!= null) {
			logger.info("unRegister this ProdTaskScheduleInfo for:"+systemKey);
			deleteQuartz(retProds);
		}
		
		// Master election is left even when the system had no stored definitions.
		systemMasterManager.unregisterSystemForMaster(systemKey);
		
		//unregister serverTaskManager for systemKey
		this.serverTaskManager.unregistSystem(systemKey);
		
		// Polls every 200 ms with no time limit; an interrupt ends the wait and the teardown goes
		// on.
		while(true) {
			if(!serverTaskManager.unregistSystemSuccessed(systemKey)) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					logger.debug("等待gear["+systemKey+"]关闭时的,被中断，直接执行后续的个关闭流程");
					break;
				}
			}else {
				break;
			}
		}
		
		// Beans are removed only after the task manager reports success or the wait is
		// interrupted.
		Map<String, ISchedule> retBeans = systemDealBeanMap.remove(systemKey);
		if(retBeans != null) {
			logger.info("unRegister those beans for:"+systemKey);
		}
		return true;
    }

    /**
     * Deletes the Quartz job of each CRON task in prod. Unlike deleteProdFromZk, it leaves the
     * definitions alone, since the caller has already removed the whole set from the map.
     */
    private void deleteQuartz(ProdTaskScheduleInfo prod) throws  LoBatchException{
        if (prod== null){
            return ;
        }
        Map<String,ScheduleTaskItem> tasks = prod.getTaskDefs();

        if (tasks == null) return ;
        for (ScheduleTaskItem task : tasks.values()) {
            if (!ScheduleTaskItem.taskTypes.CRON.equals(task.getTaskType())) {
                continue;
            }

            synchronized (this.quartzLock) {
                try {
                    JobKey jobKey = new JobKey(ProdTaskScheduleInfo.generateQuartzJobName(task), ProdTaskScheduleInfo.generateQuartzGroup
                            (prod));

                    if (this.quartzScheduler.checkExists(jobKey)) {
                        this.quartzScheduler.deleteJob(jobKey);
                    }
                } catch (SchedulerException e) {
                    logger.error("quartz出错", e);
                    throw new LoBatchException(e);
                }
            }
        }
    }

	public Map<String, Map<String, ISchedule>> getSystemDealBeanMap() {
		return systemDealBeanMap;
	}

    public boolean checkCurServerMaster(String systemName){
        return this.systemMasterManager.checkSystemMaster(systemName);
    }

	public String getFullServerId() {
		return fullServerId;
	}

	/**
	 * Returns null when the system or the task is unknown, or when the set has no definition map.
	 */
	public ScheduleTaskItem getSystemTaskDefs(String sysName,String taskName){
    	ProdTaskScheduleInfo prod = managerSystemTaskMap.get(sysName);
    	if(prod != null) {
    		return prod.getTaskDefs()!=null? prod.getTaskDefs().get(taskName) : null;
    	}
    	return null;
    }
    
	/**
	 * Shuts down in order: task manager, initial thread, then Quartz paused and shut down, and
	 * finally start cleared. It needs init() to have run, since initialThread and quartzScheduler
	 * are used without null checks.
	 */
	@Override
	public void destroy() throws Exception {
        logger.info("BatchStoping...");
		this.serverTaskManager.shutdown();
		this.initialThread.stopThread();
		this.quartzScheduler.pauseAll();
		this.quartzScheduler.shutdown();
		this.start = false;
	}
	/**
	 * 用于检测指定任务的指定divparam的指定步骤的所有job。只要有一个job完成，就返回true
	 * @param systemName
	 * @param taskName
	 * @param date
	 * @param runkey
	 * @param uniqSeq
	 * @param divparam
	 * @param step
	 * @return
	 */
    public Boolean qryTaskStepPartialDone(String systemName, String taskName, String date, String runkey, String
            uniqSeq, String divparam, String step) {
        // Locates one step of one divide unit through the execution record and reports whether any
        // of its jobs is DONE.
        try {
            String taskPath = LoScheduleManagerFactory.PRODUCTS_EXECUTIONS_ROOT + "/" + systemName + "/" + date + "/"
                    + taskName + "/" + runkey + "/" + uniqSeq;
            String taskStr = this.zkManager.get(taskPath).get();
            ExecutionTaskInfo taskInfo = JSON.parseObject(taskStr, ExecutionTaskInfo.class);
            List<String> relations = taskInfo.getRelations();
            String divPath = null;
            for (String relation : relations) {
                // The divide node is found by matching divparam against the text after the colon
                // in the relations. Relation div_2:B with divparam B gives div_2; a task without a
                // divide bean has div_1:null, so divparam must be the text null.
                String divP = StringUtils.substringAfter(relation, ":");
                if (divparam.equals(divP)) {
                    divPath = StringUtils.substringBefore(relation, ":");
                    break;
                }
            }

            // Validate.notEmpty throws IllegalArgumentException when no relation matched divparam.
            Validate.notEmpty(divPath,"divpath不能为空");

            // step is the step node's full name, including its prefix, e.g. STEPSEQ1.
            String stepPath = taskPath + "/" + divPath + "/" + step;
            List<String> childs = zkManager.getChildrenWithoutLockItem(stepPath);
            for (String child : childs) {
                String jobpath = stepPath + "/" + child;
                String value = this.zkManager.get(jobpath).get();
                // An empty job node fails Validate.isTrue with IllegalArgumentException instead of
                // being skipped.
                Validate.isTrue(StringUtils.isNotEmpty(value));
                JobTaskRunInfo job = JSON.parseObject(value, JobTaskRunInfo.class);
                if (JobTaskRunInfo.TaskRunStatus.DONE.equals(job.getStatus())) {
                    return true;
                }
            }
            // false also covers a step with no job nodes at all.
            return false;
        } catch (LOResourceException e) {
            throw new LoBatchException(e);
        }
    }
}
