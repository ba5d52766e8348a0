/*
 * Hands out named performance traces for app flows such as migration, search, sending mail or
 * opening mail from a push. When the configuration enables Firebase Performance, a request returns
 * an ActiveTrace over a shared queue that holds a Firebase trace and a MyTrackerTrace, stored in
 * activeTraces under the flow name. Otherwise the request returns one shared no-op trace. A
 * request for a name that is already stored reuses the stored queue instead of creating new
 * traces. Stopping an ActiveTrace stops and removes those traces and drops the name from the map,
 * so the next request for that flow creates new ones.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.FirebaseTraceWrapper;
import ru.pelraro.mailbox.content.MyTrackerTrace;
import ru.pelraro.mailbox.content.RangeSequenceCalculator;
import ru.pelraro.mailbox.content.TraceWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "PerformanceMonitor")
public class PerformanceMonitor {

    private static final Log log = Log.getLog(PerformanceMonitor.class);

    /**
     * One calculator per flow, handed to that flow's MyTrackerTrace through its TraceKey.
     */
    private final RangeSequenceCalculator migrationSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator newMessageSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator configLoadingSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator pullToRefreshSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator searchLocalSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator searchServerSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator sendMessageSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator registerAccountSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator loginAccountSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator openMailByPushSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator permissionsAndWelcomeSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator renderHtmlSequence = new RangeSequenceCalculator();
    private final RangeSequenceCalculator loadMessageContentSequence = new RangeSequenceCalculator();

    /**
     * A single buffer reused for every MyTrackerTrace name; createMyTrackerTrace is synchronized
     * because all calls share it.
     */
    private final StringBuilder nameBuilder = new StringBuilder();

    /**
     * Each key pairs the name used for the Firebase trace and as the activeTraces map key with
     * that flow's own sequence calculator.
     */
    private final TraceKey migrationKey = new TraceKey("migration", migrationSequence);
    private final TraceKey newMessageKey = new TraceKey("new_message", newMessageSequence);
    private final TraceKey configLoadingKey = new TraceKey("config_loading", configLoadingSequence);
    private final TraceKey pullToRefreshKey = new TraceKey("pull_to_refresh", pullToRefreshSequence);
    private final TraceKey searchLocalKey = new TraceKey("search_local", searchLocalSequence);
    private final TraceKey searchServerKey = new TraceKey("search_server", searchServerSequence);
    private final TraceKey registerAccountKey = new TraceKey("register_account", registerAccountSequence);
    private final TraceKey sendMessageKey = new TraceKey("send_message", sendMessageSequence);
    private final TraceKey loginAccountKey = new TraceKey("login_account", loginAccountSequence);
    private final TraceKey openMailByPushKey = new TraceKey("open_mail_by_push", openMailByPushSequence);
    private final TraceKey permissionsAndWelcomeKey = new TraceKey("permissions_and_welcome", permissionsAndWelcomeSequence);
    private final TraceKey openMailByPushRenderHtmlKey = new TraceKey("open_mail_by_push__render_html", renderHtmlSequence);
    private final TraceKey openMailByPushLoadMessageContentKey = new TraceKey("open_mail_by_push__load_message_content", loadMessageContentSequence);

    private final AppComponent appComponent;
    /**
     * Maps a flow name to the traces created for it. An entry lasts from the first request until
     * stop is called on any handle for that name.
     */
    private final ConcurrentHashMap<String, Collection<TraceWrapper>> activeTraces;
    /**
     * One stateless instance shared by every request made while performance tracing is off.
     */
    private final TraceWrapper noOpTrace = new NoOpTrace();

    public PerformanceMonitor(Context applicationContext) {
        appComponent = Locator.from(applicationContext).locate(AppComponent.class);
        activeTraces = new ConcurrentHashMap<>();
    }

    public static PerformanceMonitor getInstance(Context applicationContext) {
        // Obtained from the application's Locator rather than constructed here.
        return Locator.from(applicationContext).locate(PerformanceMonitor.class);
    }

    public final TraceWrapper getConfigLoadingTrace() {
        return getTrace(configLoadingKey);
    }

    public final TraceWrapper getMigrationTrace() {
        return getTrace(migrationKey);
    }

    public final TraceWrapper getNewMessageTrace() {
        return getTrace(newMessageKey);
    }

    @NonNull
    private TraceWrapper getTrace(final TraceKey key) {
        // The flag is read on each request, so a change only affects later requests; handles
        // already returned keep their behaviour.
        final boolean performanceAvailable = appComponent.getConfiguration().isFirebasePerformanceAvailable();
        return performanceAvailable ? createCompositeTrace(key) : noOpTrace;
    }

    private TraceWrapper createCompositeTrace(TraceKey key) {
        Collection<TraceWrapper> trace = new ConcurrentLinkedQueue<>();
        // putIfAbsent does the check and the insert as one step. Only the caller whose new queue
        // was stored fills it, and every other caller receives the queue that was already there.
        final Collection<TraceWrapper> existed = activeTraces.putIfAbsent(key.name, trace);
        if (existed == null) {
            // Traces are created only after winning the insert, so a request that finds an
            // existing entry creates no new traces.
            trace.addAll(Arrays.asList(
                    createFirebaseTrace(key),
                    createMyTrackerTrace(key)));
        }
        // Every handle for the same name wraps the same queue object as the map entry. For
        // example, two getSearchLocalTrace calls before any stop give two handles over one queue.
        return new ActiveTrace(new Pair<>(key.name, existed == null? trace : existed), activeTraces);
    }

    @NonNull
    private synchronized TraceWrapper createMyTrackerTrace(TraceKey key) {
        // The builder is cleared before each use. For example, the key search_local yields the
        // name Tracesearch_localComplete_Event.
        nameBuilder.setLength(0);
        nameBuilder.append("Trace");
        nameBuilder.append(key.name);
        nameBuilder.append("Complete_Event");
        return new MyTrackerTrace(nameBuilder.toString(), key.sequence);
    }

    @NonNull
    private TraceWrapper createFirebaseTrace(TraceKey key) {
        // newTrace returns a trace that has not started yet; ActiveTrace.start starts it together
        // with its sibling.
        return new FirebaseTraceWrapper(FirebasePerformance.getInstance().newTrace(key.name));
    }

    public final TraceWrapper getPullToRefreshTrace() {
        return getTrace(pullToRefreshKey);
    }

    public final TraceWrapper getSearchLocalTrace() {
        return getTrace(searchLocalKey);
    }

    public final TraceWrapper getSearchServerTrace() {
        return getTrace(searchServerKey);
    }

    public final TraceWrapper getSendMessageTrace() {
        return getTrace(sendMessageKey);
    }

    public final TraceWrapper getRegisterAccountTrace() {
        return getTrace(registerAccountKey);
    }

    public final TraceWrapper getLoginAccountTrace() {
        return getTrace(loginAccountKey);
    }

    public final TraceWrapper getOpenMailByPushTrace() {
        return getTrace(openMailByPushKey);
    }

    public final TraceWrapper getPermissionsAndWelcomeTrace() {
        return getTrace(permissionsAndWelcomeKey);
    }

    public final TraceWrapper getLoadMessageContentTrace() {
        return getTrace(openMailByPushLoadMessageContentKey);
    }

    public final TraceWrapper getRenderHtmlTrace() {
        return getTrace(openMailByPushRenderHtmlKey);
    }

    /**
     * Equality and hash use the name only and ignore the sequence calculator.
     */
    private static class TraceKey {
        private final String name;
        private final RangeSequenceCalculator sequence;

        private TraceKey(String name, RangeSequenceCalculator sequence) {
            this.name = name;
            this.sequence = sequence;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (!(obj instanceof TraceKey)) return false;

            final TraceKey that = (TraceKey) obj;

            return name != null ? name.equals(that.name) : that.name == null;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class NoOpTrace implements TraceWrapper {
        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {

        }

        @Override
        public void incrementCounter(@NonNull String counterName) {

        }
    }

    /**
     * Handle over the traces stored for one name. start walks the captured queue, while stop and
     * both counter methods look the name up in the shared map each time. Once any handle for the
     * name is stopped, counters on the other handles do nothing.
     */
    private static class ActiveTrace implements TraceWrapper {
        private final Map<String, Collection<TraceWrapper>> activeTraces;
        private final Pair<String, Collection<TraceWrapper>> keyAndTraces;

        public ActiveTrace(Pair<String, Collection<TraceWrapper>> keyAndTraces,
                           Map<String, Collection<TraceWrapper>> activeTraces) {
            this.activeTraces = activeTraces;
            this.keyAndTraces = keyAndTraces;
        }

        @Override
        public void start() {
            for (TraceWrapper trace : keyAndTraces.second) {
                trace.start();
            }
        }

        @Override
        public void stop() {
            // Because the lookup is by name, a second stop on this handle or on another handle for
            // the same name finds nothing and returns.
            final Collection<TraceWrapper> startedTraces = activeTraces.get(keyAndTraces.first);
            if (startedTraces != null) {
                final Iterator<TraceWrapper> traceIterator = startedTraces.iterator();
                while (traceIterator.hasNext()) {
                    // Removing each trace through the iterator empties the queue shared by every
                    // handle, so a later start on an old handle starts nothing.
                    traceIterator.next().stop();
                    traceIterator.remove();
                }
                // Dropping the name lets the next request for this flow create new traces.
                activeTraces.remove(keyAndTraces.first);
            }
        }

        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {
            // Counters reach only traces that are still stored, so after stop they are ignored.
            final Collection<TraceWrapper> startedTraces = activeTraces.get(keyAndTraces.first);
            if (startedTraces != null) {
                for (TraceWrapper trace : startedTraces) {
                    trace.incrementCounter(counterName, incrementBy);
                }
            }
        }

        @Override
        public void incrementCounter(@NonNull String counterName) {
            final Collection<TraceWrapper> startedTraces = activeTraces.get(keyAndTraces.first);
            if (startedTraces != null) {
                for (TraceWrapper trace : startedTraces) {
                    trace.incrementCounter(counterName);
                }
            }
        }
    }
}
