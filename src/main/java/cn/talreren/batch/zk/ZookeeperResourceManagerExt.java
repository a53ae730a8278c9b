/*
 * Subclass of ZookeeperResourceManager that declares only a constructor, which passes the resource
 * attributes straight to the parent.
 */
package cn.talreren.batch.zk;

import cn.talreren.resource.ResourceAttrs;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.zookeeper.ZookeeperResourceManager;

public class ZookeeperResourceManagerExt extends ZookeeperResourceManager {

     public ZookeeperResourceManagerExt(ResourceAttrs attrs) throws ResourceLifecycleException {
          super(attrs);
     }

}
