package ru.pelraro;

import android.os.Looper;

import java.lang.reflect.Proxy;

import ru.pelraro.mailbox.content.DataManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * A caller's side of a data manager job in tests: a Callback whose listener, of any listener
 * interface, keeps the last call it got; await idles the main looper until there is one.
 */
public class Answer<L> implements DataManager.Callback<L> {
	public final L listener;
	public volatile String method;
	public volatile Object[] args;
	public volatile int calls;

	/** What until waits for. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** A job started with the answer. */
	public interface Job<L> {
		void run(Answer<L> answer) throws Exception;
	}

	@SuppressWarnings("unchecked")
	public Answer(Class<L> type) {
		listener = (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? hashCode() : type.getName();
			}
			args = a == null ? new Object[0] : a;
			calls++;
			method = m.getName();
			return null;
		});
	}

	/** Runs the job with a new answer of the listener type and waits until the listener is called. */
	public static <L> Answer<L> of(Class<L> type, Job<L> job) throws Exception {
		Answer<L> answer = new Answer<>(type);
		job.run(answer);
		answer.await();
		return answer;
	}

	@Override
	public void handle(DataManager.Call<L> call) {
		call.call(listener);
	}

	/** The name of the listener's method called, once it is. */
	public String await() throws Exception {
		until(() -> method != null);
		return method;
	}

	@SuppressWarnings("unchecked")
	public <T> T arg(int i) {
		return (T) args[i];
	}

	/** Idles the main looper while background work runs, until the condition holds (10 s at most). */
	public static void until(Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
		}
	}
}
