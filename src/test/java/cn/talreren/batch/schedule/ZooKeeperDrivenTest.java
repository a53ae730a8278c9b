/*
 * Drives a running schedule server by writing to ZooKeeper and checks how it reacts. Rewritten,
 * disabled, re-enabled or deleted task definitions must change or remove the Quartz cron job.
 * Master duty for system SYS must pass to another server when the master unregisters or its
 * session ends. A next-day marker must move the server's business date, and a lost session must
 * re-create the status and master nodes. Unregistering must wait for a running job before it
 * releases the job and the master node. The server reacts through watches and not at once, so each
 * step polls with waitUntil instead of asserting straight away.
 */
package cn.talreren.batch.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.batch.BatchTestSupport;
import cn.talreren.batch.schedule.module.BatchModuleManager;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.DealBeanJobResponse;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.mutable.MutableObject;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;

public class ZooKeeperDrivenTest extends BatchTestSupport {
	/**
	 * The job key is the task name plus "_JOB", in the group named after the system plus "_GROUP";
	 * the assertions below rely on this naming.
	 */
	private static final JobKey CRON_JOB = new JobKey("cronTask_JOB", "SYS_GROUP");

	/**
	 * Each rewrite in the first test uses a higher version than the one before (0, 1, 2, 3). The
	 * year 2099 in every cron expression keeps the trigger from firing during a test.
	 */
	private static ScheduleTaskItem cronTask(int version, String cron, String status) throws Exception {
		ScheduleTaskItem task = task("cronTask", "job", "a");
		task.setTaskType("CRON");
		task.setPermitRunTime(cron);
		task.setVersion(version);
		task.setStatus(status);
		return task;
	}

	private static Scheduler quartz() throws Exception {
		// Quartz keeps schedulers by name in a JVM-wide repository, so the factory's scheduler is
		// found here under Batch_QuartzScheduler.
		return SchedulerRepository.getInstance().lookup("Batch_QuartzScheduler");
	}

	@Test
	public void definitionChangesInZooKeeperRescheduleTheTask() throws Exception {
		LoScheduleManagerFactory server = startServer("defs", "01");
		final BatchModuleManager module = registerSystem(server, "SYS", beans("job", new RecordingJob()),
				cronTask(0, "0 0 0 1 1 ? 2099", "ENABLE"));
		// Waiting for Quartz to start first means the checks below see a rescheduled job, not the
		// first scheduling.
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return quartz().isStarted();
			}
		});
		ZKManager zk = server.getZkManager();
		String def = "/Systems/SYS/TaskDefs/cronTask";
		// The definition node is written directly, not through the module; the server has to pick
		// up the change itself.
		zk.set(def, JSON.toJSONString(cronTask(1, "0 0 0 2 2 ? 2099", "ENABLE")));
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				CronTrigger trigger = (CronTrigger) quartz().getTrigger(new TriggerKey("cronTask_TRIGGER", "SYS_GROUP"));
				return trigger != null && "0 0 0 2 2 ? 2099".equals(trigger.getCronExpression());
			}
		});
		// The module's in-memory definition must follow the new version as well as the trigger.
		assertEquals(1, module.getTaskDef("cronTask").getVersion().intValue());

		// DISABLE removes the Quartz job even though the definition node is still there.
		zk.set(def, JSON.toJSONString(cronTask(2, "0 0 0 2 2 ? 2099", "DISABLE")));
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return !quartz().checkExists(CRON_JOB);
			}
		});
		zk.set(def, JSON.toJSONString(cronTask(3, "0 0 0 2 2 ? 2099", "ENABLE")));
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return quartz().checkExists(CRON_JOB);
			}
		});
		zk.delete(def);
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return !quartz().checkExists(CRON_JOB);
			}
		});
	}

	private static Check isMaster(final LoScheduleManagerFactory server) {
		return new Check() {
			public boolean ok() {
				return server.checkCurServerMaster("SYS");
			}
		};
	}

	@Test
	public void anotherServerTakesOverWhenTheMasterLeaves() throws Exception {
		// All three servers share the name "failover". The one that registers first is expected to
		// be master, and the two assertions below check that.
		LoScheduleManagerFactory server1 = startServer("failover", "01");
		BatchModuleManager module1 = registerSystem(server1, "SYS", beans("job", new RecordingJob()), task("t", "job", "a"));
		LoScheduleManagerFactory server2 = startServer("failover", "02");
		registerSystem(server2, "SYS", beans("job", new RecordingJob()), task("t", "job", "a"));
		LoScheduleManagerFactory server3 = startServer("failover", "03");
		registerSystem(server3, "SYS", beans("job", new RecordingJob()), task("t", "job", "a"));
		assertTrue(server1.checkCurServerMaster("SYS"));
		assertFalse(server2.checkCurServerMaster("SYS") || server3.checkCurServerMaster("SYS"));

		// Which remaining server takes over is not fixed, so the winner is read from the master
		// node: "Server.02" makes server2 the master and server3 the other.
		unregister(module1);
		final ZKManager zk = server3.getZkManager();
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return zk.exists("/Servers/MASTER/SYS");
			}
		});
		boolean twoIsMaster = "Server.02".equals(zk.get("/Servers/MASTER/SYS").get());
		LoScheduleManagerFactory master = twoIsMaster ? server2 : server3;
		LoScheduleManagerFactory other = twoIsMaster ? server3 : server2;
		waitUntil(isMaster(master));
		assertFalse(other.checkCurServerMaster("SYS"));

		// This time the master's session is ended instead of its module unregistered, so the other
		// server must notice that the master's ephemeral node is gone.
		endSession(master);
		waitUntil(isMaster(other));
	}

	@Test
	public void aNextDayMarkerMovesTheServerToTheNewDate() throws Exception {
		final LoScheduleManagerFactory server = startServer("day", "01");
		BatchModuleManager module = registerSystem(server, "SYS", beans("job", new RecordingJob()), task("t", "job", "a"));
		// Tomorrow is in the same yyyyMMdd form as the date folders under /Servers/Server.01.
		final String tomorrow = LocalDate.now().plusDays(1).toString("yyyyMMdd");
		ZKManager zk = server.getZkManager();
		// The marker is a node named __NEXT_DAY__ in today's folder, and its value is the new
		// date.
		zk.set("/Servers/Server.01/" + TODAY + "/" + "__NEXT_DAY__", tomorrow);
		// batchCurDate is private, so it is read by reflection; it holds a MutableObject whose
		// value is the current date string.
		final Field curDate = LoScheduleManagerFactory.class.getDeclaredField("batchCurDate");
		curDate.setAccessible(true);
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				return tomorrow.equals(((MutableObject) curDate.get(server)).getValue());
			}
		});
		// The task is requested with TODAY, yet its run node must appear under tomorrow's folder,
		// at date/task/runkey followed by the returned sequence.
		String seq = module.manualGenTaskAndExecute("SYS", "t", TODAY, "rk", null);
		assertTrue(zk.exists("/Servers/Server.01/" + tomorrow + "/t/rk" + seq));
		waitForStatus(module, "t", "rk", seq, "DONE");
	}

	@Test
	public void aReconnectedServerRegistersItsStatusAndMasterAgain() throws Exception {
		LoScheduleManagerFactory server = startServer("reconnect", "01");
		registerSystem(server, "SYS", beans("job", new RecordingJob()), task("t", "job", "a"));
		final ZKManager zk = server.getZkManager();
		final String status = "/Servers/Server.01/SERVER_STATUS";
		// Records the status node's ephemeral owner, the session that created it, so a re-created
		// node can be told apart later.
		final Stat before = new Stat();
		zk.get(status, before);
		// The Curator client is reached through two private fields: ZKManager.zkResourceManager,
		// then ZookeeperResourceManager.client.
		Field field = ZookeeperResourceManager.class.getDeclaredField("client");
		field.setAccessible(true);
		Field manager = ZKManager.class.getDeclaredField("zkResourceManager");
		manager.setAccessible(true);
		CuratorFramework client = (CuratorFramework) field.get(manager.get(zk));
		// closing a second handle on the same session makes the server end it
		ZooKeeper session = client.getZookeeperClient().getZooKeeper();
		final CountDownLatch connected = new CountDownLatch(1);
		ZooKeeper second = new ZooKeeper(zkServer.getConnectString(), 10000, new Watcher() {
			public void process(WatchedEvent event) {
				if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
					connected.countDown();
				}
			}
		}, session.getSessionId(), session.getSessionPasswd());
		// The latch holds back the close until the second handle has joined the shared session, so
		// the close acts on that session.
		connected.await();
		second.close();
		// Recovery shows as a status node owned by a different session than before, together with
		// a re-created master node.
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				Stat now = new Stat();
				return zk.get(status, now).get() != null && now.getEphemeralOwner() != before.getEphemeralOwner()
						&& zk.exists("/Servers/MASTER/SYS");
			}
		});
		Stat master = new Stat();
		assertEquals("Server.01", zk.get("/Servers/MASTER/SYS", master).get());
		// The master node's owner must be the client's current session, so it was written after
		// the reconnection.
		assertEquals(master.getEphemeralOwner(), client.getZookeeperClient().getZooKeeper().getSessionId());
		assertTrue(server.checkCurServerMaster("SYS"));
	}

	/**
	 * A job that takes a while and notes when it has ended.
	 */
	public static class SlowJob extends RecordingJob {
		/**
		 * Volatile because these fields are written on the pool thread that runs the job and read
		 * on the test thread.
		 */
		volatile boolean started;
		volatile boolean ended;

		@Override
		public DealBeanJobResponse execute(DealBeanJobRequest req) throws Exception {
			started = true;
			// The one-second sleep keeps the job running while unregister is called, so the test
			// can see whether unregister waits for it.
			Thread.sleep(1000);
			ended = true;
			return super.execute(req);
		}
	}

	@Test
	public void shutdownWaitsForRunningJobsAndReleasesEverything() throws Exception {
		LoScheduleManagerFactory server = startServer("shutdown", "01");
		final SlowJob job = new SlowJob();
		BatchModuleManager module = registerSystem(server, "SYS", beans("job", job), cronTask(0, "0 0 0 1 1 ? 2099", "ENABLE"),
				task("t", "job", "a"));
		assertTrue(quartz().checkExists(CRON_JOB));
		try {
			// A factory that is still running must refuse reInit; any exception counts as a
			// refusal.
			server.reInit(new Properties());
			fail("re-initialised a running factory");
		} catch (Exception expected) {
		}
		module.manualGenTaskAndExecute("SYS", "t", TODAY, "rk", null);
		waitUntil(new Check() {
			public boolean ok() {
				return job.started;
			}
		});
		unregister(module);
		// ended is checked straight after unregister with no polling, so unregister must have
		// blocked until the job finished.
		assertTrue(job.ended);
		assertFalse(quartz().checkExists(CRON_JOB));
		assertFalse(server.getZkManager().exists("/Servers/MASTER/SYS"));
		assertFalse(server.checkCurServerMaster("SYS"));

		// The reference is taken before destroy, so the same scheduler instance can be checked
		// after it shuts down.
		Scheduler quartz = quartz();
		server.destroy();
		assertTrue(quartz.isShutdown());
	}
}
