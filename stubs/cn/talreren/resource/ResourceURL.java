// Stand-in for the maker's framework (cn.talreren.resource), which no registry serves.
package cn.talreren.resource;

/**
 * "zk://a/b" names the ZooKeeper node /a/b.
 */
public class ResourceURL {
	private final String url;

	public ResourceURL(String url) {
		this.url = url;
	}

	public String getRealUrl() {
		return "/" + url.substring(url.indexOf("://") + 3);
	}

	@Override
	public String toString() {
		return url;
	}
}
