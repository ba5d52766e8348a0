package ru.pelraro.mailbox.cmd.server;

import java.util.List;

/**
 * One page a server sent: the items, the containers with their counters, and the container's
 * stamp that the next request sends to learn whether anything changed.
 */
public interface LoadResult<T, P> {

	List<T> getItems();

	List<P> getContainers();

	long getLastModified();

	/** True when only the containers' counters came, and no change of the containers themselves. */
	boolean isCountersOnly();
}
