// Stand-in for the maker's framework (cn.talreren.resource), which no registry serves.
package cn.talreren.resource;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Resource managers by scheme, e.g. "zk"; a manager registers itself when it is created.
 */
public class StaticResourceManagerUtil {
	private static final ConcurrentHashMap<String, ResourceManager<?>> managers = new ConcurrentHashMap<String, ResourceManager<?>>();

	public static void register(String scheme, ResourceManager<?> manager) {
		managers.put(scheme, manager);
	}

	public static ResourceManager<?> getResourceManager(String scheme) {
		return managers.get(scheme);
	}
}
