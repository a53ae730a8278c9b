// Stand-in for the maker's framework (cn.talreren.common), which no registry serves.
package cn.talreren.common;

public enum LifecycleState {
	STARTED
}
