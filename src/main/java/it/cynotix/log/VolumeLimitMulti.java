/*
 * Combines several VolumeLimit checks into one: a volume passes only if every added limit accepts
 * it, and with none added it passes.
 */
package it.cynotix.log;

import java.time.Instant;
import java.util.Arrays;

public class VolumeLimitMulti
	implements VolumeLimit
{
	private VolumeLimit[] vls = {};
	
	public void addLimit(VolumeLimit vl) {
		//MAYBE use a custom array for performances
		VolumeLimit[] vlsTmp = new VolumeLimit[vls.length + 1];
		System.arraycopy(vls, 0, vlsTmp, 0, vls.length);
		vlsTmp[vlsTmp.length-1] = vl;
		vls = vlsTmp;
	}
	
	@Override
	public boolean check(long volume, Instant now) {
		boolean res = true;
		for (VolumeLimit vl : vls) {
			// &= does not short-circuit, so every limit counts the volume even after one fails.
			res &= vl.check(volume, now);
		}
		return res;
	}

	@Override
	public boolean check(long volume) {
		return this.check(volume, Instant.now());
	}

	@Override
	public String toString() {
		return "VolumeLimitMulti [vls=" + Arrays.toString(vls) + "]";
	}

}
