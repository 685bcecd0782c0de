/*
 * Hands out named Scheduler instances from one lazily created registry. A scheduler is created the
 * first time its name is asked for, and the same one is returned afterwards. For example, every
 * call to get("PKCS11") yields one shared scheduler, so all work scheduled through it runs on that
 * scheduler's single thread. stopAllSchedulers cancels the stored tasks of every scheduler created
 * so far.
 */
package md.cts.cryptography.schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerManager {

    public static final String DEFAULT_SCHEDULER_NAME = "DEFAULT SCHEDULER";
    private final Map<String, Scheduler> schedulers;
    private static SchedulerManager instance = null;
    private static final Logger logger = Logger.getLogger(SchedulerManager.class.getName());

    private SchedulerManager() {
        schedulers = Collections.synchronizedMap(new HashMap<String, Scheduler>());
        schedulers.put(DEFAULT_SCHEDULER_NAME, new Scheduler(true));
    }

    /**
     * Synchronized on the class, so the registry is created once and the check-then-create in
     * ensureScheduler runs for one caller at a time.
     */
    public static synchronized Scheduler get(String schedulerName) {
        if (instance == null) {
            instance = new SchedulerManager();
        }
        return instance.ensureScheduler(schedulerName);
    }

    public static Scheduler getDefault() {
        return get(DEFAULT_SCHEDULER_NAME);
    }

    private Scheduler ensureScheduler(String schedulerName) {
        if (!schedulers.containsKey(schedulerName)) {
            logger.log(Level.INFO, "Creating new scheduler for id {0}", schedulerName);
            schedulers.put(schedulerName, new Scheduler());
        }
        return schedulers.get(schedulerName);
    }

    public static void stopAllSchedulers() {
        if (instance != null && instance.schedulers != null) {
            // Iterating a synchronized map's key set needs a manual lock on the map itself;
            // without it a concurrent put could break the loop.
            synchronized (instance.schedulers) {
                for(String schedulerName: instance.schedulers.keySet()){
                        Scheduler s = instance.schedulers.get(schedulerName);
                        s.stopQueuedTasks();
                }
            }
        }
    }
}
