/*
 * Reaches private members of the gear registry, of Gear instances and of the box through
 * reflection. getGearByClassloader scans the list from getAllGear for the gear whose class loader
 * matches. getGearLogger turns that gear, or the box when no gear is found, into an SLF4J logger
 * built inside the target class's own class loader. getDefGears reads the gear list from the box
 * configuration. All members are static, and the class keeps no state of its own.
 */
package cn.talreren.batch.schedule.service;

import cn.talreren.box.Box;
import cn.talreren.box.BoxConfigAttrs;
import cn.talreren.box.BoxFactory;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.Log4j2Configurer;
import cn.talreren.gear.Gear;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GearRegistryExt {

	private static final Logger logger = LoggerFactory
			.getLogger(GearRegistryExt.class);

	public static List<Gear> getAllGear() throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// getAllGears is looked up on GearRegistry itself and invoked with a null target, so it
		// must be static there.
		Method invoke = GearRegistry.class
				.getDeclaredMethod("getAllGears");

		invoke.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Gear> gears = (List<Gear>) invoke.invoke(null);
		return gears;
	}

	public static Gear getGearByClassloader(final ClassLoader classloader)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// Returns the first gear whose private gearClassLoader field equals the given loader, or
		// null when no gear matches; an exception inside the predicate, including one from a null
		// field value, is logged and counts as no match.
		Optional<Gear> opt = FluentIterable.from(getAllGear()).firstMatch(
				new Predicate<Gear>() {

					@Override
					public boolean apply(Gear input) {
						try {
							Field f = Gear.class
									.getDeclaredField("gearClassLoader");
							f.setAccessible(true);
							Object gearclassload = f.get(input);

							return gearclassload.equals(classloader);
						} catch (Exception e) {
							logger.error("getGearByClassloader fatal", e);
						}
						return false;
					}
				});

		if (opt.isPresent()) {
			return opt.get();
		}
		return null;
	}
	public static Object getGearLogger(Gear gear, Class<?> classType)
			throws Exception {
		Log4j2Configurer logConfig;

		if (gear != null) {
			Field f = Gear.class
					.getDeclaredField("gearLog4j2Configurer");
			f.setAccessible(true);
			logConfig = (Log4j2Configurer) f.get(gear);

		} else {
			logger.warn("Don't find  gear who load the "
					+ classType.getCanonicalName());
			logger.warn("Use the Box logger to log the job enter or exit!");
			// With no gear, the configurer is read from a private field declared on Box's
			// superclass, taken from the box that BoxFactory returns.
			Field f =Box.class.getSuperclass()
					.getDeclaredField("log4j2Configurer");
			f.setAccessible(true);
			logConfig = (Log4j2Configurer) f.get(BoxFactory
					.getBox());
		}
		Method method = Log4j2Configurer.class.getDeclaredMethod(
				"getCoreLoggerContext", ClassLoader.class);
		method.setAccessible(true);
		Object loggerContext = method.invoke(logConfig, classType
				.getClassLoader());
		// LoggerFactory is loaded through the class's own loader, so the logger factory used is
		// the one that class sees, not the one visible here.
		Class<?> slf4jfactory = classType.getClassLoader().loadClass(
				"org.slf4j.LoggerFactory");

		Method getILoggerFactory_Method = slf4jfactory.getDeclaredMethod("getILoggerFactory");
		Object log4jFactory = getILoggerFactory_Method.invoke(null);

		// newLogger is searched only among methods declared on the factory's concrete class, and
		// its LoggerContext parameter type is loaded by the same loader so the signature matches;
		// the logger is returned as Object because its type belongs to that other loader.
		Method newSlf4jLogger_Method = log4jFactory.getClass()
				.getDeclaredMethod(
						"newLogger",
						String.class,
						classType
								.getClassLoader()
								.loadClass(
										"org.apache.logging.log4j.spi.LoggerContext"));
		newSlf4jLogger_Method.setAccessible(true);
		return newSlf4jLogger_Method.invoke(log4jFactory,
				classType.getCanonicalName(), loggerContext);
	}
	public static List<String> getDefGears() throws ReflectiveOperationException {
		try {
			Method method = Box.class.getSuperclass()
					.getDeclaredMethod("getBoxConfigAttrs");
			method.setAccessible(true);
			BoxConfigAttrs attr = (BoxConfigAttrs) method
					.invoke(BoxFactory.getBox());

			// A missing configuration is reported as a reflection failure instead of being
			// returned as null.
			if (attr == null) {
				throw new ReflectiveOperationException("getBoxConfigAttrs不存在");
			}
			return attr.getGearList();
		} catch (NoSuchMethodException | IllegalAccessException
				| InvocationTargetException e) {
			throw e;
		}
	}
}
