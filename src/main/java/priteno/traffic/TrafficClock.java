/*
 * Turns real time into a seconds clock for animation. It starts at the world tick count divided by
 * 20, then advances by elapsed wall time and holds still while paused.
 */
package priteno.traffic;

final class TrafficClock {
	private long previous;
	private double seconds;
	private boolean started;
	private boolean wasPaused;

	void reset() {
		// The next sample resyncs to the world's tick count.
		this.started = false;
	}

	double sample(final long now, final long worldTicks, final boolean paused) {
		if (!this.started) {
			this.seconds = worldTicks / 20.0;
			this.started = true;
		} else if (!paused && !this.wasPaused) {
			// Each step is capped at 0.1 s, so a 2-second stall adds only 0.1, and a backwards
			// clock adds 0. The first unpaused frame after a pause adds nothing either.
			this.seconds += Math.min(0.1, Math.max(0, now - this.previous) * 1.0E-9);
		}
		this.previous = now;
		this.wasPaused = paused;
		return this.seconds;
	}
}
