// Stand-in for the maker's framework (cn.talreren.common), which no registry serves.
package cn.talreren.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.LoggerContext;

/**
 * Gives the Log4j logger context of a class loader; read by reflection.
 */
public class Log4j2Configurer {

	@SuppressWarnings("unused")
	private LoggerContext getCoreLoggerContext(ClassLoader loader) {
		return LogManager.getContext(loader, false);
	}
}
