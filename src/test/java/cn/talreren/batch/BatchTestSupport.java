/*
 * Base for the integration tests: one in-process ZooKeeper per test class, plus helpers that start
 * batch servers, register systems through a small Spring context, end sessions and build task
 * definitions, and a polling wait for asynchronous checks. Each helper records what it opens in
 * instance lists. After every test, stopAll closes contexts newest first, then factories, then
 * ZooKeeper clients.
 */
package cn.talreren.batch;

import static org.junit.Assert.fail;

import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.ScheduleUtil;
import cn.talreren.batch.schedule.module.BatchModuleManager;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.DealBeanJobResponse;
import cn.talreren.batch.schedule.module.FinishBeanRequest;
import cn.talreren.batch.schedule.module.ISchedule;
import cn.talreren.batch.schedule.module.IScheduleFinished;
import cn.talreren.batch.schedule.module.IScheduleTaskDealSingle;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.batch.zk.ZookeeperResourceManagerExt;
import cn.talreren.resource.ResourceAttrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

/**
 * An in-process ZooKeeper per test class; batch servers and systems started as the program joins
 * them, and stopped after each test.
 */
public abstract class BatchTestSupport {
	protected static TestingServer zkServer;
	/**
	 * Business date for all runs, formatted once as yyyyMMdd when the class loads. It is the date
	 * segment of every path the tests build.
	 */
	protected static final String TODAY = ScheduleUtil.getDateString(new Date());

	private final List<ZookeeperResourceManagerExt> managers = new ArrayList<ZookeeperResourceManagerExt>();
	/**
	 * Maps each started server to its own client, so endSession can close just that one and
	 * stopAll won't close it a second time.
	 */
	private final Map<LoScheduleManagerFactory, ZookeeperResourceManagerExt> factories = new LinkedHashMap<LoScheduleManagerFactory, ZookeeperResourceManagerExt>();
	private final List<GenericApplicationContext> contexts = new ArrayList<GenericApplicationContext>();

	@BeforeClass
	public static void startZk() throws Exception {
		zkServer = new TestingServer(true);
	}

	@AfterClass
	public static void stopZk() throws Exception {
		zkServer.close();
	}

	@After
	public void stopAll() {
		// Contexts close before factories, so each BatchModuleManager.destroy runs while its
		// server is still up.
		Collections.reverse(contexts);
		for (GenericApplicationContext ctx : contexts) {
			ctx.close();
		}
		// Destroy errors are swallowed so that one failure doesn't skip the remaining factories or
		// clients.
		for (LoScheduleManagerFactory factory : factories.keySet()) {
			try {
				factory.destroy();
			} catch (Exception e) {
				// the Quartz scheduler is shared by the factories of one JVM: the first destroy stops it
			}
		}
		for (ZookeeperResourceManagerExt manager : managers) {
			manager.close();
		}
	}

	protected ZookeeperResourceManagerExt newResourceManager() throws Exception {
		ResourceAttrs attrs = new ResourceAttrs();
		attrs.setAddress(zkServer.getConnectString());
		ZookeeperResourceManagerExt manager = new ZookeeperResourceManagerExt(attrs);
		managers.add(manager);
		return manager;
	}

	/**
	 * A batch server of the group, with its own ZooKeeper client, once its status node is there.
	 */
	protected LoScheduleManagerFactory startServer(String group, String serverId) throws Exception {
		LoScheduleManagerFactory factory = new LoScheduleManagerFactory();
		ZookeeperResourceManagerExt manager = newResourceManager();
		// Each server gets its own client, so ending one session affects only that server.
		factory.setZkManager(new ZKManager(manager, group));
		Map<String, String> conf = new HashMap<String, String>();
		conf.put("batchGroupName", group);
		conf.put("serverId", serverId);
		factory.setInitConfig(conf);
		factory.init();
		factories.put(factory, manager);
		final ZKManager zk = factory.getZkManager();
		// Waits for the Server.<id>/SERVER_STATUS node, so tests only go on once the server shows
		// up in ZooKeeper.
		final String status = "/Servers/Server." + serverId + "/SERVER_STATUS";
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return zk.exists(status);
			}
		});
		return factory;
	}

	/**
	 * Registers a system as a Spring context does: BatchModuleManager autowires the ISchedule beans
	 * and runs its init-method.
	 */
	protected BatchModuleManager registerSystem(LoScheduleManagerFactory factory, String systemName,
			Map<String, ? extends ISchedule> beans, ScheduleTaskItem... tasks) {
		GenericApplicationContext ctx = new GenericApplicationContext();
		AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
		for (Map.Entry<String, ? extends ISchedule> e : beans.entrySet()) {
			final ISchedule bean = e.getValue();
			// Each bean is registered under its map key, which is the name task definitions use
			// for deal, divide and hook beans.
			ctx.registerBean(e.getKey(), ISchedule.class, () -> bean);
		}
		final BatchModuleManager module = new BatchModuleManager();
		module.setSystemName(systemName);
		module.setLoScheduleManagerFactory(factory);
		module.setTaskDefs(new ArrayList<ScheduleTaskItem>(Arrays.asList(tasks)));
		// Registered as batchModule with init as its init-method, so refresh both autowires it and
		// runs init. unregister finds the context again by that name.
		ctx.registerBean("batchModule", BatchModuleManager.class, () -> module, bd -> bd.setInitMethodName("init"));
		ctx.refresh();
		contexts.add(ctx);
		return module;
	}

	/**
	 * Stops the system's context, which calls BatchModuleManager.destroy.
	 */
	protected void unregister(BatchModuleManager module) {
		for (GenericApplicationContext ctx : contexts) {
			// Matches the module by identity. Returning right after the remove keeps the loop from
			// iterating over the changed list.
			if (ctx.getBean("batchModule") == module) {
				contexts.remove(ctx);
				ctx.close();
				return;
			}
		}
	}

	/**
	 * Ends the server's ZooKeeper session by closing its client.
	 */
	protected void endSession(LoScheduleManagerFactory factory) {
		// The server is removed from both collections before its client closes, so stopAll neither
		// destroys this factory nor closes that client again.
		ZookeeperResourceManagerExt manager = factories.remove(factory);
		managers.remove(manager);
		manager.close();
	}

	/**
	 * Builds a SERVICE task with ENABLE status and a runkey pattern down to milliseconds. A null
	 * dealBean with subtasks set afterwards gives a multi-step task.
	 */
	protected static ScheduleTaskItem task(String name, String dealBean, String parameter) throws Exception {
		ScheduleTaskItem task = new ScheduleTaskItem();
		task.setTaskName(name);
		task.setTaskType("SERVICE");
		task.setStatus("ENABLE");
		task.setRunkeyPattern("yyyyMMddHHmmssSSS");
		task.setDealBeanName(dealBean);
		task.setTaskParameter(parameter);
		return task;
	}

	/**
	 * Arguments alternate name then bean. An odd count throws ArrayIndexOutOfBoundsException, and
	 * a bean that isn't an ISchedule throws ClassCastException.
	 */
	protected static Map<String, ISchedule> beans(Object... nameAndBean) {
		Map<String, ISchedule> beans = new HashMap<String, ISchedule>();
		for (int i = 0; i < nameAndBean.length; i += 2) {
			beans.put((String) nameAndBean[i], (ISchedule) nameAndBean[i + 1]);
		}
		return beans;
	}

	protected static String execPath(String sys, String task, String runkey, String seq) {
		return "/TaskExecutions/" + sys + "/" + TODAY + "/" + task + "/" + runkey + "/" + seq;
	}

	/**
	 * Waits until the execution's status is the given one, then gives it.
	 */
	protected static void waitForStatus(final BatchModuleManager module, final String task, final String runkey,
			final String seq, final String status) throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				return status.equals(module.manualQryExecutionInfo(module.getSystemName(), task, TODAY, runkey, seq));
			}
		});
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitUntil(Check check) throws Exception {
		// Polls every 50 ms for up to 40 seconds, and the check always runs at least once. When
		// time runs out, fail throws AssertionError to end the loop; an exception from ok
		// propagates at once.
		long end = System.currentTimeMillis() + 40000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * A deal bean that records its requests and answers SUCC, or the answer set, or throws on
	 * "THROW".
	 */
	public static class RecordingJob implements IScheduleTaskDealSingle {
		public final List<DealBeanJobRequest> requests = Collections.synchronizedList(new ArrayList<DealBeanJobRequest>());
		/**
		 * Volatile so a test can change the answer while jobs run on other threads, as the re-run
		 * test does when it switches FAIL to SUCC. requests is synchronized for the same reason.
		 */
		public volatile String answer = "SUCC";
		public volatile long sleepMillis;

		@Override
		public DealBeanJobResponse execute(DealBeanJobRequest param) throws Exception {
			requests.add(param);
			Thread.sleep(sleepMillis);
			if ("THROW".equals(answer)) {
				throw new IllegalStateException("job failed");
			}
			DealBeanJobResponse response = new DealBeanJobResponse();
			// Any answer but THROW comes back verbatim as the status, for example FAIL.
			response.setStatus(answer);
			return response;
		}
	}

	/**
	 * A finished bean that records its requests and answers the map set.
	 */
	public static class RecordingFinish implements IScheduleFinished {
		public final List<FinishBeanRequest> requests = Collections.synchronizedList(new ArrayList<FinishBeanRequest>());
		public volatile Map<String, String> answer;

		@Override
		public Map<String, String> finished(FinishBeanRequest req) {
			requests.add(req);
			return answer;
		}
	}
}
