// Stand-in for the maker's framework (cn.talreren.resource.zookeeper), which no registry serves.
package cn.talreren.resource.zookeeper;

/**
 * Told of the ZooKeeper client's connection states, as Curator reports them.
 */
public interface ZKConnectionStateListener {
	enum ConnectionState {
		CONNECTED, SUSPENDED, RECONNECTED, LOST, READ_ONLY
	}

	void stateChanged(ConnectionState newState);
}
