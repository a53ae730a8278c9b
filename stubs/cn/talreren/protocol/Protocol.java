// Stand-in for the maker's framework (cn.talreren.protocol), which no registry serves.
package cn.talreren.protocol;

public enum Protocol {
	DUBBO
}
