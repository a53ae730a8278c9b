/*
 * Runs the deal, before-executing and finished beans registered for a product, each looked up by
 * name in the schedule manager factory's bean map. Every entry point checks the factory, finds the
 * bean, switches the thread context class loader to the bean's loader and copies the task
 * definition's properties into the request. It then either calls the bean's proxy method directly
 * or goes through invokeActionforLog, which wraps one InvokeAction with entry, response, error and
 * exit log lines and an NDC entry. The previous context class loader is restored in a finally
 * block.
 */
package cn.talreren.batch.schedule.service;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.exceptions.LoBatchNoBeanException;
import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.module.BeforeExecutingReq;
import cn.talreren.batch.schedule.module.DealBeanJobRequest;
import cn.talreren.batch.schedule.module.DealBeanJobResponse;
import cn.talreren.batch.schedule.module.FinishBeanRequest;
import cn.talreren.batch.schedule.module.IDivideTaskFunc;
import cn.talreren.batch.schedule.module.IGenNDCStr;
import cn.talreren.batch.schedule.module.ISchedule;
import cn.talreren.batch.schedule.module.IScheduleBeforeExecuting;
import cn.talreren.batch.schedule.module.IScheduleFinished;
import cn.talreren.batch.schedule.module.IScheduleFinishedProxy;
import cn.talreren.batch.schedule.module.IScheduleGenParam;
import cn.talreren.batch.schedule.module.IScheduleProxy;
import cn.talreren.batch.schedule.module.IScheduleTaskDealSingle;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.gear.Gear;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 
 * <p>
 * Describe me:封装的任务处理执行器， 在这里要实现带log的任务进出
 * </p>
 * 
 */
public class SystemDealBeanInvoker {

	/**
	 * Each constant casts the schedule bean and the request to the types its call needs and
	 * returns the result under an unchecked cast, so a bean or request of the wrong type fails
	 * with ClassCastException at call time.
	 */
	public enum InvokeAction{
		DEALJOB() {

			@Override
			@SuppressWarnings("unchecked")
			<T, F> T doAction(ISchedule function, F req) throws Exception {
				return (T) ((IScheduleTaskDealSingle) function)
						.execute((DealBeanJobRequest) req);
			}
		},
		BEFOREEXE() {
			@Override
			@SuppressWarnings("unchecked")
			<T, F> T doAction(ISchedule function, F req) {
				return (T) ((IScheduleBeforeExecuting) function)
						.beforeExecuting((BeforeExecutingReq) req);
			}
		},
		FINISH() {

			@Override
			@SuppressWarnings("unchecked")
			<T, F> T doAction(ISchedule function, F req) {
				// 这里要变成finished
				return (T) ((IScheduleFinished) function)
						.finished((FinishBeanRequest) req);
			}
		},
		/**
		 * DIVIDE ignores the request and calls divideTask with no argument.
		 */
		DIVIDE() {
			@Override
			@SuppressWarnings("unchecked")
			<T, F> T doAction(ISchedule function, F req) {
				return (T) ((IDivideTaskFunc) function).divideTask();
			}
		},
		GENPARAM() {

			@Override
			@SuppressWarnings("unchecked")
			<T, F> T doAction(ISchedule function, F req) {
				return (T) ((IScheduleGenParam) function)
						.genTaskParameter((DealBeanJobRequest) req);
			}
		};

		abstract <T, F> T doAction(ISchedule function, F req) throws Exception;
	}

	/**
	 * Set only by the constructor; each invoke method refuses to run while it is null.
	 */
	LoScheduleManagerFactory factory;

	public DealBeanJobResponse invoke(String prodName,
			DealBeanJobRequest req) throws Exception {

		if (factory == null) {
			throw new LoBatchException("SystemDealBeanInvoke未成功初始化loScheduleManagerFactory,无法调用");
		}

		Map<String, Map<String, ISchedule>> map = factory
				.getSystemDealBeanMap();

		Map<String, ISchedule> dealMap = map.get(prodName);
		if (dealMap == null) {
			throw new LoBatchNoBeanException(prodName + "对应的任务实现beans已经不存在!");
		}
		// Stays null until the override succeeds, so a lookup failure before that point leaves the
		// thread's loader untouched in the finally block.
		ClassLoader oldContextClassLoader = null;
		try {
			ISchedule dealBean = dealMap.get(req.getDealBean());

			// A bean that is found under the name but has another type is reported the same way as
			// a missing one.
			if (dealBean == null || !(dealBean instanceof IScheduleTaskDealSingle)) {
				// 异常处理
				throw new LoBatchNoBeanException("dealbean " + req.getDealBean()
						+ " 不存在");
			}
			// The context loader stays switched to the bean's loader for the whole call, and the
			// previous one is restored in finally.
			oldContextClassLoader = CommonUtils
					.overrideThreadContextClassLoader(dealBean.getClass()
							.getClassLoader());
			IScheduleTaskDealSingle taskDeal = (IScheduleTaskDealSingle) dealBean;

			// Properties from the task definition for this product and task name are set on the
			// request before the bean sees it.
			req.setProps(factory.getSystemTaskDefs(prodName,
					req.getTaskName()).getProps());
			// 这里要判断，如果不是实现了代理就直接
			if (taskDeal instanceof IScheduleProxy) {
				// A proxy bean handles its own execution through _doExecute_Priv and skips the
				// logging wrapper below.
				return ((IScheduleProxy) taskDeal)._doExecute_Priv(req);
			}

			return invokeActionforLog(InvokeAction.DEALJOB, taskDeal, req);

		} finally {
			if (oldContextClassLoader != null) {
				CommonUtils
						.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> invokefinish(String prodName,
			FinishBeanRequest req) throws Exception {

		if (factory == null) {
			throw new LoBatchException("SystemDealBeanInvoke未成功初始化loScheduleManagerFactory,无法调用");
		}

		Map<String, Map<String, ISchedule>> map = factory
				.getSystemDealBeanMap();

		Map<String, ISchedule> dealMap = map.get(prodName);
		if (dealMap == null) {
			throw new LoBatchNoBeanException(prodName + "对应的任务实现beans已经不存在!");
		}

		ClassLoader oldContextClassLoader = null;
		try {
			Object dealBean = dealMap.get(req.getFinishedBean());

			if (dealBean == null || !(dealBean instanceof IScheduleFinished)) {
				// 异常处理
				throw new LoBatchNoBeanException("FinishedBean "
						+ req.getFinishedBean() + " 不存在");
			}

			oldContextClassLoader = CommonUtils
					.overrideThreadContextClassLoader(dealBean.getClass()
							.getClassLoader());

			IScheduleFinished finishedBean = (IScheduleFinished) dealBean;

			req.setProps(factory.getSystemTaskDefs(prodName,
					req.getTaskName()).getProps());
			// As in invoke, a proxy finished bean bypasses invokeActionforLog.
			if (finishedBean instanceof IScheduleFinishedProxy) {

				return ((IScheduleFinishedProxy) finishedBean)._doFinishedPriv(req);
			}

			return invokeActionforLog(InvokeAction.FINISH, finishedBean,
					req);
		} finally {
			if (oldContextClassLoader != null) {
				CommonUtils
						.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> invokebefore(String prodName,
			BeforeExecutingReq req) throws Exception {

		if (factory == null) {
			throw new LoBatchException("SystemDealBeanInvoke未成功初始化loScheduleManagerFactory,无法调用");
		}

		Map<String, Map<String, ISchedule>> map = factory
				.getSystemDealBeanMap();

		Map<String, ISchedule> dealMap = map.get(prodName);
		if (dealMap == null) {
			throw new LoBatchNoBeanException(prodName + "对应的任务实现beans已经不存在!");
		}
		ClassLoader oldContextClassLoader = null;
		try {
			Object dealBean = dealMap.get(req.getBeforeExecutingBean());

			if (dealBean == null || !(dealBean instanceof IScheduleBeforeExecuting)) {
				// 异常处理
				throw new LoBatchNoBeanException("FinishedBean "
						+ req.getBeforeExecutingBean()+" 不存在");
			}
			oldContextClassLoader = CommonUtils
					.overrideThreadContextClassLoader(dealBean.getClass()
							.getClassLoader());

			IScheduleBeforeExecuting beforeBean = (IScheduleBeforeExecuting) dealBean;
			req.setProps(factory.getSystemTaskDefs(prodName,
					req.getTaskName()).getProps());

			// Before-executing beans have no proxy path, so they always go through the logging
			// wrapper.
			return invokeActionforLog(InvokeAction.BEFOREEXE, beforeBean, req);
		} finally {
			if (oldContextClassLoader != null) {
				CommonUtils
						.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeActionforLog(InvokeAction action,
			ISchedule function, IGenNDCStr genNdc) throws Exception {
		// The gear is found from the function's class loader; when none matches, getGearLogger
		// falls back to the box's logger configuration.
		Gear gear = GearRegistryExt.getGearByClassloader(function
				.getClass().getClassLoader());

		Object logger = GearRegistryExt.getGearLogger(gear,
				function.getClass());
		// The logger's class comes from another loader, so debug and error are found by reflection
		// on its declared methods and are called through invoke.
		Method logDebugMethod = logger.getClass().getDeclaredMethod("debug",
				String.class);
		logDebugMethod.setAccessible(true);

		Method logErrorMethod = logger.getClass().getDeclaredMethod("error",
				String.class, Throwable.class);
		logErrorMethod.setAccessible(true);

		// NDC is loaded through the function's loader, the same loader used to build the logger.
		Class<?> ndc = function.getClass().getClassLoader()
				.loadClass("org.slf4j.NDC");
		Method push = ndc.getDeclaredMethod("push", String.class);
		Method pop = ndc.getDeclaredMethod("pop");

		String s = genNdc.genNDCStr();
		// For example, DEALJOB with NDC string s gives log lines that start with
		// Batch_DEALJOB_Method Enter: s, then Response or Exception, then Exit.
		String methodStr = "Batch_" + action.toString() + "_Method ";
		try {
			push.invoke(null, s);
			logDebugMethod.invoke(logger, methodStr + "Enter: " + s);

			T res = action.doAction(function, genNdc);

			logDebugMethod.invoke(logger, methodStr + "Response: " + s
					+ ",response:"
					+ (res == null ? "NULL" : res.toString()));

			return res;
		} catch (Throwable e) {
			logErrorMethod.invoke(logger, methodStr + "Exception: " + s, e);
			throw e;
		} finally {
			// Exit is logged before pop, so the exit line is written while the NDC entry is still
			// pushed.
			logDebugMethod.invoke(logger, methodStr + "Exit: " + s);
			pop.invoke(null);
		}
	}

	public SystemDealBeanInvoker(LoScheduleManagerFactory factory) {
		super();
		this.factory = factory;
	}

}
