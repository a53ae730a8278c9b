/*
 * Checks ZKManager's ZooKeeper helpers. ZkSequence must give ids that stay unique when two
 * managers share one sequence path, and must fail rather than loop when its node is gone.
 * lockWholeTree must lock every node of a tree and refuse a second holder until the locks are
 * released.
 */
package cn.talreren.batch.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.batch.BatchTestSupport;
import cn.talreren.batch.exceptions.LoBatchException;
import cn.talreren.resource.zookeeper.locks.ZKInterProcessReadWriteLock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ZKManagerTest extends BatchTestSupport {

	@Test
	public void twoSequencesOnOnePathHandOutDistinctConsecutiveIds() throws Exception {
		// Each sequence gets its own resource manager, so the two draw from the same path through
		// separate clients.
		ZkSequence first = new ZkSequence("/seq", new ZKManager(newResourceManager(), "seq"));
		ZkSequence second = new ZkSequence("/seq", new ZKManager(newResourceManager(), "seq"));
		Set<Integer> ids = new HashSet<Integer>();
		int a = first.getSequences();
		int b = second.getSequences();
		assertEquals(a + 1, first.getSequences());
		assertEquals(b + 1, second.getSequences());
		for (int i = 0; i < 300; i++) {
			assertTrue(ids.add(first.getSequences()));
			assertTrue(ids.add(second.getSequences()));
		}
		// All 600 ids must be distinct, and none may repeat the first values a and b.
		assertTrue(ids.size() == 600 && !ids.contains(a) && !ids.contains(b));
		assertEquals(10, first.getSeq().length());
	}

	@Test(timeout = 20000)
	public void aSequenceWhoseNodeIsGoneFailsInsteadOfSpinning() throws Exception {
		ZKManager zk = new ZKManager(newResourceManager(), "seq");
		ZkSequence sequence = new ZkSequence("/gone", zk);
		// The sequence for "/gone" is stored at /SEQUENCES/gone. The 20-second timeout makes the
		// test fail if getSequences keeps retrying.
		zk.delete("/SEQUENCES/gone");
		try {
			sequence.getSequences();
			fail("a sequence without its node");
		} catch (LoBatchException expected) {
		}
	}

	@Test
	public void aLockedTreeCannotBeLockedAgainUntilReleased() throws Exception {
		ZKManager zk = new ZKManager(newResourceManager(), "locks");
		zk.set("/tree/a/b", "x");
		zk.set("/tree/c", "y");
		Map<String, ZKInterProcessReadWriteLock> held = zk.lockWholeTree("/tree");
		// Four locks: /tree, /tree/a, /tree/a/b and /tree/c. listSubTreeBFS includes the root, so
		// subtracting one leaves the three nodes below it.
		assertEquals(4, held.size());
		ZKManager other = new ZKManager(newResourceManager(), "locks");
		assertEquals(3, other.listSubTreeBFS("/tree").size() - 1);
		try {
			other.lockWholeTree("/tree");
			fail("tree locked twice");
		} catch (LoBatchException expected) {
		}
		zk.releaseLocks(held);
		other.releaseLocks(other.lockWholeTree("/tree"));
	}
}
