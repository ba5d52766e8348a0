package ru.pelraro.mailbox.content;

/**
 * Puts a duration in milliseconds into a range whose bounds double from 100 ms on:
 * "0-100", "100-200", "200-400", ...
 */
public class RangeSequenceCalculator {
	private static final long FIRST_BOUND = 100L;

	public String getRange(long value) {
		long lower = 0L;
		long upper = FIRST_BOUND;
		while (value >= upper) {
			lower = upper;
			upper *= 2;
		}
		return lower + "-" + upper;
	}
}
