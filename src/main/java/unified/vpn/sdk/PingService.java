/*
 * Starts and stops repeated reachability probes of an address, each keyed by an id from a counter.
 * startPing schedules a PingCommand on one shared scheduler thread, so probes of all commands run
 * one after another. stopPing removes the command, cancels its later runs and returns its counts
 * and mean round-trip time.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs ping commands: each sends an echo request about once a second until it is stopped.
 */
class PingService {

    private static final int ECHO_INTERVAL_MS = 1000;

    @NonNull
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    @NonNull
    private final AtomicLong lastCommandId = new AtomicLong();
    @NonNull
    private final Map<Long, PingCommand> commands = new ConcurrentHashMap<>();

    long startPing(@NonNull String ip) {
        PingCommand command = new PingCommand(ip);
        // The first run starts at once; fixed delay counts from the end of each run, so runs are
        // one second plus the probe's own time apart.
        command.future = executor.scheduleWithFixedDelay(command, 0, ECHO_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Ids start at 1 and grow by one per call, so no two commands of one service share an id.
        long id = lastCommandId.incrementAndGet();
        commands.put(id, command);
        return id;
    }

    @Nullable
    PingResult stopPing(long id) {
        // Removing first makes a repeated or unknown id give null.
        PingCommand command = commands.remove(id);
        if (command == null) {
            return null;
        }
        // false means a probe already running is not interrupted.
        command.future.cancel(false);
        return command.result();
    }

    private static class PingCommand implements Runnable {
        @NonNull
        private final String ip;
        private ScheduledFuture<?> future;
        private int sent;
        private int received;
        /**
         * Sums only reachable probes, so failures raise sent but not this total.
         */
        private long totalRttNanos;

        PingCommand(@NonNull String ip) {
            this.ip = ip;
        }

        @Override
        public void run() {
            long start = System.nanoTime();
            boolean reached;
            try {
                // Name resolution falls inside the timed span; an unresolved name or any
                // IOException counts as a lost echo.
                reached = InetAddress.getByName(ip).isReachable(ECHO_INTERVAL_MS);
            } catch (IOException e) {
                reached = false;
            }
            long rtt = System.nanoTime() - start;
            // Guards the counters against result(), which is called from the thread that stops the
            // ping.
            synchronized (this) {
                sent++;
                if (reached) {
                    received++;
                    totalRttNanos += rtt;
                }
            }
        }

        @NonNull
        synchronized PingResult result() {
            // Example: 2 replies totalling 30,000,000 ns give 30e6 / 1e6 / 2 = 15.0 ms; with no
            // replies the mean is 0, not a division by zero.
            double meanRttMs = received == 0 ? 0 : totalRttNanos / 1e6 / received;
            return new PingResult(sent, received, meanRttMs);
        }
    }
}
