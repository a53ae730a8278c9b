/*
 * Listens to a tree of master nodes and forwards removals and updates to
 * systemMasterManager.masterHasGone with the changed path and data. Paths containing "_WRIT_" or
 * "_READ_" are dropped before anything is logged. ADDED and any other event types are ignored.
 */
package cn.talreren.batch.schedule.watcher;

import cn.talreren.batch.schedule.SystemMasterManager;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterServerWatcher implements TreeResourceChangeListener<String> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private SystemMasterManager systemMasterManager;
    private String watchPath;

    public String getWatchPath() {
        return watchPath;
    }


    public MasterServerWatcher(String path, SystemMasterManager systemMasterManager) {
        this.watchPath = path;
        this.systemMasterManager = systemMasterManager;
    }

    /**
     * master发生变化
     */
    @Override
    public void onResourceChanged(EventType type, String path, String data) {
        //去掉不必要的监听
        if (StringUtils.contains(path, "_WRIT_") || StringUtils.contains(path, "_READ_")) {
            return;
        }
        
        logger.debug("MasterServerWatcher:" + this.watchPath + " Changed " + type.name() + "..." + path + "..." + data);
        
        // REMOVED and UPDATED take the same route, so an updated master node is reported exactly
        // like a removed one.
        switch (type) {
            case REMOVED:
                masterChange(path, data);
                break;
            case UPDATED:
                masterChange(path, data);
                break;
            default:
                break;
        }
    }

    private void masterChange(String path, String data) {
        systemMasterManager.masterHasGone(path, data);
    }

    /**
     * Every instance returns the same fixed name.
     */
    public String getName() {
        return "MasterServerWatcher";
    }

    public ClassLoader getListenerClassLoader() {
        return this.getClass().getClassLoader();
    }

}
