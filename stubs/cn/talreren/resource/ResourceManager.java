// Stand-in for the maker's framework (cn.talreren.resource), which no registry serves.
package cn.talreren.resource;

/**
 * A store of resources of type T, registered by scheme in StaticResourceManagerUtil.
 */
public interface ResourceManager<T> {
}
