/*
 * Splits a slash-separated path into segments and returns the segment at a fixed index for each
 * field; only getters from index 5 on check the length first.
 */
package cn.talreren.batch.schedule.tools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class PathDecompose {
    String[] strs;

    public PathDecompose(String path) {
        // StringUtils.split drops empty tokens, so "/r/s/d" gives [r, s, d] and index 1 is "s",
        // the second real segment.
        strs = StringUtils.split(path, "/");
    }

    /**
     * Indexes 1 to 4 are read unchecked, so a shorter path throws ArrayIndexOutOfBoundsException.
     */
    public String getSysName() {
        return strs[1];
    }

    public String getRunDate() {
        return strs[2];
    }

    public String getTaskName() {
        return strs[3];
    }

    public String getRunKey() {
        return strs[4];
    }

    public String getRunSeq() {
        check(5);
        return strs[5];
    }

    public String getDivideName() {
        check(6);
        return strs[6];
    }

    public String getCurStep() {
        check(7);
        return strs[7];
    }

    public String getJobNo() {
        check(8);
        return strs[8];
    }

    private void check(int i) {
        Validate.isTrue(strs.length > i, "需要获取的参数不存在");
    }
}
