/*
 * Deprecated; it does not extend ISchedule, so Spring leaves beans that implement only this
 * interface out of the dealbeans map.
 */
package cn.talreren.batch.schedule.module;

import java.util.Map;

@Deprecated  //暂时废弃掉该类型
public interface IScheduleFinishedProxy {
	public Map<String, String> _doFinishedPriv(final FinishBeanRequest req);
}
