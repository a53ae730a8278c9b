// Stand-in for the maker's framework (cn.talreren.box), which no registry serves.
package cn.talreren.box;

public class ExecutorConfig {
	private final int threads;

	public ExecutorConfig(int threads) {
		this.threads = threads;
	}

	public int getThreads() {
		return threads;
	}
}
