/*
 * Holds one schedule task's configuration as strings and checks values as they are set. The cron
 * rule must parse and fire fewer than five times a minute, the runkey pattern must be a leading
 * part of yyyyMMddHHmmssSSS, and status and type must match the constants below. A task either
 * names one deal bean with its parameter or carries subtasks, and the setters keep these apart, so
 * dealBeanName and taskParameter must be set before subtasks. deepclone rebuilds a copy through
 * the same setters, and generateDefaultSubTask turns a task without subtasks into a single
 * subtask.
 */
package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.batch.schedule.ScheduleUtil;

import com.google.common.base.Splitter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * 任务项描述
 *
 */
public class ScheduleTaskItem {
	
	private static final Logger logger = LoggerFactory.getLogger(ScheduleTaskItem.class);
	
	/** runkey生成器的 模式 */
	public static final String runkeyRegx = "yyyyMMddHHmmssSSS";
	
	/**
	 * 扩展配置
	 */
	public interface EXTCONFS{
		
		/**配置某实例执行任务,示例:inst:i-g9ncijmk*/
		public final static String inst="inst";
		
		/**任意实例可执行*/
		public final static String inst_anyone="anyone";
	}
	
	/**
	 * 任务状态
	 *
	 */
	public interface taskStatus {
		
		/** 准许开启分配 */
		public final static String ENABLE = "ENABLE";
		
		/** 禁止开启分配 */
		public final static String DISABLE = "DISABLE";
	}
	
	/**
	 * 任务类型
	 *
	 */
	public interface taskTypes {
		
		/** 基于定时规则 */
		public final static String CRON = "CRON";
		
		/** 基于内容的补充 */
		
		public final static String SERVICE = "SERVICE";
	
	}

	/** 任务状态 */
	private String status;
	
	/** 任务处理实现类 */
	private String dealBeanName;
	
	/** 任务描述 */
	private String dealDesc = "";
	
	/** 任务运行的时间规则（cron规则） */
	private String permitRunTime;
	
	/** 当前运行周期对应的参数时间格式 */
	private String runkeyPattern;
	
	/** 任务的名称 */
	private String taskName;
	
	/** 任务运行周期对应的参数 */
	private String taskParameter;
	
	/** 任务类型 */
	private String taskType;
	
	/** 任务版本号 */
	private Integer version = 0;

	
	/**
	 * Protected so the subclass's deepclone can read it directly; once it holds at least one
	 * entry, setDealBeanName and setTaskParameter throw.
	 */
	protected List<SubScheduleTaskItem> subtasks;
	/**
	 * 拆分子任务的逻辑类
	 */
	private String divideTaskBean;
	/**任务完成后调用的钩子*/
	private String finishedBean;

	/**
	 * 任务执行前调用
	 */
	private String beforeExecutingBean;
	
	/**
	 * 配置props
	 */
	private String props;
	/**
	 * Comma-separated key:value pairs, for example inst:anyone, parsed by genExtConfsAsMap.
	 */
	private String extConfs;
	/**
	 * Cache of the parsed extConfs; being transient, Java serialization leaves it out, and it is
	 * rebuilt on the next genExtConfsAsMap call.
	 */
	private transient Map<String,String> extConfsMap;
	
	
	
	
	public String getBeforeExecutingBean() {
		return beforeExecutingBean;
	}

	public void setBeforeExecutingBean(String beforeExecutingBean) {
		this.beforeExecutingBean = beforeExecutingBean;
	}

	public Map<String, String> getExtConfsMap() {
		return extConfsMap;
	}

	public void setExtConfsMap(Map<String, String> extConfsMap) {
		this.extConfsMap = extConfsMap;
	}

	public static Logger getLogger() {
		return logger;
	}

	public static String getRunkeyregx() {
		return runkeyRegx;
	}

	/**
	 * Parses only on the first call and then returns the cache, so a later setExtConfs is not seen
	 * until setExtConfsMap(null) clears it. Empty or null extConfs gives an empty HashMap;
	 * otherwise Guava's MapSplitter turns a:1,b:2 into an unmodifiable {a=1, b=2} and throws
	 * IllegalArgumentException on a repeated key or an entry without a colon.
	 */
	public Map<String, String> genExtConfsAsMap(){
		if(extConfsMap==null){
			extConfsMap =StringUtils.isEmpty(extConfs)?new HashMap<String, String>()
					:Splitter.on(",").withKeyValueSeparator(":").split(extConfs);
		}
		return extConfsMap;
	}
	
	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getExtConfs() {
		return extConfs;
	}

	public void setExtConfs(String extConfs) {
		this.extConfs = extConfs;
	}

	public String getDivideTaskBean() {
		return divideTaskBean;
	}

	public void setDivideTaskBean(String divideTaskBean) {
		this.divideTaskBean = divideTaskBean;
	}

	public List<SubScheduleTaskItem> getSubtasks() {
		return subtasks;
	}

	public void setSubtasks(List<SubScheduleTaskItem> subtasks) {
		this.subtasks = subtasks;
	}

	public String getDealBeanName() {
		return dealBeanName;
	}

	public String getDealDesc() {
		return dealDesc;
	}

	public String getPermitRunTime() {
		return permitRunTime;
	}

	public String getRunkeyPattern() {
		return runkeyPattern;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getTaskParameter() {
		return taskParameter;
	}

	public String getTaskType() {
		return taskType;
	}

	public Integer getVersion() {
		return version;
	}

	

	public String getFinishedBean() {
		return finishedBean;
	}

	public void setFinishedBean(String finishedBean) {
		this.finishedBean = finishedBean;
	}

	/**
	 * Rejected while subtasks holds entries; with subtasks null or empty any value, null included,
	 * is stored.
	 */
	public void setDealBeanName(String dealBeanName) throws LoBatchException {
		if(subtasks!=null&&subtasks.size()>0){
			throw new LoBatchException("subtasks不能为空时，不能设置dealBeanName");
		}
		this.dealBeanName = dealBeanName;
	}

	/**
	 * Same guard as setDealBeanName: the parameter can only be set while the task has no subtasks.
	 */
	public void setTaskParameter(String taskParameter)
			throws LoBatchException {
		if(subtasks!=null&&subtasks.size()>0){
			throw new LoBatchException("subtasks不能为空时，不能设置taskParameter");
		}
		this.taskParameter = taskParameter;
	}

	public void setDealDesc(String dealDesc) {
		this.dealDesc = dealDesc;
	}

	/**
	 * Validates before storing, so a rejected rule leaves the old value in place; a malformed rule
	 * fails Quartz's isValidExpression, and a parsed one has its seconds set counted to limit
	 * firings per minute.
	 */
	public void setPermitRunTime(String permitRunTime) {
		if(!CronExpression.isValidExpression(permitRunTime)){
			String errmsg =permitRunTime+"不是合法的cron表达式!";
			logger.error(errmsg);
			throw new LoBatchException(errmsg);
		}
		try {
			CronExpression cron = new CronExpression(permitRunTime);
			
			// 通过反射读取秒字段的取值集合，限制每分钟的执行次数
			Method method = CronExpression.class.getDeclaredMethod("getSet", int.class);
		    method.setAccessible(true);
		    TreeSet<Integer> seconds = (TreeSet<Integer>) ReflectionUtils.invokeMethod(method, cron,0);
		    // Five or more distinct seconds are rejected: 0/15 * * * * ? yields {0,15,30,45}, four
		    // values, and passes, while 0/10 yields six and throws.
		    if(seconds.size()>=5){
				String errmsg =permitRunTime+"所设定的执行时间，每分钟将执行的次数超过5，不被允许！";
				logger.error(errmsg);
				throw new LoBatchException(errmsg);
		    }
			
		} catch (ParseException|NoSuchMethodException|SecurityException e) {
			String errmsg ="检查permitRunTime:"+permitRunTime+"时出错";
			logger.error(errmsg,e);
			throw new LoBatchException(errmsg);
		}
		this.permitRunTime = permitRunTime;
	}

	public void setRunkeyPattern(String runkeyPattern) {
		
		// The pattern must be a prefix of runkeyRegx at least eight characters long: yyyyMMdd and
		// yyyyMMddHHmm pass, yyyyMM is too short, ddMMyyyy is not a prefix, and null fails too.
		if(!(StringUtils.startsWith(runkeyRegx, runkeyPattern)&&StringUtils.length(runkeyPattern)>=8)){
			throw new LoBatchException("runkeyPattern:["+runkeyPattern+"]格式不匹配:["+runkeyRegx+"]");
		}
		this.runkeyPattern = runkeyPattern;
	}

	public void setTaskName(String taskName) {
		
		this.taskName = taskName;
	}

	public void setTaskType(String taskType)
			throws IllegalArgumentException, IllegalAccessException,
			LoBatchException {
		// Accepts only a value equal to one of taskTypes' public constants, CRON or SERVICE; the
		// fields are static, so the object passed to f.get is ignored, and null never matches.
		boolean check = false;
		for (Field f : taskTypes.class.getFields()) {
			if (f.get(this).equals(taskType)) {
				check = true;
			}
		}
		if (!check) {
			throw new LoBatchException("TaskType类型不匹配");
		}
		this.taskType = taskType;
	}

	public void setVersion(Integer verison) {
		this.version = verison;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status)
			throws IllegalArgumentException, IllegalAccessException,
			LoBatchException {
		// Same reflective check against taskStatus, so only ENABLE or DISABLE is stored, and a
		// constant added to that interface becomes valid without changing this method.
		boolean check = false;
		for (Field f : taskStatus.class.getFields()) {
			if (f.get(this).equals(status)) {
				check = true;
			}
		}
		if (!check) {
			throw new LoBatchException("TaskStatus类型不匹配");
		}
		this.status = status;
	}

	public static String generateRunKeyUniqSeq(String s) {
		return "Task" + s;
	}

	/**
	 * Hands the current time and runkeyPattern to ScheduleUtil.transferDataToString, so the key's
	 * precision follows the pattern; an item whose pattern was never set passes null.
	 */
	public String generateRunKey() {
		return ScheduleUtil.transferDataToString(new Date(), this.runkeyPattern);
	}

	public static String[] splitTaskItem(String str) {
		return BatchModuleTools.parseParams(str);
	}

	/**
	 * Copies through the validating setters, so the source's status, taskType and runkeyPattern
	 * must pass their checks or the copy fails. permitRunTime is copied only when non-empty,
	 * because its setter rejects anything that is not a cron rule.
	 */
	public Object deepclone() throws LoBatchException {
		ScheduleTaskItem o = new ScheduleTaskItem();
		try {
			o.setDealDesc(this.getDealDesc());
			if (StringUtils.isNotEmpty(this.getPermitRunTime())) {
				o.setPermitRunTime(this.getPermitRunTime());
			}
			o.setRunkeyPattern(this.getRunkeyPattern());
			o.setStatus(this.getStatus());
			o.setTaskName(this.getTaskName());
			o.setTaskType(this.getTaskType());
			o.setVersion(this.getVersion());
			o.setProps(this.getProps());
			o.setExtConfs(this.getExtConfs());
			o.setBeforeExecutingBean(this.getBeforeExecutingBean());
			o.setFinishedBean(this.getFinishedBean());
			o.setDivideTaskBean(this.getDivideTaskBean());
			// Each subtask is cloned separately, so the copy shares no subtask object with the
			// source; dealBeanName and taskParameter stay unset here because their setters would
			// throw.
			List<SubScheduleTaskItem> newsubtasks = new ArrayList<SubScheduleTaskItem>();
			if (subtasks != null && subtasks.size() > 0) {
				for (SubScheduleTaskItem item : subtasks) {
					newsubtasks.add((SubScheduleTaskItem) item.deepclone());
				}
				o.setSubtasks(newsubtasks);
			} else {
				o.setDealBeanName(this.getDealBeanName());
				o.setTaskParameter(this.getTaskParameter());
			}
			return o;
		} catch (Exception e) {
			throw new LoBatchException(e);
		}
	}

	/**
	 * Builds the single subtask that stands for a task without subtasks: sequence 1, with deal
	 * bean, description, name and parameter copied, while genParamBean and the hook beans stay
	 * null. Throws when subtasks already holds entries.
	 */
	public SubScheduleTaskItem generateDefaultSubTask() throws LoBatchException {
		if (subtasks != null && subtasks.size() > 0) {
			throw new LoBatchException("subtasks不为空，不能生成默认子任务!");
		} else {
			SubScheduleTaskItem item = new SubScheduleTaskItem();
			item.setDealBeanName(this.getDealBeanName());
			item.setDealDesc(this.getDealDesc());
			item.setSequence(1);
			item.setTaskName(this.getTaskName());
			item.setTaskParameter(this.getTaskParameter());
			return item;
		}
	}

	@Override
	public String toString() {
		return "ScheduleTaskItem [status=" + status + ", dealBeanName="
				+ dealBeanName + ", dealDesc=" + dealDesc + ", permitRunTime="
				+ permitRunTime + ", runkeyPattern=" + runkeyPattern
				+ ", taskName=" + taskName + ", taskParameter=" + taskParameter
				+ ", taskType=" + taskType + ", version=" + version
				+ ", subtasks=" + subtasks + ", divideTaskBean="
				+ divideTaskBean + ", finishedBean=" + finishedBean
				+ ", beforeExecutingBean=" + beforeExecutingBean + ", props="
				+ props + ", extConfs=" + extConfs + "]";
	}

	public static void main(String[] args) {
		ScheduleTaskItem it = new ScheduleTaskItem();
		it.setRunkeyPattern("yyyyMMdd");
		System.err.println(ScheduleUtil.chkDatePattern("201301010"));
	}
}
