// Stand-in for the maker's framework (cn.talreren.box), which no registry serves: a bounded pool
// that rejects work when its threads and queue are full.
package cn.talreren.box;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BoxExecutorService {
	private final ExecutorConfig executorConfig;
	// Read by reflection in ServerTaskManager.
	private final ExecutorService executorService;

	public BoxExecutorService(ExecutorConfig executorConfig, int queueSize) {
		this.executorConfig = executorConfig;
		this.executorService = new ThreadPoolExecutor(executorConfig.getThreads(), executorConfig.getThreads(), 60,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize));
	}

	public ExecutorConfig getExecutorConfig() {
		return executorConfig;
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executorService.submit(task);
	}
}
