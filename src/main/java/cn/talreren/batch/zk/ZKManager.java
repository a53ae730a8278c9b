package cn.talreren.batch.zk;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.listener.ResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;
import cn.talreren.resource.zookeeper.ZKConnectionStateListener;
import cn.talreren.resource.zookeeper.ZookeeperResource;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKManager {
  private Logger logger = LoggerFactory.getLogger(ZKManager.class);

  private ZookeeperResourceManager zkResourceManager;

  private String batchGroup = "";

  private static final String BATCH_ROOT_PATH = "talreren-batch-schedule";

  public ZKManager(ZookeeperResourceManager zkResourceManager, String batchGroup) {
    this.zkResourceManager = zkResourceManager;

    // A null or empty group falls back to "default", so the root never ends in a bare BatchGrp-.
    if (StringUtils.isEmpty(batchGroup)) {
      this.batchGroup = "default";
    } else {
      this.batchGroup = batchGroup;
    }
  }

  /**
   * The result has no leading slash; with group "a" it is talreren-batch-schedule/BatchGrp-a.
   */
  public String getCurRootPath() {
    return BATCH_ROOT_PATH + "/BatchGrp-" + batchGroup;
  }

  public void initial() throws Exception {
    // The root node itself, reached with the empty relative path, holds the data version string.
    Resource<String> value = get("");
    if (StringUtils.isEmpty(value.get())) {
      set("", Version.getVersion());
    } else {
      String dataVersion = value.get();
      // The comparison is lexicographic, so a stored version that sorts after the program's
      // version stops initialisation with an exception.
      if (!Version.isCompatible(dataVersion)) {
        throw new Exception("talreren-batch-schedule 程序版本 " + Version.getVersion() + "不兼容   talreren-batch-schedule数据版本 " + dataVersion);
      }
      logger.info("当前的程序版本:" + Version.getVersion() + " 数据版本: " + dataVersion);
    }
  }

  public boolean exists(String path) throws LOResourceException {
    return zkResourceManager.exists(new ResourceURL("zk://" + getCurRootPath() + path));
  }

  public void set(String path, String vaule) throws LOResourceException {
    zkResourceManager.set(new ZookeeperResource(new ResourceURL("zk://" + getCurRootPath() + path), vaule));
    // Line separators are stripped so that a multi-line value fits on one debug line.
    if (logger.isDebugEnabled()) {
      logger.debug("zk_set path:" + path + " data: "
        + StringUtils.replace(vaule, System.getProperty("line.separator"), ""));
    }
  }

  public void set(String path, String vaule, Integer version) throws LOResourceException {
    // compareAndSet passes here the version it read, and it retries when this write fails with a
    // ZooKeeper BadVersionException.
    zkResourceManager.set(new ZookeeperResource(new ResourceURL("zk://" + getCurRootPath() + path), vaule), version);
  }

  public Resource<String> get(String path) throws LOResourceException {
    return zkResourceManager.get(new ResourceURL("zk://" + getCurRootPath() + path));
  }

  /**
   * compareAndSet reads stat after this call to get the version for its conditional write.
   */
  public Resource<String> get(String path, Stat stat) throws LOResourceException {
    return zkResourceManager.get(new ResourceURL("zk://" + getCurRootPath() + path), stat);
  }

  public boolean delete(String path) throws LOResourceException {
    return zkResourceManager.delete(new ResourceURL("zk://" + getCurRootPath() + path));
  }

  public List<String> getChildrenWithoutLockItem(String path) throws LOResourceException {
    List<ResourceURL> children = zkResourceManager.getChildren(new ResourceURL("zk://" + getCurRootPath() + path));
    List<String> paths = new ArrayList<>();
    for (ResourceURL child : children) {
      String realUrl = child.getRealUrl();
      // Children whose URL contains __WRIT__ or __READ__ are skipped, and listSubTreeBFS walks the
      // tree through this filtered listing.
      if (StringUtils.contains(realUrl, "__WRIT__") || StringUtils.contains(realUrl, "__READ__")) {
        continue;
      }

      // Only the last segment is kept: a child URL ending in /tasks/t1 yields t1.
      paths.add(realUrl.substring(realUrl.lastIndexOf("/") + 1));
    }

    return paths;
  }

  public List<String> getChildren(String path) throws LOResourceException {
    List<ResourceURL> children = zkResourceManager.getChildren(new ResourceURL("zk://" + getCurRootPath() + path));
    List<String> paths = new ArrayList<>();
    for (ResourceURL child : children) {
      String realUrl = child.getRealUrl();
      paths.add(realUrl.substring(realUrl.lastIndexOf("/") + 1));
    }

    return paths;
  }

  public List<String> getFullChildrenPath(String path) throws LOResourceException {
    List<ResourceURL> children = zkResourceManager.getChildren(new ResourceURL("zk://" + getCurRootPath() + path));
    List<String> paths = new ArrayList<>();
    for (ResourceURL child : children) {
      // Unlike the other listings, this keeps the full real URL and filters out no children.
      paths.add(child.getRealUrl());
    }

    return paths;
  }

  public void add(String path, String vaule) throws LOResourceException {
    this.set(path, vaule);
  }

  public void createEphemeralPath(String path, String vaule) throws LOResourceException {
    // In ephemeral mode the node is tied to the ZooKeeper session, so ZooKeeper removes it when
    // that session ends.
    zkResourceManager.setWithEphemeralMode(
      new ZookeeperResource(new ResourceURL("zk://" + getCurRootPath() + path), vaule)
    );
  }

  public void addTreeListener(String path, TreeResourceChangeListener<String> listener) throws LOResourceException {
    zkResourceManager.addTreeListener(new ResourceURL("zk://" + getCurRootPath() + path), listener);
  }

  public void removeTreeListener(String path, TreeResourceChangeListener<String> listener)
    throws LOResourceException {
    zkResourceManager.removeTreeListener(new ResourceURL("zk://" + getCurRootPath() + path), listener);
  }

  public void addNodeListener(String path, ResourceChangeListener<String> listener) throws LOResourceException {
    zkResourceManager.addListener(new ResourceURL("zk://" + getCurRootPath() + path), listener);
  }

  public void removeNodeListener(String path, ResourceChangeListener<String> listener) throws LOResourceException {
    // The listener is removed by its name, not by the instance passed in.
    zkResourceManager.removeListener(new ResourceURL("zk://" + getCurRootPath() + path), listener.getName());
  }

  public ZKInterProcessReadWriteLock createZkRWLock(String path) throws LOResourceException {
    return zkResourceManager.getInterProcessReadWriteLock(new ResourceURL("zk://" + getCurRootPath() + path));
  }

  /**
   * Returns pathRoot followed by all of its descendants in breadth-first order, each relative to
   * the group root, so a parent always comes before its children: /a with child b and grandchild c
   * gives [/a, /a/b, /a/b/c].
   */
  public List<String> listSubTreeBFS(String pathRoot) throws LOResourceException {
    Deque<String> queue = new LinkedList<>();
    List<String> tree = new ArrayList<String>();

    queue.add(pathRoot);
    tree.add(pathRoot);

    while (true) {
      String node = queue.pollFirst();
      // pollFirst returns null once the queue is empty, which ends the walk.
      if (node == null) {
        break;
      }

      List<String> children = getChildrenWithoutLockItem(node);
      for (String child : children) {
        String childPath = node + "/" + child;
        queue.add(childPath);
        tree.add(childPath);
      }
    }

    return tree;
  }

  /**
   * Returns the held write locks of the whole subtree, keyed by relative path; the caller later
   * hands this map to releaseLocks.
   */
  public Map<String, ZKInterProcessReadWriteLock> lockWholeTree(String rootPath) throws LOResourceException {
    Map<String, ZKInterProcessReadWriteLock> lockedMap = Maps.newHashMap();

    try {
      List<String> tree = listSubTreeBFS(rootPath);
      Map<String, ZKInterProcessReadWriteLock> allLocks = Maps.newHashMap();
      // Every lock object is created before any lock is acquired, so a listing or creation error
      // fails while nothing is held.
      for (String path : tree) {
        ZKInterProcessReadWriteLock lock = createZkRWLock(path);
        allLocks.put(path, lock);
      }

      // Locks are acquired in HashMap iteration order, not in the breadth-first order of tree, and
      // each write lock waits at most 200 ms.
      for (Map.Entry<String, ZKInterProcessReadWriteLock> entry : allLocks.entrySet()) {
        boolean locked = entry.getValue().writeLock().acquire(200, TimeUnit.MILLISECONDS);
        if (locked) {
          lockedMap.put(entry.getKey(), entry.getValue());
        } else {
          // A timeout becomes an exception so that the catch block below undoes the partial
          // locking.
          throw new LoBatchException(entry.getKey() + "lock failed! exit");
        }
      }
    } catch (Exception e) {
      logger.error("rootPath:" + rootPath);
      logger.error("尝试对rootPath节点开始的tree全部加锁失败 ", e);

      // lockedMap holds only the locks actually acquired, and each entry is removed after its
      // release succeeds, so the entries left when a release fails are the ones logged as
      // unreleased.
      Iterator<Map.Entry<String, ZKInterProcessReadWriteLock>> iter = lockedMap.entrySet().iterator();
      while (iter.hasNext()) {
        try {
          iter.next().getValue().writeLock().release();
          iter.remove();
        } catch (Exception e1) {
          logger.error("未释放的锁列表：" + JSON.toJSONString(lockedMap.keySet()));
          logger.error("释放所有锁失败，需要后续处理，可能需要停止此jvm强制释放!", e1);
        }
      }
      // The original exception is only logged; callers receive a new exception that names
      // rootPath.
      throw new LoBatchException("Lock Tree Fail rootPath:" + rootPath);
    }

    return lockedMap;
  }

  /**
   * A null or empty map is rejected with an exception; every lock is tried, and the last release
   * that failed is thrown after the loop.
   */
  public void releaseLocks(Map<String, ZKInterProcessReadWriteLock> locks) throws LoBatchException, LOResourceException {
    if (locks == null || locks.size() <= 0) {
      throw new LoBatchException("需要释放的 locks 为空");
    }
    LOResourceException failed = null;
    for (Map.Entry<String, ZKInterProcessReadWriteLock> entry : locks.entrySet()) {
      try {
        entry.getValue().writeLock().release();
      } catch (LOResourceException e) {
        // Only LOResourceException is collected; any other exception from a release leaves the
        // loop at once and skips the remaining locks.
        failed = e;
      }
    }
    if (failed != null) {
      throw failed;
    }
  }

  /**
   * Optimistic update: the write is conditioned on the version read, and a version conflict
   * retries at once; any other failure is thrown as LoBatchException.
   */
  public void compareAndSet(String path, DataUpdater updater) {
    boolean retry;
    do {
      retry = false;
      try {
        Stat stat = new Stat();
        String oldData = get(path, stat).get();
        // The updater runs again after each conflict, so it must compute its result from the data
        // passed in alone.
        String newData = updater.update(oldData);
        set(path, newData, stat.getVersion());
      } catch (Exception e) {
        // A conflict is recognised only when BadVersionException is the direct cause of the caught
        // exception, and the loop has no retry limit.
        if (!(e.getCause() instanceof KeeperException.BadVersionException)) {
          throw new LoBatchException("compareAndSet failed path:" + path, e);
        }
        retry = true;
      }
    } while (retry);
  }

  public static String getParentPath(String path) {
    // The path is cut at the last slash: /a/b gives /a, /a gives the empty string, and a path with
    // no slash is returned unchanged.
    return StringUtils.substringBeforeLast(path, "/");
  }

  public void addConnectionStateListener(ZKConnectionStateListener listener) {
    zkResourceManager.addConnectionStateListener(listener);
  }


  public void removeConnectionStateListener(ZKConnectionStateListener listener) {
    zkResourceManager.removeConnectionStateListener(listener);
  }


  /**
   * Receives the node's current data and returns the value to store; compareAndSet may call it
   * more than once for one update.
   */
  interface DataUpdater {
    public String update(String currentData);
  }
}
