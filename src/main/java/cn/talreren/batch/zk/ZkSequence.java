/*
 * Hands out integers from a ZooKeeper counter under /SEQUENCES. Blocks of 100 are reserved through
 * ZKManager.compareAndSet with a SequenceUpdater, and each block is then served locally.
 */
package cn.talreren.batch.zk;

import cn.talreren.resource.exception.LOResourceException;

import java.util.ArrayList;
import java.util.List;

public class ZkSequence {
  private String path;
  private ZKManager zkManager;
  private volatile List<Integer> seqs;
  private volatile int index = 0;

  public ZkSequence(String seqPath, ZKManager zkManager) throws LOResourceException {
    this.path = "/SEQUENCES" + seqPath;
    this.zkManager = zkManager;
    if (!zkManager.exists(this.path)) {
      zkManager.set(this.path, "0");
    }
  }

  public synchronized int getSequences() throws LOResourceException {
    // A new block is fetched when none is held or all 100 numbers have been used.
    if (seqs == null || seqs.size() == 0 || index >= 100) {
      seqs = getSequencesFromZk();
      index = 0;
    }
    return seqs.get(index++);
  }

  public String getSeq() throws LOResourceException {
    // The number is zero-padded to ten digits, so 42 becomes 0000000042.
    return String.format("%010d", getSequences());
  }

  private synchronized List<Integer> getSequencesFromZk() throws LOResourceException {
    SequenceUpdater updater = new SequenceUpdater();
    zkManager.compareAndSet(path, updater);

    List<Integer> list = new ArrayList<>((updater.getEnd() - updater.getStart()) * 2);
    for (int i = updater.getStart(); i < updater.getEnd(); i++) {
      list.add(i);
    }

    return list;
  }

}
