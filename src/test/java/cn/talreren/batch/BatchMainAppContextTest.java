/*
 * Loads the shipped Spring XML context against the test ZooKeeper and waits, within the shared
 * timeout, for its cron-driven countTask to finish today. It passes once some runkey holds a
 * single DONE execution whose /ExecutingTasks entry is gone. The counting bean must also have run
 * at least twice, and Server.01 must be master of DEMO_SYS.
 */
package cn.talreren.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.module.BatchModuleManager;
import cn.talreren.batch.schedule.module.CountRunBean;
import cn.talreren.batch.zk.ZKManager;

import java.util.List;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class BatchMainAppContextTest extends BatchTestSupport {

	@Test
	public void theShippedContextRunsItsCronTaskToDone() throws Exception {
		// Points the shipped context at the test ZooKeeper, so it has to be set before the context
		// is created.
		System.setProperty("batch.zk", zkServer.getConnectString());
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext("src/main/resources/applicationContext.xml");
		try {
			final BatchModuleManager module = ctx.getBean("batchModule", BatchModuleManager.class);
			final ZKManager zk = ctx.getBean(LoScheduleManagerFactory.class).getZkManager();
			final String taskPath = "/TaskExecutions/DEMO_SYS/" + TODAY + "/countTask";
			waitUntil(new Check() {
				public boolean ok() throws Exception {
					if (!zk.exists(taskPath)) {
						return false;
					}
					// The cron trigger generates the runkeys, so the test scans every child. A
					// runkey holding anything other than exactly one execution is skipped.
					for (String runkey : zk.getChildrenWithoutLockItem(taskPath)) {
						List<String> seqs = zk.getChildrenWithoutLockItem(taskPath + "/" + runkey);
						if (seqs.size() == 1 && "DONE".equals(module.manualQryExecutionInfo("DEMO_SYS", "countTask", TODAY, runkey, seqs.get(0)))) {
							assertFalse(zk.exists("/ExecutingTasks/DEMO_SYS/" + TODAY + "/countTask/" + runkey + "/" + seqs.get(0)));
							return true;
						}
					}
					return false;
				}
			});
			assertTrue(ctx.getBean(CountRunBean.class).getCount() >= 2);
			assertEquals("Server.01", zk.get("/Servers/MASTER/DEMO_SYS").get());
		} finally {
			ctx.close();
			// Cleared after closing, so later tests in the same JVM don't inherit the address.
			System.clearProperty("batch.zk");
		}
	}
}
