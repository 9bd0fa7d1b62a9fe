/*
 * Static pass-throughs to android.os.Trace; each begin must be matched by an end on the same
 * thread.
 */
package tracing;

import android.os.Trace;

/**
 * Opens and closes a named section of the system trace.
 */
public final class TraceSection {

    private TraceSection() {
    }

    public static void begin(String name) {
        Trace.beginSection(name);
    }

    public static void end() {
        Trace.endSection();
    }
}
