// Stand-in for the maker's framework (cn.talreren.resource), which no registry serves.
package cn.talreren.resource;

/**
 * Settings of a resource manager: for ZooKeeper, the connect string (host:port[,host:port]).
 */
public class ResourceAttrs {
	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
