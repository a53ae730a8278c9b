// Stand-in for the maker's framework (cn.talreren.resource.listener), which no registry serves.
package cn.talreren.resource.listener;

/**
 * Told of every node added, updated or removed in a watched tree. The path starts at the watched
 * node's own name; on REMOVED the data is the node's last value.
 */
public interface TreeResourceChangeListener<T> {
	enum EventType {
		ADDED, UPDATED, REMOVED
	}

	void onResourceChanged(EventType type, String path, T data);
}
