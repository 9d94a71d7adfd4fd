package unified.vpn.sdk;

import com.anchorfree.bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

/**
 * Runs the module's jobs as its caller would: mvn -q test -Dtest=ProbeExample -Dprobe.host=HOST -Dprobe.port=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeExample {

    @Test
    public void run() throws Exception {
        String host = System.getProperty("probe.host", "127.0.0.1");
        // A probe.port that is not a number makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(System.getProperty("probe.port", "80"));

        PingTestService pingTestService = new PingTestService(new PingService(), null);
        pingTestService.startPing(host);
        Thread.sleep(8000);
        Task<PingResult> test = pingTestService.test();
        test.waitForCompletion();
        System.out.println("ping " + host + ": " + test.getResult());

        ProtectedSocketFactory factory = new ProtectedSocketFactory(fd -> System.out.println("bypassSocket(" + fd + ")"));
        // Connects at once, so a port with no listener makes this throw and ends the run.
        Socket connected = factory.createSocket(host, port);
        System.out.println("createSocket(host, port): " + connected);
        Socket unconnected = factory.createSocket();
        System.out.println("createSocket(): " + unconnected);
        factory.clear();
        System.out.println("after clear(): connected socket closed=" + connected.isClosed()
                + ", unconnected socket closed=" + unconnected.isClosed());
        // clear() leaves connected sockets open, as ProtectedSocketFactoryTest checks, so this one
        // is closed by hand.
        connected.close();
    }
}
