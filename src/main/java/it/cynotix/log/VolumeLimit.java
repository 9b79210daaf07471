package it.cynotix.log;

import java.time.Instant;

/**
 * Applica un limite ad un volume di qualche cosa nel tempo.
 * ad esempio puo applcare la regola: max 100 caratteri al secondo
 *
 */
public interface VolumeLimit {

	/**
	 * Adds the volume at time now and returns whether the cap still holds.
	 */
	public boolean check(long volume, Instant now);

	public boolean check(long volume);
	
}
