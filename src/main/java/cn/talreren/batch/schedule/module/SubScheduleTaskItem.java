/*
 * Describes one subtask as a plain bean with no validation: a deal bean with its hooks, name,
 * parameter and a sequence number that starts at -1 until set. deepclone builds a new item through
 * Commons BeanUtils PropertyUtils.copyProperties, which works through the getter and setter pairs
 * below, and turns its checked failures into LoBatchException.
 */
package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 子任务项
 */
public class SubScheduleTaskItem {
	
	/** 任务处理实现类 */
	private String dealBeanName;
	/**参数生成器*/
	private String genParamBean;
	/**任务完成后调用的钩子*/
	private String finishedBean;

	/**
	 * 任务执行前调用
	 */
	private String beforeExecutingBean;
	
	/** 任务描述 */
	private String dealDesc ="";
	
	/** 任务的名称 */
	private String taskName;

	/** 任务运行周期对应的参数 */
	private String taskParameter;
	
	/**任务序号*/
	private Integer sequence=-1;
	
	

	/**
	 * Defaults to -1; ScheduleTaskItem.generateDefaultSubTask sets 1 for the single subtask it
	 * builds.
	 */
	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getDealBeanName() {
		return dealBeanName;
	}

	public void setDealBeanName(String dealBeanName) {
		this.dealBeanName = dealBeanName;
	}

	public String getDealDesc() {
		return dealDesc;
	}

	public void setDealDesc(String dealDesc) {
		this.dealDesc = dealDesc;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskParameter() {
		return taskParameter;
	}

	public void setTaskParameter(String taskParameter) {
		this.taskParameter = taskParameter;
	}

	
	
	public String getGenParamBean() {
		return genParamBean;
	}

	public void setGenParamBean(String genParamBean) {
		this.genParamBean = genParamBean;
	}

	
	
	public String getFinishedBean() {
		return finishedBean;
	}

	public void setFinishedBean(String finishedBean) {
		this.finishedBean = finishedBean;
	}

	

	public String getBeforeExecutingBean() {
		return beforeExecutingBean;
	}

	public void setBeforeExecutingBean(String beforeExecutingBean) {
		this.beforeExecutingBean = beforeExecutingBean;
	}



	/**
	 * copyProperties copies each property that has a getter here and a setter on the new item;
	 * every field is a String or Integer, so the copy is independent of the source. Properties
	 * without such a pair, like class, are skipped.
	 */
	public Object deepclone(){
		SubScheduleTaskItem o = new SubScheduleTaskItem();
		try{
			PropertyUtils.copyProperties(o, this);
			return o;
		}catch(NoSuchMethodException|IllegalAccessException|  InvocationTargetException e){
			throw new LoBatchException("SubScheduleTaskItem deepclone fail.",e);
		}
	}

	/**
	 * Lists every field, the before-executing hook included, in declaration order except for that
	 * hook.
	 */
	@Override
	public String toString() {
		return "SubScheduleTaskItem [dealBeanName=" + dealBeanName
				+ ", genParamBean=" + genParamBean + ", finishedBean="
				+ finishedBean + ", beforeExecutingBean="+beforeExecutingBean+", dealDesc=" + dealDesc
				+ ", taskName=" + taskName + ", taskParameter=" + taskParameter
				+ ", sequence=" + sequence + "]";
	}

	
}
