package it.cynotix.log;

import java.time.Duration;
import java.time.Instant;

/**
 * filtro per limitare il volume di output espresso in caratteri con tempo mobile.
 * esempio:
 * max 80 caratteri al secondo -> VolumeLimitSingle(Duration.ofSeconds(1), 80)
 * max 900 caratteri al minuto -> VolumeLimitSingle(Duration.ofMinutes(1), 900)
 * 
 */

public class VolumeLimitSingle
	implements VolumeLimit
{
	//interval
	private Duration interval = null;
	//limit
	private long volumeLimit = 0l;
	//counter
	private long volumeCount = 0l;
	//timeSlice
	private Instant timeSliceStart = Instant.now();

	/**
	 * Crea un limit ad intervallo mobile
	 * 
	 * @param intervall
	 * @param volumeLimit
	 */
	
	public VolumeLimitSingle(Duration intervall, long volumeLimit) {
		super();
		this.interval = intervall;
		this.volumeLimit = volumeLimit;
	}

	@Override
	public boolean check(long volume, Instant now) {
		// The window restarts at the first check after the interval, not on a fixed grid. With a 1
		// s interval started at t=0, a check at t=1.3 starts a new window at 1.3.
		if (now.isAfter(timeSliceStart.plus(interval)))
			reset(now);
		// Rejected volume is still counted. With limit 80 and count 70, adding 20 gives 90 and
		// fails, and every later check fails until the window restarts.
		volumeCount += volume;
		if (volumeCount <= volumeLimit)
			return true;
		return false;
	}

	@Override
	public boolean check(long volume) {
		return this.check(volume, Instant.now());
	}
	
	

	/**
	 * The int overloads only widen the value to long.
	 */
	public boolean check(int volume, Instant now) {
		return this.check((long)volume, now);
	}

	public boolean check(int volume) {
		return this.check((long)volume);
	}


	private void reset(Instant now) {
		timeSliceStart = now;
		volumeCount = 0;	
	}

	public long getVolumeLimit() {
		return volumeLimit;
	}

	public long getVolumeCount() {
		return volumeCount;
	}

	public Instant getTimeSliceStart() {
		return timeSliceStart;
	}

	@Override
	public String toString() {
		return "VolumeLimitSingle [interval=" + interval + ", volumeLimit=" + volumeLimit + ", volumeCount="
				+ volumeCount + ", timeSliceStart=" + timeSliceStart + "]";
	}

}
