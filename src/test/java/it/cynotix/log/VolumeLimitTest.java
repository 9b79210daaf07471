/*
 * Checks that the writer drops whole writes once a window's total would pass its cap, and how
 * single and combined limits decide this.
 */
package it.cynotix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class VolumeLimitTest {

	private static final String NOTICE = "*## volume limit reached\n";

	@Test
	void writerDropsWritesPastTheCapWithOneNoticePerOverrun() throws Exception {
		StringBuilder inner = new StringBuilder();
		LogWriterAppendable writer = new LogWriterAppendable(inner);
		writer.addVolumeLimit(Duration.ofMillis(300), 10);
		writer.append("12345");
		writer.append("123456");
		writer.append('x');
		// 5 passes; 5+6=11 is over 10, so "123456" is dropped with one notice, and 'x' is dropped
		// with no second notice.
		assertEquals("12345" + NOTICE, inner.toString());

		Thread.sleep(400);
		writer.append("abcdef", 1, 4);
		writer.append("1234567");
		writer.append('z');
		// After the 300 ms window, "bcd" (3) and "1234567" (3+7=10) pass, since reaching the cap
		// is allowed; 'z' makes 11 and brings a new notice.
		assertEquals("12345" + NOTICE + "bcd1234567" + NOTICE, inner.toString());
	}

	@Test
	void singleWindowCountsRejectedVolumeAndRestartsAfterItsInterval() {
		VolumeLimitSingle vl = new VolumeLimitSingle(Duration.ofSeconds(1), 10);
		Instant t0 = vl.getTimeSliceStart();
		assertTrue(vl.check(8, t0));
		assertFalse(vl.check(5, t0.plusMillis(500)));
		// At exactly 1000 ms the first window still holds; at 1001 ms it restarts and 10 fits.
		assertFalse(vl.check(1, t0.plusMillis(1000)));
		assertTrue(vl.check(10, t0.plusMillis(1001)));
		assertFalse(vl.check(1, t0.plusMillis(1500)));
	}

	@Test
	void multiPassesOnlyWhenEveryLimitPasses() {
		VolumeLimitSingle perSecond = new VolumeLimitSingle(Duration.ofSeconds(1), 10);
		VolumeLimitSingle perHour = new VolumeLimitSingle(Duration.ofHours(1), 15);
		VolumeLimitMulti multi = new VolumeLimitMulti();
		multi.addLimit(perSecond);
		multi.addLimit(perHour);
		Instant t0 = perHour.getTimeSliceStart();
		assertTrue(multi.check(8, t0));
		assertFalse(multi.check(3, t0));
		assertFalse(multi.check(5, t0.plusSeconds(2)));
		// perHour counts 8+3+5=16, including the 3 that perSecond rejected, so it alone fails the
		// third check.
		assertEquals(16, perHour.getVolumeCount());
	}
}
