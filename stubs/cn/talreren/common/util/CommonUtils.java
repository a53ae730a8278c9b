// Stand-in for the maker's framework (cn.talreren.common.util), which no registry serves.
package cn.talreren.common.util;

public class CommonUtils {

	/**
	 * Sets the current thread's context class loader and returns the one it replaced.
	 */
	public static ClassLoader overrideThreadContextClassLoader(ClassLoader loader) {
		Thread current = Thread.currentThread();
		ClassLoader previous = current.getContextClassLoader();
		current.setContextClassLoader(loader);
		return previous;
	}
}
