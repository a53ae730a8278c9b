// Stand-in for the maker's framework (cn.talreren.resource.listener), which no registry serves.
package cn.talreren.resource.listener;

/**
 * Told the new value of one resource each time it changes; known to its manager by getName().
 */
public interface ResourceChangeListener<T> {
	String getName();

	void onResourceChanged(T value);
}
