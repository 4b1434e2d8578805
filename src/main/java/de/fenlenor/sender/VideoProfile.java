package de.fenlenor.sender;

/** Video quality per route: picture height and target bitrate, plus the limits that settings accept. */
final class VideoProfile {
    /** Supplies the profile for a route; true selects the ELW-WLAN profile, false the Internet one. */
    interface Source {
        Profile profile(boolean wifi);
    }

    static final class Profile {
        /** Picture height in lines, e.g. 1080. */
        final int resolution;
        /** Target bitrate in bit/s. */
        final int bitrate;

        Profile(int resolution, int bitrate) {
            this.resolution = resolution;
            this.bitrate = bitrate;
        }

        /** Long edge of a 16:9 picture of this height: 1080 gives 1920. */
        int longEdge() {
            return resolution * 16 / 9;
        }

        /** Congestion never cuts below a quarter of the target, and never below 500 kbit/s. */
        int minBitrate() {
            return Math.max(500_000, bitrate / 4);
        }
    }

    /** WLAN 5000 kbit/s and Internet 2000 kbit/s, both Full HD. */
    static final Source DEFAULT = wifi -> new Profile(1080, wifi ? 5_000_000 : 2_000_000);

    /** The encoder's steps: 1080, 720, 540 and 360 lines. */
    static boolean validResolution(int lines) {
        return lines == 1080 || lines == 720 || lines == 540 || lines == 360;
    }

    /** kbit/s from 1000 to 8000, the range of the quality steps. */
    static boolean validBitrate(int kbps) {
        return kbps >= 1_000 && kbps <= 8_000;
    }

    /** kbit/s × 3600 s / 8 gives kB per hour; 5000 kbit/s gives 2250 MB. */
    static double megabytesPerHour(int kbps) {
        return kbps * 3_600.0 / 8.0 / 1_000.0;
    }
}
