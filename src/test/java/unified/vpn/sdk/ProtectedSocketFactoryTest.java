/*
 * Checks ProtectedSocketFactory with a router that only counts bypassSocket calls. Each created
 * socket, connected or not, is handed to the router once. clear() closes unconnected sockets but
 * leaves connected ones open. A router that throws makes createSocket() fail with IOException.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProtectedSocketFactoryTest {

    private final AtomicInteger bypassed = new AtomicInteger();
    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh factory and a
     * count of 0.
     */
    private final ProtectedSocketFactory factory = new ProtectedSocketFactory(fd -> bypassed.incrementAndGet());

    @Test
    public void unconnectedSocketIsBypassedAndClosedByClear() throws Exception {
        Socket socket = factory.createSocket();
        assertFalse(socket.isConnected());
        assertEquals(1, bypassed.get());
        factory.clear();
        assertTrue(socket.isClosed());
        // The router's IllegalStateException is expected to reach the caller as an IOException.
        assertThrows(IOException.class, new ProtectedSocketFactory(fd -> {
            throw new IllegalStateException();
        })::createSocket);
    }

    @Test
    public void connectedSocketsAreBypassedAndLeftOpenByClear() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port; the backlog of 4 lets all four connections queue without
        // accept() being called.
        try (ServerSocket server = new ServerSocket(0, 4, loopback)) {
            int port = server.getLocalPort();
            // Uses each of the four connecting overloads once, and local port 0 lets the system
            // choose the local port.
            Socket[] sockets = {factory.createSocket("127.0.0.1", port), factory.createSocket(loopback, port),
                    factory.createSocket("127.0.0.1", port, loopback, 0), factory.createSocket(loopback, port, loopback, 0)};
            assertEquals(4, bypassed.get());
            factory.clear();
            for (Socket socket : sockets) {
                assertEquals(port, socket.getPort());
                assertFalse(socket.isClosed());
                // Closed here because clear() left them open.
                socket.close();
            }
        }
    }
}
