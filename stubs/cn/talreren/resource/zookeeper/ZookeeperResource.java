// Stand-in for the maker's framework (cn.talreren.resource.zookeeper), which no registry serves.
package cn.talreren.resource.zookeeper;

import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceURL;

/**
 * The text held by one ZooKeeper node.
 */
public class ZookeeperResource implements Resource<String> {
	private final ResourceURL url;
	private final String value;

	public ZookeeperResource(ResourceURL url, String value) {
		this.url = url;
		this.value = value;
	}

	public ResourceURL getUrl() {
		return url;
	}

	@Override
	public String get() {
		return value;
	}
}
