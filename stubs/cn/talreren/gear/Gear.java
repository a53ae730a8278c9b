// Stand-in for the maker's framework (cn.talreren.gear), which no registry serves. A gear is a
// module loaded by the box, the host program; none is loaded here.
package cn.talreren.gear;

import cn.talreren.common.LifecycleState;
import cn.talreren.common.Log4j2Configurer;

public class Gear {
	private String name;
	private LifecycleState state;
	// Read by reflection in GearRegistryExt.
	private ClassLoader gearClassLoader;
	private Log4j2Configurer gearLog4j2Configurer;

	public String getName() {
		return name;
	}

	public LifecycleState getState() {
		return state;
	}
}
