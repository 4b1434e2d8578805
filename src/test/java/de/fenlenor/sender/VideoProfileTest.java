/*
 * Checks VideoProfile's default WLAN and Internet profiles, the allowed bitrates and line counts,
 * data volume per hour, the 16:9 long edge and the congestion floor.
 */
package de.fenlenor.sender;

import static org.junit.Assert.*;

import org.junit.Test;

public class VideoProfileTest {
    @Test public void defaultsLimitsAndDerivedValues() {
        VideoProfile.Profile wifi = VideoProfile.DEFAULT.profile(true), internet = VideoProfile.DEFAULT.profile(false);
        assertEquals(1080, wifi.resolution);
        assertEquals(5_000_000, wifi.bitrate);
        assertEquals(1080, internet.resolution);
        assertEquals(2_000_000, internet.bitrate);
        for (int kbps : new int[] { 1_000, 2_000, 3_000, 5_000, 8_000 }) assertTrue(VideoProfile.validBitrate(kbps));
        assertFalse(VideoProfile.validBitrate(999));
        assertFalse(VideoProfile.validBitrate(8_001));
        for (int lines : new int[] { 1080, 720, 540, 360 }) assertTrue(VideoProfile.validResolution(lines));
        assertFalse(VideoProfile.validResolution(480));
        // 5000 kbit/s for 3600 s is 18,000,000 kbit, which is 2,250,000 kB, or 2250 MB at 1000 kB
        // per MB.
        assertEquals(2_250.0, VideoProfile.megabytesPerHour(5_000), 1e-9);
        assertEquals(450.0, VideoProfile.megabytesPerHour(1_000), 1e-9);
        assertEquals(1920, wifi.longEdge());
        // 360 × 16 / 9 = 640.
        assertEquals(640, new VideoProfile.Profile(360, 1_000_000).longEdge());
        // The congestion floor is a quarter of the target, but never below 500 kbit/s.
        assertEquals(1_250_000, wifi.minBitrate());
        // A quarter of 2,000,000 is 500,000, exactly the floor.
        assertEquals(500_000, internet.minBitrate());
    }
}
