package ru.pelraro.util.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Schedules jobs with Android's JobScheduler, one at a time of each job class (the class gives the
 * job id). JobsScheduler.Service runs them; the manifest declares it with the BIND_JOB_SERVICE
 * permission.
 */
@LogConfig(logTag = "JobsScheduler")
public class JobsScheduler {
	private static final Log LOG = Log.getLog(JobsScheduler.class);
	private static final String EXTRA_JOB = "job";
	private final Context mContext;

	public JobsScheduler(Context context) {
		mContext = context;
	}

	public void schedule(JobParams params) {
		JobScheduler scheduler = getScheduler();
		int id = idOf(params.mJob.getClass());
		if (!params.mReplaceExisting) {
			for (JobInfo pending : scheduler.getAllPendingJobs()) {
				if (pending.getId() == id) {
					return;
				}
			}
		}
		PersistableBundle extras = new PersistableBundle();
		extras.putString(EXTRA_JOB, params.mJob.getClass().getName());
		JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(mContext, Service.class))
				.setExtras(extras).setPersisted(params.mPersisted);
		if (params.mNetwork) {
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		}
		if (params.mPeriodMs > 0) {
			builder.setPeriodic(params.mPeriodMs);
		}
		scheduler.schedule(builder.build());
	}

	public void cancel(Class<? extends JobParams.Job> job) {
		getScheduler().cancel(idOf(job));
	}

	private JobScheduler getScheduler() {
		return (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	private static int idOf(Class<?> job) {
		return job.getName().hashCode();
	}

	/** Runs a scheduled job on a thread of its own; a job that is not done runs again later. */
	public static class Service extends JobService {

		@Override
		public boolean onStartJob(final JobParameters params) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean done = true;
					try {
						JobParams.Job job = (JobParams.Job) Class.forName(params.getExtras().getString(EXTRA_JOB)).newInstance();
						done = job.run(getApplicationContext());
					} catch (ReflectiveOperationException | RuntimeException e) {
						LOG.e("Job " + params.getExtras().getString(EXTRA_JOB) + " failed", e);
					}
					jobFinished(params, !done);
				}
			}, "Job").start();
			return true;
		}

		@Override
		public boolean onStopJob(JobParameters params) {
			return true;
		}
	}
}
