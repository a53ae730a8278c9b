/*
 * A deal bean's answer for one job: a status string, which is SUCC for success in the tests, plus
 * free-form info.
 */
package cn.talreren.batch.schedule.module;

/**
 * deal bean 的执行结果，status 为 SUCC 表示成功
 */
public class DealBeanJobResponse {
	private String status;
	private String info;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
