/*
 * Checks a system's configured batch task definitions against the Spring beans that implement
 * ISchedule, registers itself with LoScheduleManagerFactory under the system key, and passes
 * manual run, rerun and query requests on to that factory. systemName, taskDefs and the factory
 * must be set before init runs. init must run before getTaskDef or destroy, since both use the key
 * it sets. The definitions are checked before registration, so an invalid configuration throws and
 * is never registered.
 */
package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.LoScheduleManagerFactory;
import cn.talreren.batch.schedule.ScheduleUtil;
import cn.talreren.exception.LOException;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 任务模块的通用化设计
 * 采用bean托底,根据Taskdefs模块的配置，
 * 提供各种方式，完成任务自管理。
 *
 */

public class BatchModuleManager implements DisposableBean {

	private transient Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Spring fills this map with every ISchedule bean, keyed by bean name; each bean name in the
	 * task definitions is looked up here.
	 */
	@Autowired
	private transient Map<String, ISchedule> dealbeans;
	

	public Map<String, ISchedule> getDealbeans() {
		return dealbeans;
	}
	
	private String systemName;
	private List<ScheduleTaskItem> taskDefs;
	private transient LoScheduleManagerFactory loScheduleManagerFactory;

	/**
	 * Stays null until init; generateSysKey returns its argument unchanged, so this ends up equal
	 * to systemName.
	 */
	private String systemKey;

	/**
	 * checkBeanDef throws on the first bad definition, so registration and the success log happen
	 * only for a fully valid configuration.
	 */
	public void init() throws LoBatchException, LOException {
		checkBeanDef(this.taskDefs);
		// 把当前管理器注册到factory中
		this.systemKey = BatchModuleManager.generateSysKey(this.getSystemName());
		loScheduleManagerFactory.registProdAndDealBeansForServer(this.systemKey, this);
		logger.info("BatchModuleManager-Init..... RegistDealBeanForSystem " + this.systemKey + " Success");
	}

	@Override
	public void destroy() throws Exception {
		// A failed unregistration is only logged as an error; destroy does not throw for it.
		boolean succ = loScheduleManagerFactory.unRegistSystemBatchManager(this.systemKey);
		if (succ) {
			logger.info("BatchModuleManager-destroy " + this.systemKey + " Success");
		} else {
			logger.error("BatchModuleManager-destroy " + this.systemKey + " Fail");
		}
	}

	/**
	 * Walks every top-level definition and every subtask, throwing LoBatchException for the first
	 * rule broken; taskDefs must be set first, since a null list fails the loop.
	 */
	private void checkBeanDef(List<ScheduleTaskItem> taskDefs) {

		for (ScheduleTaskItem scheduleTaskItem : taskDefs) {
			// Only items without subtasks must name a deal bean, and that name must be a key in
			// dealbeans.
			if (scheduleTaskItem.getSubtasks() == null) {
				// 校验scheduleTaskItem的属性
				if (StringUtils.isEmpty(scheduleTaskItem.getDealBeanName())) {
					throw new LoBatchException(scheduleTaskItem.getTaskName() + " DealBeanName "+"未初始化定义!");
				} else if (dealbeans.get(scheduleTaskItem.getDealBeanName()) == null) {// 注意Bean一定是加入到Spring管理下
					throw new LoBatchException(scheduleTaskItem.getDealBeanName() + " bean不存在");
				}

			}

			// Optional hook beans are skipped when the name is empty; a name absent from dealbeans
			// yields null, which fails instanceof, so a missing bean and a bean of the wrong type
			// are rejected alike.
			if (!StringUtils.isEmpty(scheduleTaskItem.getDivideTaskBean())
					&& !(dealbeans.get(scheduleTaskItem.getDivideTaskBean()) instanceof IDivideTaskFunc)) {
				throw new LoBatchException(scheduleTaskItem.getDivideTaskBean() + "未实现IDivideTaskFunc");
			}

			if (!StringUtils.isEmpty(scheduleTaskItem.getBeforeExecutingBean())
					&& !(dealbeans.get(scheduleTaskItem.getBeforeExecutingBean()) instanceof IScheduleBeforeExecuting)) {
				throw new LoBatchException(scheduleTaskItem.getBeforeExecutingBean() + "未实现IScheduleBeforeExecuting");
			}

			if (!StringUtils.isEmpty(scheduleTaskItem.getFinishedBean())
					&& !(dealbeans.get(scheduleTaskItem.getFinishedBean()) instanceof IScheduleFinished)) {
				throw new LoBatchException(scheduleTaskItem.getFinishedBean() + "未实现IScheduleFinished");
			}

			// Dynamic items also get their gen-param bean checked against IScheduleGenParam.
			if (scheduleTaskItem instanceof ScheduleDynamicTaskItem) {
				ScheduleDynamicTaskItem bean = (ScheduleDynamicTaskItem) scheduleTaskItem;
				if (StringUtils.isNotEmpty(bean.getGenParamBean())
						&& !(dealbeans.get(bean.getGenParamBean()) instanceof IScheduleGenParam)) {// TODO
																									// 通用检测也迁移到抽象Scheduletaskitem中处理
					throw new LoBatchException(bean.getGenParamBean() + "未实现" + "IScheduleGenParam！");
				}
			}

			// Unlike top-level items, each subtask's deal bean is required and must implement
			// IScheduleTaskDealSingle; a null lookup fails the first test before instanceof is
			// reached.
			if (null != scheduleTaskItem.getSubtasks()) {
				// 校验subtasks每一项
				for (SubScheduleTaskItem subitem : scheduleTaskItem.subtasks) {
					if (StringUtils.isNotEmpty(subitem.getGenParamBean())
							&& !(dealbeans.get(subitem.getGenParamBean()) instanceof IScheduleGenParam)) {// TODO 通用检测也迁移到抽象Scheduletaskitem中处理
						throw new LoBatchException(
								subitem.getTaskName() + ":" + subitem.getGenParamBean() + "未实现" + "IScheduleGenParam！");
					}

					if (dealbeans.get(subitem.getDealBeanName()) == null
							|| !(dealbeans.get(subitem.getDealBeanName()) instanceof IScheduleTaskDealSingle)) {
						throw new LoBatchException(
								subitem.getTaskName() + ":" + subitem.getDealBeanName() + "未实现" + "IScheduleTaskDealSingle！");

					}

					if (!StringUtils.isEmpty(subitem.getBeforeExecutingBean())
							&& !(dealbeans.get(subitem.getBeforeExecutingBean()) instanceof IScheduleBeforeExecuting)) {
						throw new LoBatchException(
								subitem.getBeforeExecutingBean() + "未实现IScheduleBeforeExecuting");
					}
					if (StringUtils.isNotEmpty(subitem.getFinishedBean())
							&& !(dealbeans.get(subitem.getFinishedBean()) instanceof IScheduleFinished)) {
						throw new LoBatchException(
								subitem.getTaskName() + ":" + subitem.getFinishedBean() + "未实现" + "IScheduleFinished！");
					}
				}

				// 若存在subtasks,另外还需要校验同sequence逻辑上，前置执行和finishbean需要均是null
				checkSubtasksFinishBean(scheduleTaskItem);
			}
		}
	}

	/**
	 * Groups subtasks by sequence and rejects any group of two or more in which a member names a
	 * before-executing or finished bean, counting whitespace-only names as absent (isNotBlank).
	 * For sequences 1, 2, 2, the second subtask with sequence 2 joins an existing list, so both
	 * members of that list are checked. A lone subtask in its sequence may keep its hooks.
	 */
	private void checkSubtasksFinishBean(ScheduleTaskItem scheduleTaskItem) {
		List<SubScheduleTaskItem> subtasks = scheduleTaskItem.getSubtasks();
		SortedMap<String, List<SubScheduleTaskItem>> sortMap = Maps.newTreeMap(new Comparator<String>() {//从小到大排序 
			@Override
			public int compare(String o1, String o2) {
					// Keys are compared as ints, so "9" sorts before "10"; a sequence that does
					// not parse as an int makes parseInt throw NumberFormatException.
					return Integer.parseInt(o1) - Integer.parseInt(o2);
			}});
		
		for (SubScheduleTaskItem task : subtasks) {
			List<SubScheduleTaskItem> lists = sortMap.get(task.getSequence().toString());
			if(null == lists) {
				lists = Lists.newArrayList();
				lists.add(task);
				sortMap.put(task.getSequence().toString(), lists);
			} else {
				// The newly added subtask is checked along with the earlier ones, so the first of
				// a pair is caught even when only it carries a hook.
				lists.add(task);
				
				for (SubScheduleTaskItem item : lists) {
					if(StringUtils.isNotBlank(item.getBeforeExecutingBean()) || StringUtils.isNotBlank(item.getFinishedBean())) {
						String errmsg = "对于有相同sequence的情况，subtask:" + item.getDealBeanName() + " 任务不能配置前置或者后置任务执行的bean";
						logger.error(errmsg);
						throw new LoBatchException(errmsg);
					}
				}
			}
		}

	}

	public void setLoScheduleManagerFactory(LoScheduleManagerFactory loScheduleManagerFactory) {
		this.loScheduleManagerFactory = loScheduleManagerFactory;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * Returns the name itself, so a null systemName gives a null key.
	 */
	public static String generateSysKey(String name) {
		return name;
	}

	public List<ScheduleTaskItem> getTaskDefs() {
		return taskDefs;
	}

	public void setTaskDefs(List<ScheduleTaskItem> taskDefs) {
		this.taskDefs = taskDefs;
	}

	/**
	 * 手动产生定义任务并且执行
	 */
	public String manualGenTaskAndExecute(String systemName, String taskName, String date, String runkey,
			String context) throws LoBatchException {
		// The checks run in order and the first one that fails throws: the system name must equal
		// this manager's, taskName and runkey must be non-empty, and date must be non-empty, pass
		// chkDatePattern and not sort after today's date string. The date test compares strings,
		// so it follows calendar order only when both strings use the same fixed-width pattern.
		if (!StringUtils.equals(this.systemName, systemName)) {
			String msg = "尝试调用的" + systemName + "的服务，和当前system:" + this.getSystemName() + "不匹配.";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(taskName)) {
			String msg = "taskName传入值不能为空";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(date) || !ScheduleUtil.chkDatePattern(date)
				|| ScheduleUtil.getDateString(new Date()).compareTo(date) < 0) {// date不能大于当前日期
			String msg = "Date传入值不能为空,必须符合yyyyMMdd，且不能比当前系统日期大. date:" + date;
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(runkey)) {
			String msg = "runkey传入值不能为空";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else {
			try {
				logger.debug("manualGenTaskAndExecute " + systemName + "," + taskName + "," + date + "," + runkey + ","
						+ context);
				// Returns whatever the factory returns; a failure there is logged and rethrown
				// unchanged.
				return loScheduleManagerFactory.manualGenTaskAndExecute(systemName, taskName, date, runkey, context);
			} catch (Exception e) {
				logger.error("调用出错", e);
				throw e;
			}
		}
	}

	/**
	 * 手动强制重新触发执行
	 */
	public void manualReInvokeExecution(String systemName, String taskName, String date, String runkey, String uniqSeq)
			throws LoBatchException {
		// Unlike manualGenTaskAndExecute, this does not compare systemName with this manager's and
		// does not run chkDatePattern; it also requires uniqSeq.
		if (StringUtils.isEmpty(taskName)) {
			String msg = "taskName传入值不能为空";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(date) || ScheduleUtil.getDateString(new Date()).compareTo(date) < 0) {// date不能大于当前日期
			String msg = "Date传入值不能为空,或者不能比当前系统日期大";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(runkey)) {
			String msg = "runkey传入值不能为空";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else if (StringUtils.isEmpty(uniqSeq)) {
			String msg = "uniqSeq传入值不能为空";
			logger.error(msg);
			throw new LoBatchException(msg);
		} else {
			try {
				logger.debug("manualReInvokeExecution " + systemName + "," + taskName + "," + date + "," + runkey + ","
						+ uniqSeq);
				loScheduleManagerFactory.manualReInvokeTask(systemName, taskName, date, runkey, uniqSeq);
			} catch (Exception e) {
				logger.error("调用出错", e);
				throw e;
			}
		}
	}

	/**
	 * 手动查询任务执行信息
	 * 
	 * @throws LoBatchException
	 */
	public String manualQryExecutionInfo(String systemName, String taskName, String date, String runkey, String uniqSeq)
			throws LoBatchException {
		try {
			// There is no local argument check here; the factory's exception is logged and then
			// rethrown.
			return loScheduleManagerFactory.manualQryExecutionInfo(systemName, taskName, date, runkey, uniqSeq);
		} catch (Exception e) {
			logger.error("调用出错", e);
			throw e;
		}
	}

	/**
	 * 获取任务定义,任务模块静态部分定义
	 * 
	 * @param taskName
	 * @return
	 */
	public ScheduleTaskItem getTaskDef(String taskName) {

		try {
			// Uses systemKey, so this only finds definitions after init has registered this
			// manager.
			return loScheduleManagerFactory.getSystemTaskDefs(this.systemKey, taskName);
		} catch (Exception e) {
			logger.error("调用出错", e);
			throw e;
		}

	}
	
	public Boolean manualQryExecutionStepPartialDone( String systemName, String taskName, String date, String runkey, String uniqSeq, String divParam, String step) throws LoBatchException {
		try {
			// Passes every argument through unchanged and returns the factory's Boolean, which may
			// be null.
			return loScheduleManagerFactory.qryTaskStepPartialDone(systemName, taskName, date, runkey, uniqSeq, divParam, step);
		} catch (Exception e) {
			logger.error("调用出错", e);
			throw e;
		}
		
	}

}
