// Stand-in for the maker's framework (cn.talreren.box), which no registry serves.
package cn.talreren.box;

import java.util.List;

public class BoxConfigAttrs {
	private final List<String> gearList;

	public BoxConfigAttrs(List<String> gearList) {
		this.gearList = gearList;
	}

	public List<String> getGearList() {
		return gearList;
	}
}
