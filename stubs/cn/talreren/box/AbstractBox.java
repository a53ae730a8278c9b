// Stand-in for the maker's framework (cn.talreren.box), which no registry serves: the box is the
// host program that loads gears. Its private members are read by reflection in GearRegistryExt.
package cn.talreren.box;

import cn.talreren.common.Log4j2Configurer;

import java.util.Collections;

public abstract class AbstractBox {
	private Log4j2Configurer log4j2Configurer = new Log4j2Configurer();

	/**
	 * No gears are configured in this stand-in.
	 */
	@SuppressWarnings("unused")
	private BoxConfigAttrs getBoxConfigAttrs() {
		return new BoxConfigAttrs(Collections.<String>emptyList());
	}
}
