// Stand-in for the maker's framework (cn.talreren.box), which no registry serves. No gears are
// loaded here.
package cn.talreren.box;

import cn.talreren.common.LifecycleState;
import cn.talreren.gear.Gear;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GearRegistry {
	private static final List<Gear> gears = new CopyOnWriteArrayList<Gear>();

	public static boolean isAllStarted() {
		for (Gear gear : gears) {
			if (gear.getState() != LifecycleState.STARTED) {
				return false;
			}
		}
		return true;
	}

	// Read by reflection in GearRegistryExt.
	@SuppressWarnings("unused")
	private static List<Gear> getAllGears() {
		return gears;
	}
}
