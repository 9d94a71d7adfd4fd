/*
 * Robolectric tests of PingTestService. Each starts a ping, waits long enough for loopback
 * replies, and checks that test() gives a result with replies once and null on the next call,
 * whether or not stopPing ran first. They also check that a host that fails to resolve, or
 * resolves only to IPv6, gives no result, and that the resolution failure is logged under tag
 * PingTest.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.anchorfree.bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.Executors;

import okhttp3.Dns;

@RunWith(RobolectricTestRunner.class)
public class PingTestServiceTest {

    /**
     * Blocks until the task from test() is done and returns its result, which may be null.
     */
    private static PingResult test(PingTestService service) throws InterruptedException {
        Task<PingResult> task = service.test();
        task.waitForCompletion();
        return task.getResult();
    }

    /**
     * Builds a service with a single given Dns resolver and its own scheduler thread.
     */
    private static PingTestService service(Dns dns) {
        return new PingTestService(new PingService(), new Dns[]{dns}, Executors.newSingleThreadScheduledExecutor());
    }

    @Test
    public void pingsResolvedHostAndHandsOutResultOnce() throws Exception {
        PingTestService service = new PingTestService(new PingService(), null);
        service.startPing("127.0.0.1", 0);
        // Two seconds lets the probe, which runs at once and then about every second, get at least
        // one loopback reply.
        Thread.sleep(2000);
        assertTrue(test(service).received > 0);
        assertNull(test(service));
    }

    @Test
    public void stopPingKeepsResultForNextTest() throws Exception {
        PingTestService service = service(Dns.SYSTEM);
        service.startPing("127.0.0.1", 0);
        Thread.sleep(2000);
        service.stopPing();
        assertTrue(test(service).received > 0);
        assertNull(test(service));
    }

    @Test
    public void skipsPingWhenHostIsUnresolvedOrIpv6Only() throws Exception {
        // This resolver throws for every name, so resolution always fails.
        PingTestService unresolved = service(host -> {
            throw new UnknownHostException(host);
        });
        unresolved.startPing("nowhere.invalid", 0);
        // This resolver gives only ::1, so the host has no IPv4 address.
        PingTestService ipv6Only = service(host -> Collections.singletonList(InetAddress.getByName("::1")));
        ipv6Only.startPing("localhost", 0);
        // One second is enough here, since neither service is expected to start a ping.
        Thread.sleep(1000);
        assertNull(test(unresolved));
        assertNull(test(ipv6Only));
        assertTrue(ShadowLog.getLogsForTag("PingTest").stream()
                .anyMatch(log -> log.msg.equals("Error by resolving domain: nowhere.invalid. Ping command was skipped.")));
    }
}
