package ru.pelraro.util.scheduling;

import android.content.Context;

/**
 * A job for JobsScheduler with the conditions it runs under.
 */
public class JobParams {
	final Job mJob;
	boolean mNetwork;
	boolean mPersisted;
	boolean mReplaceExisting;
	long mPeriodMs;

	private JobParams(Job job) {
		mJob = job;
	}

	/** Background work, made anew through its public no-argument constructor for each run. */
	public interface Job {
		/** False when the work is not done and should run again later. */
		boolean run(Context context);
	}

	public static class Builder {
		private final JobParams mParams;

		public Builder(Job job) {
			mParams = new JobParams(job);
		}

		public Builder requireNetwork() {
			mParams.mNetwork = true;
			return this;
		}

		/** The job outlives a reboot. */
		public Builder persisted() {
			mParams.mPersisted = true;
			return this;
		}

		/** A pending job of the same class is replaced; without this, this one is dropped. */
		public Builder replaceExisting() {
			mParams.mReplaceExisting = true;
			return this;
		}

		public Builder periodic(long periodMs) {
			mParams.mPeriodMs = periodMs;
			return this;
		}

		public JobParams build() {
			return mParams;
		}
	}
}
