package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * How an event a fragment executes treats the running events of its own class.
 */
public abstract class SingleDetach implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Whether the earlier running events of the class are detached, so one of them runs at a time. */
    public abstract boolean isSingle();

    public static class True extends SingleDetach {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isSingle() {
            return true;
        }
    }
}
