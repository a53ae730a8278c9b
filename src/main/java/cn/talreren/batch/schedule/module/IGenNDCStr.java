/*
 * Implemented by the three request beans so each can give a trace string.
 */
package cn.talreren.batch.schedule.module;

public interface IGenNDCStr {
	/**
	 * 任务链条追踪的上下文字符串
	 */
	public String genNDCStr();
}
