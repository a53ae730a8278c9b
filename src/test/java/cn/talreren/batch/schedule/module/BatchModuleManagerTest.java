/*
 * Checks how BatchModuleManager registers a system. Definitions must be stored under
 * /Systems/<system>/TaskDefs, only the CRON task may get a Quartz job, and the first server must
 * become master. A later registration from a second server with a higher version must overwrite
 * the stored definition but leave mastership with the first server. The second test gives
 * definitions whose bean references do not fit the supplied beans and expects each registration to
 * fail with a LoBatchException as its root cause.
 */
package cn.talreren.batch.schedule.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.batch.BatchTestSupport;
import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.zk.ZKManager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

public class BatchModuleManagerTest extends BatchTestSupport {

	/**
	 * The year 2099 keeps the trigger from firing; the version lets the second registration be
	 * told apart from the first.
	 */
	static ScheduleTaskItem cronTask(int version) throws Exception {
		ScheduleTaskItem task = task("cronTask", "job", "a");
		task.setTaskType("CRON");
		task.setPermitRunTime("0 0 0 1 1 ? 2099");
		task.setVersion(version);
		return task;
	}

	@Test
	public void registrationStoresDefinitionsSchedulesCronAndElectsOneMaster() throws Exception {
		LoScheduleManagerFactory server1 = startServer("reg", "01");
		// an empty subtask list keeps the direct deal bean, on plain and dynamic items
		ScheduleTaskItem emptySubs = task("emptySubs", null, null);
		emptySubs.setSubtasks(new ArrayList<SubScheduleTaskItem>());
		emptySubs.setDealBeanName("job");
		ScheduleDynamicTaskItem dynamic = new ScheduleDynamicTaskItem();
		dynamic.setTaskName("dynamic");
		dynamic.setTaskType("SERVICE");
		dynamic.setStatus("ENABLE");
		dynamic.setRunkeyPattern("yyyyMMdd");
		dynamic.setSubtasks(new ArrayList<SubScheduleTaskItem>());
		dynamic.setDealBeanName("job");
		BatchModuleManager module = registerSystem(server1, "SYS", beans("job", new RecordingJob()), cronTask(0),
				task("serviceTask", "job", "b"), emptySubs, dynamic);
		assertEquals("job", module.getTaskDef("emptySubs").getDealBeanName());
		assertEquals("job", module.getTaskDef("dynamic").getDealBeanName());
		ZKManager zk = server1.getZkManager();
		assertEquals(0, JSON.parseObject(zk.get("/Systems/SYS/TaskDefs/cronTask").get(), ScheduleTaskItem.class).getVersion().intValue());
		assertTrue(zk.exists("/Systems/SYS/TaskDefs/serviceTask"));
		Scheduler quartz = SchedulerRepository.getInstance().lookup("Batch_QuartzScheduler");
		assertTrue(quartz.checkExists(new JobKey("cronTask_JOB", "SYS_GROUP")));
		// Only cronTask, whose type is set to CRON, gets a Quartz job; serviceTask does not.
		assertFalse(quartz.checkExists(new JobKey("serviceTask_JOB", "SYS_GROUP")));
		assertTrue(server1.checkCurServerMaster("SYS"));
		assertEquals("b", module.getTaskDef("serviceTask").getTaskParameter());

		LoScheduleManagerFactory server2 = startServer("reg", "02");
		// The second registration stores version 2 over version 0, as the next assertion shows.
		registerSystem(server2, "SYS", beans("job", new RecordingJob()), cronTask(2));
		assertEquals(2, JSON.parseObject(zk.get("/Systems/SYS/TaskDefs/cronTask").get(), ScheduleTaskItem.class).getVersion().intValue());
		assertFalse(server2.checkCurServerMaster("SYS"));
		// Overwriting the definitions does not move mastership: the master node still names
		// Server.01.
		assertEquals("Server.01", zk.get("/Servers/MASTER/SYS").get());
	}

	private void assertRefused(ScheduleTaskItem task) {
		// There are two beans, a RecordingJob named "job" and a RecordingFinish named "finish".
		// Each case below puts one of them in a role its kind is expected not to fill, for example
		// "job" as the finished bean, or "finish" as a subtask's deal bean.
		Map<String, ISchedule> beans = beans("job", new RecordingJob(), "finish", new RecordingFinish());
		try {
			registerSystem(null, "BAD", beans, task);
			fail("registered " + task);
		} catch (RuntimeException e) {
			// The root cause is checked because the LoBatchException may arrive wrapped inside the
			// RuntimeException.
			assertTrue(ExceptionUtils.getRootCause(e) instanceof LoBatchException);
		}
	}

	/**
	 * For example, sub(1, "job") gives a subtask named "sub1" with sequence 1 and deal bean "job".
	 */
	private static SubScheduleTaskItem sub(int sequence, String dealBean) {
		SubScheduleTaskItem sub = new SubScheduleTaskItem();
		sub.setTaskName("sub" + sequence);
		sub.setSequence(sequence);
		sub.setDealBeanName(dealBean);
		return sub;
	}

	private static ScheduleTaskItem withSubs(SubScheduleTaskItem... subs) throws Exception {
		ScheduleTaskItem task = task("t", null, null);
		task.setSubtasks(Arrays.asList(subs));
		return task;
	}

	@Test
	public void definitionsThatDoNotMatchTheDealBeansAreRefused() throws Exception {
		// The first two cases have no deal bean, and then a deal bean name that is not in the map.
		assertRefused(task("t", null, "a"));
		assertRefused(task("t", "missing", "a"));
		ScheduleTaskItem task = task("t", "job", "a");
		task.setDivideTaskBean("job");
		assertRefused(task);
		task = task("t", "job", "a");
		task.setBeforeExecutingBean("job");
		assertRefused(task);
		task = task("t", "job", "a");
		task.setFinishedBean("job");
		assertRefused(task);
		ScheduleDynamicTaskItem dynamic = new ScheduleDynamicTaskItem();
		dynamic.setTaskName("t");
		dynamic.setDealBeanName("job");
		dynamic.setGenParamBean("job");
		assertRefused(dynamic);

		SubScheduleTaskItem sub = sub(1, "job");
		sub.setGenParamBean("job");
		assertRefused(withSubs(sub));
		assertRefused(withSubs(sub(1, "finish")));
		sub = sub(1, "job");
		sub.setBeforeExecutingBean("job");
		assertRefused(withSubs(sub));
		sub = sub(1, "job");
		sub.setFinishedBean("job");
		assertRefused(withSubs(sub));
		// a finished bean on a step shared by two subtasks
		sub = sub(1, "job");
		sub.setFinishedBean("finish");
		assertRefused(withSubs(sub(1, "job"), sub));
	}
}
