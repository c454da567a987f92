/*
 * Checks how TrafficClock turns frame samples into traffic seconds: the first sample seeds from
 * world ticks, later ones add capped wall-clock steps, and pauses or backward steps add nothing.
 */
package priteno.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TrafficClockTest {
    /**
     * Nanoseconds per millisecond, since sample takes its first argument in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    @Test
    void seedsFromWorldTicksThenAdvancesByWallClock() {
        var clock = new TrafficClock();
        // Seeded from 40 ticks at twenty a second, giving 2.0 s.
        assertEquals(2.0, clock.sample(5_000 * MS, 40, false), 1e-9);
        // After the seed, world ticks no longer matter; 16 ms of wall clock is added.
        assertEquals(2.016, clock.sample(5_016 * MS, 9_999, false), 1e-9);
        clock.reset();
        assertEquals(10.0, clock.sample(5_032 * MS, 200, false), 1e-9);
    }

    @Test
    void stallsBackwardTimeAndPausesDoNotJumpTheClock() {
        var clock = new TrafficClock();
        clock.sample(0, 0, false);
        assertEquals(0.1, clock.sample(5_000 * MS, 0, false), 1e-9, "a 5 s stall adds at most 0.1 s");
        assertEquals(0.1, clock.sample(4_000 * MS, 0, false), 1e-9, "time running backwards adds nothing");
        assertEquals(0.1, clock.sample(4_050 * MS, 0, true), 1e-9, "paused frame");
        // The 50 ms spanning the pause is dropped; only the next 20 ms counts.
        assertEquals(0.1, clock.sample(4_100 * MS, 0, false), 1e-9, "first frame after a pause");
        assertEquals(0.12, clock.sample(4_120 * MS, 0, false), 1e-9);
    }
}
