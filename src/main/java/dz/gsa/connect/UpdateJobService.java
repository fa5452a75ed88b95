/*
 * Runs update checks as persisted JobScheduler jobs that need an unmetered network and an idle
 * device. A periodic job runs every six hours with a one-hour flex, and a one-shot job serves
 * explicit requests. Each start runs AndroidUpdate.check and UpdateInstaller.install on a worker
 * thread, kept in a map by job id under the service's monitor. The install stops when its thread
 * is interrupted or the screen becomes interactive, and only requested jobs ask to be retried.
 */
package dz.gsa.connect;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public final class UpdateJobService extends JobService {
  private static final int JOB_ID = 817;
  private static final int REQUESTED_JOB_ID = 818;
  private static final long HOUR = 60L * 60L * 1000L;
  private final Map<Integer, Thread> workers = new HashMap<>();

  static void ensureScheduled(Context context) {
    var scheduler = context.getSystemService(JobScheduler.class);
    // Skipping a pending job keeps its period from being reset by scheduling the same id again.
    if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
    scheduler.schedule(idleJob(context, JOB_ID).setPeriodic(6L * HOUR, HOUR).build());
  }

  static boolean requestIdleUpdate(Context context) {
    var scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null) return false;
    // True when a requested job is already pending or was scheduled just now.
    return scheduler.getPendingJob(REQUESTED_JOB_ID) != null
        || scheduler.schedule(idleJob(context, REQUESTED_JOB_ID).build()) == JobScheduler.RESULT_SUCCESS;
  }

  private static JobInfo.Builder idleJob(Context context, int id) {
    return new JobInfo.Builder(id, new ComponentName(context, UpdateJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        .setRequiresDeviceIdle(true)
        .setPersisted(true);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    var worker = new Thread(() -> {
      boolean requested = params.getJobId() == REQUESTED_JOB_ID, retry = false;
      try {
        var network = Build.VERSION.SDK_INT >= 28 ? params.getNetwork() : null;
        var release = AndroidUpdate.check(network);
        if (release != null) {
          var power = getSystemService(PowerManager.class);
          var result = UpdateInstaller.install(this, network, release, requested,
              () -> Thread.currentThread().isInterrupted()
                  || power != null && power.isInteractive());
          // A requested job is retried when another install was busy or the user began using the
          // device; periodic jobs are never retried.
          retry = requested
              && (result == UpdateInstaller.Result.BUSY
                  || power != null && power.isInteractive());
        }
      } catch (Exception e) {
        // A failed requested update is tried again.
        retry = requested;
      } finally {
        synchronized (this) {
          // Only the thread still registered for this job id reports completion, so a replaced or
          // stopped worker never finishes the job a second time.
          if (workers.remove(params.getJobId(), Thread.currentThread()))
            jobFinished(params, retry);
        }
      }
    }, "GSA Android update");
    synchronized (this) {
      // A restart of the same job id interrupts the earlier worker before the new one starts.
      var previous = workers.put(params.getJobId(), worker);
      if (previous != null) previous.interrupt();
      worker.start();
    }
    return true;
  }

  @Override
  public synchronized boolean onStopJob(JobParameters params) {
    var worker = workers.remove(params.getJobId());
    if (worker != null) worker.interrupt();
    // Ask the scheduler to run the job again.
    return true;
  }
}
