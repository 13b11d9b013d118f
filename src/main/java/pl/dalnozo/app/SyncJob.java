/*
 * Runs background sync work through JobScheduler: request queues an immediate one-off run and
 * schedule queues a periodic run every 15 minutes, under separate job ids so neither replaces the
 * other. Each run syncs, then polls request and update notifications, on a new thread.
 */
package pl.dalnozo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class SyncJob extends JobService {
  public static void request(Context context) {
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(74, new ComponentName(context, SyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setPersisted(true).build());
  }

  public static void schedule(Context context) {
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(73, new ComponentName(context, SyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000).setPersisted(true).build());
  }
  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      boolean retry = false;
      // Each step has its own try so one failure does not skip the rest; any failure makes
      // jobFinished ask for a reschedule.
      try { Network.sync(this); } catch (Exception error) { retry = true; }
      try { RequestNotifications.poll(this); } catch (Exception error) { retry = true; }
      try { UpdateNotifications.poll(this); } catch (Exception error) { retry = true; }
      jobFinished(params, retry);
    }).start();
    return true;
  }
  @Override public boolean onStopJob(JobParameters params) { return true; }
}
