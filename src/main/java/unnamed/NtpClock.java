package unnamed;

final class NtpClock {
    long ntpBase;

    public NtpClock() {
        // current time shifted by a fixed offset, in milliseconds
        long currentTime = System.currentTimeMillis();
        // Shifts the Unix epoch millisecond count to one based on the NTP era of 1900.
        long ntpStartOffset = -2208988800000L;
        ntpBase = currentTime - ntpStartOffset;
    }
};
