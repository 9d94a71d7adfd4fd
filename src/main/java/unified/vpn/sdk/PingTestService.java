/*
 * Runs one delayed ping to the first IPv4 address a host name resolves to, and hands back its
 * result once through test(). startPing stops any earlier ping and cancels its pending work. It
 * then resolves the name on the executor, trying each Dns in order, and schedules doPing after the
 * delay. A CancellationTokenSource ties the resolve and scheduled steps of one request together,
 * so a later startPing or stopPing can drop them. runningPingCommand and lastPingResult are shared
 * between executor tasks and callers and are read or changed under the instance lock, except where
 * startPing replaces the token source.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anchorfree.bolts.CancellationToken;
import com.anchorfree.bolts.CancellationTokenSource;
import com.anchorfree.bolts.Task;
import com.anchorfree.toolkit.utils.ObjectHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

class PingTestService {

    /**
     * Default start delay of 5000 ms, used by the single-argument startPing.
     */
    private static final long PING_DELAY = TimeUnit.SECONDS.toMillis(5);

    @NonNull
    private final Logger logger = Logger.create("PingTest");
    @NonNull
    private final PingService pingService;
    @NonNull
    private final Dns[] dns;
    @NonNull
    private final ScheduledExecutorService executor;
    @Nullable
    private PingResult lastPingResult = null;
    /**
     * Zero means no ping command is running; any other value is the handle returned by
     * pingService.startPing and later passed to stopPing.
     */
    private long runningPingCommand = 0;
    @Nullable
    private CancellationTokenSource cancellationTokenSource;

    public PingTestService(@NonNull PingService pingService, @Nullable Dns protectedDns) {
        // The system resolver comes first, so a non-empty answer from protectedDns replaces it; a
        // null protectedDns is skipped during resolution.
        this(pingService, new Dns[]{Dns.SYSTEM, protectedDns}, Executors.newSingleThreadScheduledExecutor());
    }

    public PingTestService(@NonNull PingService pingService,
                           @NonNull Dns[] dns,
                           @NonNull ScheduledExecutorService executor) {
        this.pingService = pingService;
        this.dns = dns;
        this.executor = executor;
    }

    public void startPing(@NonNull String targetServers) {
        startPing(targetServers, PING_DELAY);
    }

    public void startPing(@NonNull String targetServers, long delay) {

        stopPing(); // Stop previous ping
        long startPingTime = System.currentTimeMillis() + delay;
        // This equals delay clamped at zero, e.g. 5000 gives 5000 and -200 gives 0. It is measured
        // when the resolve task completes, so the ping starts after resolution time plus this
        // delay.
        long taskDelay = Math.max(0, startPingTime - System.currentTimeMillis());

        cancelScheduledPingCommand();
        cancellationTokenSource = new CancellationTokenSource();
        final CancellationToken token = this.cancellationTokenSource.getToken();
        resolveDomainName(targetServers, token).onSuccess(resolvedTask -> {
            executor.schedule(() -> {
                synchronized (PingTestService.this) {
                    // The check is inside the lock that stopPing also takes, so a request
                    // cancelled before this point never starts a ping.
                    if (!token.isCancellationRequested()) {
                        InetAddress result = resolvedTask.getResult();
                        if (result != null) {
                            doPing(result);
                        } else {
                            logger.error("Error by resolving domain: " + targetServers + ". Ping command was skipped.");
                        }
                    }
                }
            }, taskDelay, TimeUnit.MILLISECONDS);

            return null;

        }, executor, token);
    }

    private void cancelScheduledPingCommand() {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.cancel();
        }
        cancellationTokenSource = null;
    }

    /**
     * Cancelling first keeps a scheduled ping from starting. Stopping a running command stores its
     * result in lastPingResult so the next test() can still return it.
     */
    public void stopPing() {
        cancelScheduledPingCommand();
        synchronized (this) {
            if (runningPingCommand != 0) {
                lastPingResult = pingService.stopPing(runningPingCommand);
                runningPingCommand = 0;
            }
        }
    }

    /**
     * Runs under the instance lock from the scheduled task. An IPv6 address leaves
     * runningPingCommand at 0, so test() then finds nothing unless an older result is stored.
     */
    private void doPing(@NonNull InetAddress address) {
        // Only IPv4 addresses are pinged
        if (address instanceof Inet4Address) {
            String targetIp = address.getHostAddress();
            runningPingCommand = pingService.startPing(targetIp);
        }
    }

    @NonNull
    private Task<InetAddress> resolveDomainName(@NonNull String targetServers, @NonNull CancellationToken cancellationToken) {
        return Task.call(() -> {
            InetAddress address = null;
            if (!cancellationToken.isCancellationRequested()) {
                // Every resolver is queried and a later non-empty answer overwrites an earlier
                // one. Failures with UnknownHostException are logged and the loop continues, and
                // the task result is null if no resolver answers.
                for (Dns resolver : dns) {
                    try {
                        if (resolver != null) {
                            List<InetAddress> lookupResults = resolver.lookup(targetServers);
                            if (!lookupResults.isEmpty()) {
                                address = lookupResults.get(0);
                            }
                        }
                    } catch (UnknownHostException e) {
                        logger.info("Unable to resolve: " + targetServers + " to IP address", e);
                    }
                }
            }

            return address;
        }, executor, cancellationToken);
    }

    @NonNull
    public Task<PingResult> test() {
        return Task.call(() -> {
            synchronized (PingTestService.this) {
                // A running command takes priority and is stopped to read its result. Otherwise a
                // stored result from stopPing is returned and cleared, so each result is handed
                // out once. With neither, the task completes with null.
                if (runningPingCommand != 0 || lastPingResult != null) {
                    if (runningPingCommand != 0) {
                        PingResult pingResult = getPingResult();
                        runningPingCommand = 0;
                        return pingResult;
                    } else {
                        PingResult pingResult = ObjectHelper.requireNonNull(lastPingResult);
                        lastPingResult = null;
                        return pingResult;
                    }
                } else {
                    return null;
                }
            }
        }, executor);
    }

    @NonNull
    private PingResult getPingResult() {
        PingResult pingResult = pingService.stopPing(runningPingCommand);
        // A null from the ping service becomes PingResult.EMPTY_RESULT, so a running command
        // always yields a non-null result.
        return pingResult == null ? PingResult.EMPTY_RESULT : pingResult;
    }
}
