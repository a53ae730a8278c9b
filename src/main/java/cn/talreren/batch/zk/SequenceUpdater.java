/*
 * Reserves the next block of 100 numbers from a stored counter value for ZKManager.compareAndSet
 * and keeps the block's bounds for the caller.
 */
package cn.talreren.batch.zk;

class SequenceUpdater implements ZKManager.DataUpdater {
    private Integer start;

    private Integer end;

    Integer getStart() {
        return start;
    }

    Integer getEnd() {
        return end;
    }

    @Override
    public String update(String currentData) {
        start = Integer.valueOf(currentData);
        // For example, a counter of "200" gives start 200 and end 300, and "300" is written back.
        end = start + 100;
        if (end <= 0) { //超出Integer.MAX_VALUE了，从头来吧
            start = 0;
            end = 100;
        }
        return end.toString();
    }

}
