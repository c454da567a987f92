package priteno.traffic;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

/**
 * Logs once when an end rod is met in the Distant Horizons terrain mesh.
 */
public final class EndRodLodDiagnostics {
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private EndRodLodDiagnostics() {
    }

    public static void seen() {
        // compareAndSet makes the message appear once per run, even when several threads report at
        // the same time.
        if (REPORTED.compareAndSet(false, true)) {
            LoggerFactory.getLogger("Priteno Traffic").info(
                    "End rod uses emissive material in the native DH terrain mesh");
        }
    }
}
