package ru.pelraro.mailbox.cmd;

/**
 * Queue order on an executor: a higher priority runs first, equal priorities in order of arrival.
 */
public enum Priority {
	LOW, MEDIUM, HIGH
}
