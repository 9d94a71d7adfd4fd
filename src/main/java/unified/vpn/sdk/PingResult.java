package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * What one ping command measured: echo requests sent, replies received and their mean round-trip
 * time in milliseconds.
 */
class PingResult {

    static final PingResult EMPTY_RESULT = new PingResult(0, 0, 0);

    final int sent;
    final int received;
    /**
     * 0 when received is 0, as in EMPTY_RESULT, rather than NaN from dividing by zero.
     */
    final double meanRttMs;

    PingResult(int sent, int received, double meanRttMs) {
        this.sent = sent;
        this.received = received;
        this.meanRttMs = meanRttMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "PingResult{sent=" + sent + ", received=" + received + ", meanRttMs=" + meanRttMs + "}";
    }
}
