/*
 * Checks how a CommandGroup runs its children and how typed groups choose their result, with every
 * group executed through a RequestArbiter and awaited for up to five seconds. Each Step child
 * appends its name to the shared mRan list, and a step named "failing" throws, so the recorded
 * order shows which children ran. The first test overrides onExecuteCommand to clear the queue
 * after one child. The second test checks that a TypedCommandGroup or CommandGroup2 takes its
 * result only from children of the class it is given.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommandGroupTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final RequestArbiter mArbiter = RequestArbiter.from(mContext);
	/**
	 * Synchronized because Step.onExecute adds to this list on whatever thread the arbiter runs
	 * the child on, while the test thread reads it after the group finishes.
	 */
	private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void runsChildrenInOrderPastAFailureUntilTheRestIsRemoved() throws Exception {
		final Step stop = new Step("stop", null);
		CommandGroup group = new CommandGroup() {
			@Override
			protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
				T result = super.onExecuteCommand(command, context);
				// Compared by identity, so only the very step added as stop clears the group;
				// "removed" is still queued at that point and never runs.
				if (command == stop) {
					removeAllCommands();
				}
				return result;
			}
		};
		group.addCommand(new Step("second", null));
		group.addCommand(new Step("failing", null));
		group.addCommand(stop);
		group.addCommand(new Step("removed", null));
		// Added last but put ahead of "second", so it is the first name recorded.
		group.addCommandAtFront(new Step("first", null));
		group.execute(mArbiter).get(5, SECONDS);
		// "failing" threw, yet "stop" still ran after it, so one child's exception does not end
		// the group; "removed" is missing because the queue was cleared.
		assertEquals(Arrays.asList("first", "second", "failing", "stop"), mRan);
	}

	@Test
	public void typedGroupTakesItsResultFromChildrenOfItsClass() throws Exception {
		// Only Typed children count toward the result, so the ERROR from "other" and the later OK
		// from "reload" are both ignored; Step itself is not a Typed.
		TypedCommandGroup group = new TypedCommandGroup(mContext, null, Typed.class);
		group.addCommand(new Step("other", new CommandStatus.ERROR<>("other")));
		group.addCommand(new Typed(new CommandStatus.OK<>("typed")));
		group.addCommand(new Step("reload", new CommandStatus.OK<>("reload")));
		assertEquals("typed", ((CommandStatus<?>) group.execute(mArbiter).get(5, SECONDS)).getData());

		// A later OK of the class never replaces its failure
		CommandGroup2 failed = new CommandGroup2(mContext, null, Typed.class);
		failed.addCommand(new Typed(new CommandStatus.ERROR<>("failed")));
		failed.addCommand(new Typed(new CommandStatus.OK<>("retried")));
		assertEquals("failed", ((CommandStatus<?>) failed.execute(mArbiter).get(5, SECONDS)).getData());
	}

	private class Step extends AsyncCommand<String, Object> {
		private final Object mAnswer;

		Step(String name, Object answer) {
			super(name);
			mAnswer = answer;
		}

		@Override
		protected Object onExecute(CommandContext context) {
			// getParams() is the name handed to the constructor, which is what the order
			// assertions compare.
			mRan.add(getParams());
			if (getParams().equals("failing")) {
				throw new IllegalStateException("fails on purpose");
			}
			return mAnswer;
		}
	}

	/**
	 * Every Typed runs with the name "typed", so only its class and its answer tell instances
	 * apart.
	 */
	private class Typed extends Step {
		Typed(Object answer) {
			super("typed", answer);
		}
	}
}
