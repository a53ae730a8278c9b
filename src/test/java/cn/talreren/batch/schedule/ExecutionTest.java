/*
 * End-to-end tests of the scheduler on an in-process ZooKeeper. They cover a divided two-step task
 * with hooks, failing and throwing jobs, the checks on manual-run arguments, re-runs, parameter
 * splitting, server choice by inst and partial step completion. Each test starts its own server
 * group so that ZooKeeper paths don't collide, registers system SYS, starts an execution by hand
 * with runkey rk and polls its status.
 */
package cn.talreren.batch.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.batch.BatchTestSupport;
import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.exceptions.LoBatchRunkeyNotExistException;
import cn.talreren.batch.schedule.info.DivideTaskInfo;
import cn.talreren.batch.schedule.info.JobTaskRunInfo;
import cn.talreren.batch.schedule.info.StepTaskInfo;
import cn.talreren.batch.schedule.module.BatchModuleManager;
import cn.talreren.batch.schedule.module.BatchModuleTools;
import cn.talreren.batch.schedule.module.BeforeExecutingReq;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.DealBeanJobResponse;
import cn.talreren.batch.schedule.module.FinishBeanRequest;
import cn.talreren.batch.schedule.module.IDivideTaskFunc;
import cn.talreren.batch.schedule.module.IScheduleBeforeExecuting;
import cn.talreren.batch.schedule.module.IScheduleGenParam;
import cn.talreren.batch.schedule.module.ScheduleTaskItem;
import cn.talreren.batch.schedule.module.SubScheduleTaskItem;
import cn.talreren.batch.zk.ZKManager;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ExecutionTest extends BatchTestSupport {

	/**
	 * The two divide parameters give the div_1 and div_2 branches checked below.
	 */
	public static class Divide implements IDivideTaskFunc {
		public String[] divideTask() {
			return new String[] { "p1", "p2" };
		}
	}

	public static class GenParam implements IScheduleGenParam {
		public String genTaskParameter(DealBeanJobRequest req) {
			// For divide p1 this returns p1a@p1b, which splits at @ into the jobs p1a and p1b.
			// With p2 as well, step 1 has four jobs in all.
			return req.getDivideParam() + "a@" + req.getDivideParam() + "b";
		}
	}

	public static class Before implements IScheduleBeforeExecuting {
		final List<BeforeExecutingReq> requests = Collections.synchronizedList(new ArrayList<BeforeExecutingReq>());
		/**
		 * The returned map becomes context entries. The step hook's k=v1 shows up in the ctxMap of
		 * step-1 requests.
		 */
		Map<String, String> answer;

		public Map<String, String> beforeExecuting(BeforeExecutingReq req) {
			requests.add(req);
			return answer;
		}
	}

	/**
	 * A step 2 job that notes whether step 1 of its divide was DONE when it ran.
	 */
	public static class StepTwo extends RecordingJob {
		ZKManager zk;
		final List<Boolean> stepOneDone = Collections.synchronizedList(new ArrayList<Boolean>());

		@Override
		public DealBeanJobResponse execute(DealBeanJobRequest req) throws Exception {
			// Maps the divide parameter to its branch node: p1 is div_1 and anything else is
			// div_2.
			String div = "p1".equals(req.getDivideParam()) ? "div_1" : "div_2";
			String step1 = execPath("SYS", req.getTaskName(), req.getRunKey(), req.getRunSeq()) + "/" + div + "/STEPSEQ1";
			// Reads step 1's stored state at the moment step 2 runs, so true proves that steps run
			// in order within a divide.
			stepOneDone.add(StepTaskInfo.StepTaskInfoStatus.DONE == JSON.parseObject(zk.get(step1).get(), StepTaskInfo.class).getCurStatus());
			return super.execute(req);
		}
	}

	private static SubScheduleTaskItem sub(int sequence, String dealBean, String parameter) {
		SubScheduleTaskItem sub = new SubScheduleTaskItem();
		// The sequence sets the step. Equal sequences share one step, as in the partial-done test,
		// while rising ones run one after the other.
		sub.setTaskName("sub" + sequence);
		sub.setSequence(sequence);
		sub.setDealBeanName(dealBean);
		sub.setTaskParameter(parameter);
		return sub;
	}

	@Test
	public void aDividedTaskRunsItsStepsInOrderPassingContext() throws Exception {
		LoScheduleManagerFactory server = startServer("full", "01");
		RecordingJob step1 = new RecordingJob();
		StepTwo step2 = new StepTwo();
		// Step 2 reads ZooKeeper through the server's own client.
		step2.zk = server.getZkManager();
		Before taskBefore = new Before();
		Before stepBefore = new Before();
		stepBefore.answer = ImmutableMap.of("k", "v1");
		RecordingFinish stepFinish = new RecordingFinish();
		stepFinish.answer = ImmutableMap.of("k2", "v2");
		RecordingFinish taskFinish = new RecordingFinish();

		// The task has no deal bean of its own. Its two subtasks are the steps, and the task-level
		// divide, before and finished beans wrap them.
		ScheduleTaskItem task = task("full", null, null);
		SubScheduleTaskItem first = sub(1, "step1", null);
		first.setGenParamBean("gen");
		first.setBeforeExecutingBean("stepBefore");
		first.setFinishedBean("stepFinish");
		task.setSubtasks(Arrays.asList(first, sub(2, "step2", "z")));
		task.setDivideTaskBean("divide");
		task.setBeforeExecutingBean("taskBefore");
		task.setFinishedBean("taskFinish");
		BatchModuleManager module = registerSystem(server, "SYS", beans("step1", step1, "step2", step2, "divide", new Divide(),
				"gen", new GenParam(), "taskBefore", taskBefore, "stepBefore", stepBefore, "stepFinish", stepFinish,
				"taskFinish", taskFinish), task);

		// Returns the Task<seq> name of the new execution. The context ctx1 reaches every step-1
		// job.
		String seq = module.manualGenTaskAndExecute("SYS", "full", TODAY, "rk", "ctx1");
		waitForStatus(module, "full", "rk", seq, "DONE");

		// One child node per divide parameter, in order.
		assertEquals(Arrays.asList("div_1", "div_2"), server.getZkManager().getChildrenWithoutLockItem(execPath("SYS", "full", "rk", seq)));
		List<String> params = new ArrayList<String>();
		for (DealBeanJobRequest req : step1.requests) {
			params.add(req.getParameter());
			assertTrue(req.getParameter().startsWith(req.getDivideParam()));
			assertEquals("ctx1", req.getContext());
			// Entry returned by stepBefore, which runs before step 1 of each divide.
			assertEquals("v1", req.getCtxMap().get("k"));
		}
		Collections.sort(params);
		// Each divide's generated parameter is split at @, so p1a@p1b and p2a@p2b give four jobs.
		assertEquals(Arrays.asList("p1a", "p1b", "p2a", "p2b"), params);
		assertEquals(2, step2.requests.size());
		for (DealBeanJobRequest req : step2.requests) {
			// Step 2 gets its fixed parameter z once per divide, and its ctxMap holds k2=v2 from
			// step 1's finished bean.
			assertEquals("z", req.getParameter());
			assertEquals("v2", req.getCtxMap().get("k2"));
		}
		assertEquals(Arrays.asList(true, true), step2.stepOneDone);
		assertEquals(1, taskBefore.requests.size());
		// The task hook runs once and receives all divide parameters as a JSON array.
		assertEquals("[\"p1\",\"p2\"]", taskBefore.requests.get(0).getAllDivideParams());
		// The step hook runs once per divide.
		assertEquals(2, stepBefore.requests.size());
		assertEquals(1, taskFinish.requests.size());
		// The task's finished bean is told that the task succeeded.
		assertEquals(Boolean.TRUE, taskFinish.requests.get(0).getTaskFinishedStatus());
	}

	@Test
	public void aFailingOrThrowingJobFailsStepDivideAndTask() throws Exception {
		LoScheduleManagerFactory server = startServer("fail", "01");
		ZKManager zk = server.getZkManager();
		RecordingJob failing = new RecordingJob();
		// One bean answers FAIL and the other throws; the test expects both paths to end in ERROR.
		failing.answer = "FAIL";
		RecordingJob throwing = new RecordingJob();
		throwing.answer = "THROW";
		final RecordingFinish finish = new RecordingFinish();
		ScheduleTaskItem failTask = task("failTask", "failing", "a");
		failTask.setFinishedBean("finish");
		ScheduleTaskItem throwTask = task("throwTask", "throwing", "a");
		throwTask.setFinishedBean("finish");
		BatchModuleManager module = registerSystem(server, "SYS", beans("failing", failing, "throwing", throwing, "finish", finish),
				failTask, throwTask);

		for (final String name : Arrays.asList("failTask", "throwTask")) {
			// Both tasks reuse runkey rk, which is accepted because they are different tasks.
			String seq = module.manualGenTaskAndExecute("SYS", name, TODAY, "rk", null);
			waitForStatus(module, name, "rk", seq, "ERROR");
			waitUntil(new Check() {
				public boolean ok() {
					// The finished bean is shared, so its request count adds up: one after
					// failTask and two after throwTask.
					return finish.requests.size() == ("failTask".equals(name) ? 1 : 2);
				}
			});
			String div = execPath("SYS", name, "rk", seq) + "/div_1";
			assertEquals(DivideTaskInfo.DivideTaskInfoStatus.ERROR, JSON.parseObject(zk.get(div).get(), DivideTaskInfo.class).getStatus());
			assertEquals(StepTaskInfo.StepTaskInfoStatus.ERROR, JSON.parseObject(zk.get(div + "/STEPSEQ1").get(), StepTaskInfo.class).getCurStatus());
			// An execution that ended in error is also removed from /ExecutingTasks.
			assertFalse(zk.exists("/ExecutingTasks/SYS/" + TODAY + "/" + name + "/rk/" + seq));
		}
		for (FinishBeanRequest req : finish.requests) {
			// Both finished calls report the task as failed.
			assertEquals(Boolean.FALSE, req.getTaskFinishedStatus());
		}
	}

	@Test
	public void aManualRunCompletesAndEachCheckRefuses() throws Exception {
		LoScheduleManagerFactory server = startServer("manual", "01");
		RecordingJob job = new RecordingJob();
		BatchModuleManager module = registerSystem(server, "SYS", beans("job", job), task("t", "job", "a"));
		String seq = module.manualGenTaskAndExecute("SYS", "t", TODAY, "rk", null);
		// Seq names are Task followed by ten digits.
		assertTrue(seq.matches("Task\\d{10}"));
		waitForStatus(module, "t", "rk", seq, "DONE");
		assertEquals("a", job.requests.get(0).getParameter());

		// Refused in turn: another system, an empty task name, a seven-digit date, month 13 with
		// day 32, a date far in the future, an empty runkey, an unknown task and a runkey already
		// used.
		String[][] refused = { { "OTHER", "t", TODAY, "rk2" }, { "SYS", "", TODAY, "rk2" }, { "SYS", "t", "2026131", "rk2" },
				{ "SYS", "t", "20261332", "rk2" }, { "SYS", "t", "29991231", "rk2" }, { "SYS", "t", TODAY, "" },
				{ "SYS", "none", TODAY, "rk2" }, { "SYS", "t", TODAY, "rk" } };
		for (String[] args : refused) {
			try {
				module.manualGenTaskAndExecute(args[0], args[1], args[2], args[3], null);
				fail("ran " + Arrays.toString(args));
			} catch (LoBatchException expected) {
			}
		}
		// None of the refused calls reached the deal bean.
		assertEquals(1, job.requests.size());
	}

	@Test
	public void aFailedExecutionIsReRunOnlyWhileNotDone() throws Exception {
		LoScheduleManagerFactory server = startServer("rerun", "01");
		RecordingJob job = new RecordingJob();
		// Parameter a@b makes two jobs, Job.0000 and Job.0001, and both fail at first.
		job.answer = "FAIL";
		BatchModuleManager module = registerSystem(server, "SYS", beans("job", job), task("t", "job", "a@b"));
		String seq = module.manualGenTaskAndExecute("SYS", "t", TODAY, "rk", null);
		waitForStatus(module, "t", "rk", seq, "ERROR");
		final ZKManager zk = server.getZkManager();
		final String step = execPath("SYS", "t", "rk", seq) + "/div_1/STEPSEQ1/";
		// Waits for both jobs to be ERROR, not just the execution, before switching the answer.
		// That way no job from the first run can pick up SUCC late.
		waitUntil(new Check() {
			public boolean ok() throws Exception {
				for (String job : Arrays.asList("Job.0000", "Job.0001")) {
					if (JSON.parseObject(zk.get(step + job).get(), JobTaskRunInfo.class).getStatus() != JobTaskRunInfo.TaskRunStatus.ERROR) {
						return false;
					}
				}
				return true;
			}
		});
		job.answer = "SUCC";
		int runs = job.requests.size();
		module.manualReInvokeExecution("SYS", "t", TODAY, "rk", seq);
		waitForStatus(module, "t", "rk", seq, "DONE");
		// The re-run executes exactly the two failed jobs again.
		assertEquals(runs + 2, job.requests.size());
		assertFalse(zk.exists("/ExecutingTasks/SYS/" + TODAY + "/t/rk/" + seq));
		// A DONE execution cannot be re-run. An unknown runkey gets the more specific
		// LoBatchRunkeyNotExistException.
		try {
			module.manualReInvokeExecution("SYS", "t", TODAY, "rk", seq);
			fail("re-ran a DONE execution");
		} catch (LoBatchException expected) {
		}
		try {
			module.manualReInvokeExecution("SYS", "t", TODAY, "none", seq);
			fail("re-ran an unknown runkey");
		} catch (LoBatchRunkeyNotExistException expected) {
		}
	}

	@Test
	public void eachParameterOfGenParameterStrBecomesOneJob() throws Exception {
		LoScheduleManagerFactory server = startServer("params", "01");
		RecordingJob job = new RecordingJob();
		// The null and empty entries produce no job, and 7 arrives as the string 7, so the jobs
		// are exactly 7 and a.
		String parameter = BatchModuleTools.genParameterStr(new Object[] { "a", 7, null, "" });
		runToDone(registerSystem(server, "SYS", beans("job", job), task("t", "job", parameter)), "t");
		List<String> params = new ArrayList<String>();
		for (DealBeanJobRequest req : job.requests) {
			params.add(req.getParameter());
		}
		Collections.sort(params);
		assertEquals(Arrays.asList("7", "a"), params);
	}

	private static String runToDone(BatchModuleManager module, String task) throws Exception {
		String seq = module.manualGenTaskAndExecute("SYS", task, TODAY, "rk", null);
		waitForStatus(module, task, "rk", seq, "DONE");
		return seq;
	}

	private static boolean pushedTo(ZKManager zk, String serverId, String task, String seq) throws Exception {
		// The server-side node joins runkey and seq into one name: rk followed directly by the
		// seq.
		return zk.exists("/Servers/Server." + serverId + "/" + TODAY + "/" + task + "/rk" + seq);
	}

	@Test
	public void workIsPushedToTheServersInstNames() throws Exception {
		LoScheduleManagerFactory server1 = startServer("inst", "01");
		LoScheduleManagerFactory server2 = startServer("inst", "02");
		ScheduleTaskItem toTwo = task("toTwo", "job", "a");
		// inst:02 sends the task to server 02 only and inst:anyone to exactly one server. inst:09
		// names no running server, and a task with no inst is pushed to every server.
		toTwo.setExtConfs("inst:02");
		ScheduleTaskItem toAnyone = task("toAnyone", "job", "a");
		toAnyone.setExtConfs("inst:anyone");
		ScheduleTaskItem toNone = task("toNone", "job", "a");
		toNone.setExtConfs("inst:09");
		ScheduleTaskItem toAll = task("toAll", "job", "a");
		BatchModuleManager module = registerSystem(server1, "SYS", beans("job", new RecordingJob()), toTwo, toAnyone, toNone, toAll);
		// Both servers register the same definitions, so either one can run the jobs.
		registerSystem(server2, "SYS", beans("job", new RecordingJob()), toTwo, toAnyone, toNone, toAll);
		ZKManager zk = server1.getZkManager();
		String seq = runToDone(module, "toTwo");
		assertFalse(pushedTo(zk, "01", "toTwo", seq));
		assertTrue(pushedTo(zk, "02", "toTwo", seq));
		seq = runToDone(module, "toAnyone");
		// Exactly one of the two servers got the work.
		assertTrue(pushedTo(zk, "01", "toAnyone", seq) != pushedTo(zk, "02", "toAnyone", seq));
		seq = runToDone(module, "toAll");
		assertTrue(pushedTo(zk, "01", "toAll", seq) && pushedTo(zk, "02", "toAll", seq));
		seq = module.manualGenTaskAndExecute("SYS", "toNone", TODAY, "rk", null);
		// No wait is needed, because with no matching server the status is already NO_SERVER when
		// the call returns.
		assertEquals("NO_SERVER", module.manualQryExecutionInfo("SYS", "toNone", TODAY, "rk", seq));
	}

	/**
	 * Holds its jobs until released.
	 */
	public static class HeldJob extends RecordingJob {
		/**
		 * Each job blocks on the latch until the test counts it down.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		@Override
		public DealBeanJobResponse execute(DealBeanJobRequest req) throws Exception {
			release.await();
			return super.execute(req);
		}
	}

	@Test
	public void aStepIsPartlyDoneOnceOneOfItsJobsIs() throws Exception {
		LoScheduleManagerFactory server = startServer("partial", "01");
		HeldJob held = new HeldJob();
		ScheduleTaskItem task = task("t", null, null);
		// Both subtasks have sequence 1, so fast and held are two jobs of STEPSEQ1.
		task.setSubtasks(Arrays.asList(sub(1, "fast", "a"), sub(1, "held", "b")));
		final BatchModuleManager module = registerSystem(server, "SYS", beans("fast", new RecordingJob(), "held", held), task);
		final String seq = module.manualGenTaskAndExecute("SYS", "t", TODAY, "rk", null);
		waitUntil(new Check() {
			public boolean ok() {
				// With no divide bean, the divide segment passed here is the string null.
				return module.manualQryExecutionStepPartialDone("SYS", "t", TODAY, "rk", seq, "null", "STEPSEQ1");
			}
		});
		// The execution is still GEN_SUCC while held blocks.
		assertEquals("GEN_SUCC", module.manualQryExecutionInfo("SYS", "t", TODAY, "rk", seq));
		try {
			// A re-run is refused while a job is still running.
			module.manualReInvokeExecution("SYS", "t", TODAY, "rk", seq);
			fail("re-ran an execution with a job running");
		} catch (LoBatchException expected) {
		}
		held.release.countDown();
		waitForStatus(module, "t", "rk", seq, "DONE");
		// getTaskDef returns null for a name that has no definition.
		assertNull(module.getTaskDef("none"));
	}
}
