// Stand-in for the maker's framework (cn.talreren.box), which no registry serves. One pool a name,
// shared by all users in the JVM, as the box's configured pools are.
package cn.talreren.box;

import java.util.concurrent.ConcurrentHashMap;

public class BoxExecutorServiceFactory {
	public enum ExecutorName {
		batch;

		public String getValue() {
			return name();
		}
	}

	private static final ConcurrentHashMap<String, BoxExecutorService> pools = new ConcurrentHashMap<String, BoxExecutorService>();

	public static BoxExecutorService getInstance(String name) {
		return pools.computeIfAbsent(name, n -> new BoxExecutorService(new ExecutorConfig(20), 1000));
	}
}
