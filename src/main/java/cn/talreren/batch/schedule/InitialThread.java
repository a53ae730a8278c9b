/*
 * Thread that runs the factory's initialData once while holding the factory's innerStartlock, and
 * logs and swallows any Exception it throws.
 */
package cn.talreren.batch.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InitialThread extends Thread {
	private Logger log = LoggerFactory.getLogger(getClass());

	private LoScheduleManagerFactory facotry;
	private volatile boolean isStop;

	public InitialThread(LoScheduleManagerFactory aFactory) {
		this.facotry = aFactory;
	}

	@Override
	public void run() {
		// stopThread takes effect only if it is called before run starts; once the lock is taken,
		// initialisation runs to completion.
		if (isStop) {
			return;
		}
		facotry.innerStartlock.lock();
		try {
			facotry.initialData();
		}catch(Exception e){
			log.error("InitialThread" + e.getMessage(),e);
			return;
		}finally {
			facotry.innerStartlock.unlock();
		} 
	}

	public void stopThread() {
		isStop = true;
	}
}
