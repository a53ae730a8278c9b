// Stand-in for the maker's framework (cn.talreren.resource.zookeeper), which no registry serves.
// It hands all work on to a Curator client: real nodes, locks and watches.
package cn.talreren.resource.zookeeper;

import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.ResourceManager;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class ZookeeperResourceManager implements ResourceManager<String> {
	private final CuratorFramework client;
	private final Map<String, TreeCache> treeCaches = new ConcurrentHashMap<String, TreeCache>();
	private final Map<String, CuratorCache> nodeCaches = new ConcurrentHashMap<String, CuratorCache>();
	private final Map<ZKConnectionStateListener, ConnectionStateListener> stateListeners = new ConcurrentHashMap<ZKConnectionStateListener, ConnectionStateListener>();

	/**
	 * Starts a Curator client on attrs' address and registers this manager as "zk".
	 */
	public ZookeeperResourceManager(ResourceAttrs attrs) throws ResourceLifecycleException {
		client = CuratorFrameworkFactory.newClient(attrs.getAddress(), new ExponentialBackoffRetry(1000, 3));
		client.start();
		try {
			if (!client.blockUntilConnected(30, TimeUnit.SECONDS)) {
				client.close();
				throw new ResourceLifecycleException("zookeeper not reachable: " + attrs.getAddress(), null);
			}
		} catch (InterruptedException e) {
			client.close();
			throw new ResourceLifecycleException("interrupted connecting to " + attrs.getAddress(), e);
		}
		StaticResourceManagerUtil.register("zk", this);
	}

	public void close() {
		for (TreeCache cache : treeCaches.values()) {
			cache.close();
		}
		for (CuratorCache cache : nodeCaches.values()) {
			cache.close();
		}
		client.close();
	}

	private static String text(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String value) {
		return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
	}

	public boolean exists(ResourceURL url) throws LOResourceException {
		try {
			return client.checkExists().forPath(url.getRealUrl()) != null;
		} catch (Exception e) {
			throw new LOResourceException("exists failed: " + url, e);
		}
	}

	/**
	 * Creates the node with its parents, or overwrites its data.
	 */
	public void set(ZookeeperResource resource) throws LOResourceException {
		try {
			client.create().orSetData().creatingParentsIfNeeded().forPath(resource.getUrl().getRealUrl(), bytes(resource.get()));
		} catch (Exception e) {
			throw new LOResourceException("set failed: " + resource.getUrl(), e);
		}
	}

	/**
	 * Overwrites the node only if its data version is still version.
	 */
	public void set(ZookeeperResource resource, Integer version) throws LOResourceException {
		try {
			client.setData().withVersion(version).forPath(resource.getUrl().getRealUrl(), bytes(resource.get()));
		} catch (Exception e) {
			throw new LOResourceException("versioned set failed: " + resource.getUrl(), e);
		}
	}

	public ZookeeperResource get(ResourceURL url) throws LOResourceException {
		return get(url, null);
	}

	/**
	 * A missing node gives a resource whose get() is null; stat, if given, is filled.
	 */
	public ZookeeperResource get(ResourceURL url, Stat stat) throws LOResourceException {
		try {
			byte[] data = stat == null ? client.getData().forPath(url.getRealUrl())
					: client.getData().storingStatIn(stat).forPath(url.getRealUrl());
			return new ZookeeperResource(url, text(data));
		} catch (KeeperException.NoNodeException e) {
			return new ZookeeperResource(url, null);
		} catch (Exception e) {
			throw new LOResourceException("get failed: " + url, e);
		}
	}

	/**
	 * Returns false when the node did not exist.
	 */
	public boolean delete(ResourceURL url) throws LOResourceException {
		try {
			client.delete().forPath(url.getRealUrl());
			return true;
		} catch (KeeperException.NoNodeException e) {
			return false;
		} catch (Exception e) {
			throw new LOResourceException("delete failed: " + url, e);
		}
	}

	public List<ResourceURL> getChildren(ResourceURL url) throws LOResourceException {
		try {
			String path = url.getRealUrl();
			List<ResourceURL> children = new ArrayList<ResourceURL>();
			for (String child : client.getChildren().forPath(path)) {
				children.add(new ResourceURL("zk:/" + path + "/" + child));
			}
			return children;
		} catch (Exception e) {
			throw new LOResourceException("getChildren failed: " + url, e);
		}
	}

	/**
	 * The node lives as long as this client's session; it fails if the node exists.
	 */
	public void setWithEphemeralMode(ZookeeperResource resource) throws LOResourceException {
		try {
			client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
					.forPath(resource.getUrl().getRealUrl(), bytes(resource.get()));
		} catch (Exception e) {
			throw new LOResourceException("ephemeral create failed: " + resource.getUrl(), e);
		}
	}

	private static String treeKey(ResourceURL url, Object listener) {
		return url.getRealUrl() + "#" + System.identityHashCode(listener);
	}

	public void addTreeListener(ResourceURL url, final TreeResourceChangeListener<String> listener) throws LOResourceException {
		final String root = url.getRealUrl();
		// Event paths keep the watched node's own name: a watch on /x/Systems reports /Systems/...
		final int cut = root.lastIndexOf('/');
		TreeCache cache = new TreeCache(client, root);
		cache.getListenable().addListener(new TreeCacheListener() {
			@Override
			public void childEvent(CuratorFramework c, TreeCacheEvent event) {
				TreeResourceChangeListener.EventType type;
				switch (event.getType()) {
				case NODE_ADDED:
					type = TreeResourceChangeListener.EventType.ADDED;
					break;
				case NODE_UPDATED:
					type = TreeResourceChangeListener.EventType.UPDATED;
					break;
				case NODE_REMOVED:
					type = TreeResourceChangeListener.EventType.REMOVED;
					break;
				default:
					return;
				}
				ChildData data = event.getData();
				listener.onResourceChanged(type, data.getPath().substring(cut), text(data.getData()));
			}
		});
		try {
			cache.start();
		} catch (Exception e) {
			throw new LOResourceException("tree watch failed: " + url, e);
		}
		TreeCache old = treeCaches.put(treeKey(url, listener), cache);
		if (old != null) {
			old.close();
		}
	}

	public void removeTreeListener(ResourceURL url, TreeResourceChangeListener<String> listener) throws LOResourceException {
		TreeCache cache = treeCaches.remove(treeKey(url, listener));
		if (cache != null) {
			cache.close();
		}
	}

	public void addListener(ResourceURL url, final ResourceChangeListener<String> listener) throws LOResourceException {
		CuratorCache cache = CuratorCache.build(client, url.getRealUrl(), CuratorCache.Options.SINGLE_NODE_CACHE);
		cache.listenable().addListener(new CuratorCacheListener() {
			@Override
			public void event(Type type, ChildData oldData, ChildData data) {
				if (type != Type.NODE_DELETED) {
					listener.onResourceChanged(text(data.getData()));
				}
			}
		});
		cache.start();
		CuratorCache old = nodeCaches.put(url.getRealUrl() + "#" + listener.getName(), cache);
		if (old != null) {
			old.close();
		}
	}

	public void removeListener(ResourceURL url, String name) throws LOResourceException {
		CuratorCache cache = nodeCaches.remove(url.getRealUrl() + "#" + name);
		if (cache != null) {
			cache.close();
		}
	}

	public ZKInterProcessReadWriteLock getInterProcessReadWriteLock(ResourceURL url) throws LOResourceException {
		return new ZKInterProcessReadWriteLock(client, url.getRealUrl());
	}

	public void addConnectionStateListener(final ZKConnectionStateListener listener) {
		ConnectionStateListener curatorListener = new ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework c, ConnectionState newState) {
				listener.stateChanged(ZKConnectionStateListener.ConnectionState.valueOf(newState.name()));
			}
		};
		stateListeners.put(listener, curatorListener);
		client.getConnectionStateListenable().addListener(curatorListener);
	}

	public void removeConnectionStateListener(ZKConnectionStateListener listener) {
		ConnectionStateListener curatorListener = stateListeners.remove(listener);
		if (curatorListener != null) {
			client.getConnectionStateListenable().removeListener(curatorListener);
		}
	}
}
