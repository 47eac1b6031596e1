/*
 * Puts a time limit on an external process. watch() swaps a zero or negative limit for
 * DEFAULT_TIMEOUT and runs a new watcher on a shared pool of daemon threads. Each watcher checks
 * its process every two seconds and stops once the process has exited, or destroys it once the
 * limit has passed. msg only labels the timeout warning.
 */
package weaver.monitor.rule.common.process.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import weaver.monitor.log.Logger;

public class WatchProcessThread implements Runnable {
	private static final Logger logger = Logger.getLogger(WatchProcessThread.class);
        private static final long INTERVAL = 2000;
	public static final long DEFAULT_TIMEOUT = 10000;   //默认10秒超时
	/**
	 * The cached pool reuses idle threads and creates new ones on demand, so every watched process
	 * can have its own polling thread. The threads are daemons, so they never keep the JVM
	 * running.
	 */
	private static final ExecutorService WATCH_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "WatchProcess-" + counter.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	});

	private Process process = null;
	private long timeout = 0;
        private long startTime = 0;
	private String msg = null;

	public WatchProcessThread(Process process, long timeout, String msg) {
		this.process = process;
                this.timeout = timeout; 
		this.msg = msg;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		try{
                    // The clock starts when the pool runs the task, not when watch() is called.
                    startTime = System.currentTimeMillis();
                    while (process != null){
                        // The first check comes only after a full interval. With the 10000 ms
                        // default, a hung process is destroyed at the first check after 10 s,
                        // which is about 12 s in.
                        Thread.sleep(INTERVAL); //2S
                        try{
                            // exitValue() throws IllegalThreadStateException while the process is
                            // still running. If it returns, the process has ended, and clearing
                            // the field ends the loop.
                            process.exitValue();
                            process = null;
                        }catch (IllegalThreadStateException e){
                            if ((System.currentTimeMillis() - startTime) > timeout){
                                //超时了，强制结束
                                logger.warn("外部进程(" + msg + ")执行超时，强制终止...");
                                process.destroy();
                                process = null;
                            }
                        }
                    }
		}catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void watch(Process process, long timeout, String msg) {
                if (timeout <=0)
                    timeout = DEFAULT_TIMEOUT;
		WATCH_POOL.execute(new WatchProcessThread(process, timeout, msg));
	}
}
