// Stand-in for the maker's framework (cn.talreren.resource), which no registry serves.
package cn.talreren.resource;

/**
 * A value read from or written to a resource manager; get() is null for a missing resource.
 */
public interface Resource<T> {
	T get();
}
