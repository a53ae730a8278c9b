// Stand-in for the maker's framework (cn.talreren.resource.zookeeper.locks), which no registry
// serves. It hands the work on to a Curator mutex.
package cn.talreren.resource.zookeeper.locks;

import cn.talreren.resource.exception.LOResourceException;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class ZKInterProcessLock {
	private final InterProcessMutex mutex;
	private final String path;

	ZKInterProcessLock(InterProcessMutex mutex, String path) {
		this.mutex = mutex;
		this.path = path;
	}

	public void acquire() throws LOResourceException {
		try {
			mutex.acquire();
		} catch (Exception e) {
			throw new LOResourceException("lock acquire failed: " + path, e);
		}
	}

	/**
	 * Returns whether the lock was got within the time.
	 */
	public boolean acquire(long time, TimeUnit unit) throws LOResourceException {
		try {
			return mutex.acquire(time, unit);
		} catch (Exception e) {
			throw new LOResourceException("lock acquire failed: " + path, e);
		}
	}

	public void release() throws LOResourceException {
		try {
			mutex.release();
		} catch (Exception e) {
			throw new LOResourceException("lock release failed: " + path, e);
		}
	}
}
