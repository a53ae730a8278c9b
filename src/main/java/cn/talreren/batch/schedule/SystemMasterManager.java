/*
 * Tracks, per system name, whether this server is master, using ephemeral ZooKeeper nodes under
 * masterPath whose data is this server's id. A server becomes master by creating the system's node
 * first, under a write lock on masterPath. The in-memory map records the outcome and is the only
 * thing checkSystemMaster reads. masterHasGone and reCheckAndTrySetSystemMaster re-run the same
 * check for systems already in the map.
 */
package cn.talreren.batch.schedule;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.zk.ZKManager;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMasterManager {
	private ConcurrentHashMap<String, Boolean> systemMasterMap;

	private ZKManager zkManager;
	private String masterPath;
	private String curServer;

	private Logger logger = LoggerFactory.getLogger(getClass());

	public void registerSystemForMaster(String systemName)  {
		try {
			// putIfAbsent keeps an existing true entry before the election is tried; a ZooKeeper
			// error forces the entry to false.
			systemMasterMap.putIfAbsent(systemName, false);
			checkAndSetSystemasMaster(systemName);
		} catch (LOResourceException e) {
			logger.error("登记systemMaster节点异常！",e);
			systemMasterMap.put(systemName, false);
		}
	}

	public void unregisterSystemForMaster(String systemName){
		// The node is deleted only if this server had recorded itself as master, so a node created
		// by another server is left alone.
		Boolean preStatus = systemMasterMap.remove(systemName);
		String systemPath = masterPath + "/" + systemName;
		if(preStatus != null && preStatus ){
			try {
				zkManager.delete(systemPath);
				logger.debug("删除 "+systemName+"-"+curServer+" in systemMasterMap成功");
			} catch (LOResourceException e) {
				logger.error("删除 "+systemName+"-"+curServer+" in systemMasterMap 失败",e);
			}
		}
	}
	
	public Boolean checkSystemMaster(String systemName) {
		Boolean ismaster = systemMasterMap.get(systemName);
		// Unknown systems report false instead of null.
		return ismaster != null ? ismaster : false;
	}

	public SystemMasterManager(ZKManager zkManager, String masterPath,
			String curServer) {
		this.zkManager = zkManager;
		this.curServer = curServer;
		this.masterPath = masterPath;
		this.systemMasterMap = new ConcurrentHashMap<String, Boolean>();
	}

	public void masterHasGone(String path, String data) {
		try{
			// The system name is the last path segment, so masterPath/sysA gives sysA.
			String systemName = StringUtils.substringAfterLast(path, "/");
			if (!systemMasterMap.containsKey(systemName)) {
				logger.info(systemName+" 在本机不存在，不继续处理。");
				return;
			}
			this.checkAndSetSystemasMaster(systemName);
		}catch(LOResourceException e){
			logger.error("处理Master节点更新，失败！！！",e);
		}
	}

	private void checkAndSetSystemasMaster(String systemName)throws LOResourceException {
		String masterServerPath = this.masterPath + "/" + systemName;
		ZKInterProcessReadWriteLock masterRwLock = zkManager
				.createZkRWLock(this.masterPath);
		// If the node already exists, nothing here changes the map entry. Otherwise the check is
		// repeated under the lock, so two servers cannot both create the node.
		if (!zkManager.exists(masterServerPath)) {
			masterRwLock.writeLock().acquire();
			try {
				if (!zkManager.exists(masterServerPath)) {
					// The ephemeral node disappears when this server's ZooKeeper session ends,
					// letting another server win the next check.
					zkManager.createEphemeralPath(masterServerPath,
							this.curServer);
					systemMasterMap.put(systemName, true);
					logger.info(systemName + "-CUR_MASTER 设置为: " + this.curServer);
				} else {
					// If the existing node holds this server's id, the map entry is left as it is.
					if (!this.curServer.equals(zkManager.get(masterServerPath).get())) {
						systemMasterMap.put(systemName, false);
					}
					logger.info("CUR_MASTER 节点已经存在 : "
							+ zkManager.get(masterServerPath).get());
				}
			} catch (LOResourceException e) {
				logger.error("checkAndSetSystemasMaster " + systemName
						+ " Fail", e);
				// LoBatchException is unchecked and not an LOResourceException, so it passes
				// through the catch blocks of the callers in this class.
				throw new LoBatchException(e);
			} finally {
				masterRwLock.writeLock().release();
			}
		}
		
	}
	
	public void reCheckAndTrySetSystemMaster(){
		Iterator<Map.Entry<String, Boolean>> itor = systemMasterMap.entrySet().iterator();
		while(itor.hasNext()){
			Map.Entry<String, Boolean> entry = itor.next();
			// Only entries already true are rechecked: a node that still exists is left alone, and
			// a missing one is created again by this server if it gets there first.
			if(entry.getValue().equals(true))
				try {
					checkAndSetSystemasMaster(entry.getKey());
				} catch (LOResourceException e) {
					logger.error("reCheckAndTrySetSystemMaster:"+entry.getKey()+" fail",e);
				}
		}
		
	}

}
