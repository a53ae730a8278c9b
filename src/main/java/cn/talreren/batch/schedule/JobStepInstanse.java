/*
 * Mutable value object for one step of a divided task: its path, step name and status flag, plus
 * string-valued divide parameter, context and ctxStr. The constructor sets only the path, step and
 * status; the other three stay null until their setters are called.
 */
package cn.talreren.batch.schedule;

public class JobStepInstanse {

	private String divideParam;
	private String context;
	private String dividedTaskPath;
	private String step;
	private String ctxStr;
	private boolean status;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getDivideParam() {
		return divideParam;
	}

	public void setDivideParam(String divideParam) {
		this.divideParam = divideParam;
	}

	public String getDividedTaskPath() {
		return dividedTaskPath;
	}

	public void setDividedTaskPath(String dividedTaskPath) {
		this.dividedTaskPath = dividedTaskPath;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public JobStepInstanse(String dividedTaskPath,String step,boolean status) {
		super();
		this.dividedTaskPath = dividedTaskPath;
		this.step = step;
		this.status = status;
	}

	public String getCtxStr() {
		return ctxStr;
	}

	public void setCtxStr(String ctxStr) {
		this.ctxStr = ctxStr;
	}

    @Override
    public String toString() {
        // Prints all six fields, with unset ones appearing as the text null.
        return "JobStepInstanse [divideParam=" + divideParam + ", context=" + context + ", dividedTaskPath="
                + dividedTaskPath + ", step=" + step + ", ctxStr=" + ctxStr + ", status=" + status + "]";
    }
}
