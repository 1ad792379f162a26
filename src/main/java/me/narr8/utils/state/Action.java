/*
 * Runs a callback with string arguments; an entry stores a callback with its argument list and
 * replays them as varargs.
 */
package me.narr8.utils.state;

import java.util.List;

public interface Action {
    boolean run(String... args);

    class Entry {
        private final Action action;
        private final List<String> args;

        public Entry(final Action action, final List<String> args) {
            this.action = action;
            this.args = args;
        }

        public boolean run() {
            return action.run(args.toArray(new String[0]));
        }
    }
}
