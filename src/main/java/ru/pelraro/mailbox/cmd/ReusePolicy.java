package ru.pelraro.mailbox.cmd;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Whether a command still waiting in the arbiter's queue can serve a newly submitted one; the new
 * command is then not queued, and its caller gets the waiting command's task.
 */
public abstract class ReusePolicy {

	public static final ReusePolicy NEVER = new ReusePolicy() {
		@Override
		public boolean canReuse(AsyncCommand<?, ?> queued) {
			return false;
		}
	};

	public abstract boolean canReuse(AsyncCommand<?, ?> queued);

	/**
	 * A queued command of the same class with equal params and equal values in the fields that
	 * carry the key annotation.
	 */
	public static class SameTypePolicy extends ReusePolicy {
		private final AsyncCommand<?, ?> mCommand;
		private final Class<? extends Annotation> mKey;

		public SameTypePolicy(AsyncCommand<?, ?> command, Class<? extends Annotation> key) {
			mCommand = command;
			mKey = key;
		}

		@Override
		public boolean canReuse(AsyncCommand<?, ?> queued) {
			if (queued.getClass() != mCommand.getClass() || !Objects.equals(queued.getParams(), mCommand.getParams())) {
				return false;
			}
			try {
				for (Class<?> type = mCommand.getClass(); type != AsyncCommand.class; type = type.getSuperclass()) {
					for (Field field : type.getDeclaredFields()) {
						if (field.isAnnotationPresent(mKey)) {
							field.setAccessible(true);
							if (!Objects.equals(field.get(queued), field.get(mCommand))) {
								return false;
							}
						}
					}
				}
			} catch (IllegalAccessException e) {
				return false;
			}
			return true;
		}
	}
}
