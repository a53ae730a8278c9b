// Stand-in for the maker's framework (cn.talreren.resource.zookeeper.locks), which no registry
// serves. It is Curator's read/write lock on the node's own path, whose lock nodes are the
// node's children named with __WRIT__ or __READ__.
package cn.talreren.resource.zookeeper.locks;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;

public class ZKInterProcessReadWriteLock {
	private final ZKInterProcessLock writeLock;

	public ZKInterProcessReadWriteLock(CuratorFramework client, String path) {
		this.writeLock = new ZKInterProcessLock(new InterProcessReadWriteLock(client, path).writeLock(), path);
	}

	public ZKInterProcessLock writeLock() {
		return writeLock;
	}
}
