/*
 * Extends the task item with a genParamBean name and makes deepclone keep it, so a cloned item
 * stays of this subclass. The clone passes every value through the same validating setters as the
 * parent's copy, so it fails in the same way on any value those setters reject.
 */
package cn.talreren.batch.schedule.module;

import cn.talreren.batch.exceptions.LoBatchException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScheduleDynamicTaskItem extends ScheduleTaskItem {
	private String genParamBean;

	public String getGenParamBean() {
		return genParamBean;
	}

	public void setGenParamBean(String genParamBean) {
		this.genParamBean = genParamBean;
	}

	
	/**
	 * Repeats ScheduleTaskItem.deepclone step by step and adds genParamBean; calling
	 * super.deepclone would build a plain ScheduleTaskItem instead.
	 */
	@Override
	public Object deepclone() throws LoBatchException {
		ScheduleDynamicTaskItem o = new ScheduleDynamicTaskItem();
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
			o.setGenParamBean(this.getGenParamBean());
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
	
	@Override
	public String toString() {
		return "ScheduleDynamicTaskItem [genParamBean=" + genParamBean
				+ "," + super.toString() + "]";
	}
}
