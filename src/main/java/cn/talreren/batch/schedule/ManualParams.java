/*
 * Holds the business date, context string and runkey that a manual run passes in. The constructor
 * sets them and they are only read afterwards.
 */
package cn.talreren.batch.schedule;

/**
 * 手工发起任务执行时传入的业务日期、上下文和 runkey
 */
public class ManualParams {
	private String date;
	private String context;
	private String runkey;

	public ManualParams(String date, String context, String runkey) {
		this.date = date;
		this.context = context;
		this.runkey = runkey;
	}

	public String getDate() {
		return date;
	}

	public String getContext() {
		return context;
	}

	public String getRunkey() {
		return runkey;
	}
}
