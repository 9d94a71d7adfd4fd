/*
 * Makes sockets whose traffic bypasses the VPN tunnel by passing each socket's
 * ParcelFileDescriptor to vpnRouter.bypassSocket. Connecting overloads build a DelegateSocket,
 * which keeps its own descriptor. The unconnected socket from the no-argument overload is
 * registered with its descriptor in socketHolder. clear() closes what socketHolder tracks.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;

class ProtectedSocketFactory extends SocketFactory {

    @NonNull
    private final VpnRouter vpnRouter;

    /**
     * Holds only sockets that are not DelegateSocket, paired with their descriptors, until clear()
     * closes them.
     */
    @NonNull
    final SocketHolder socketHolder = new SocketHolder();

    public ProtectedSocketFactory(@NonNull VpnRouter vpnRouter) {
        this.vpnRouter = vpnRouter;
    }

    @NonNull
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = null;
        try {
            // Just create socket and protect it
            socket = SocketChannel.open().socket();
            protect(socket);
        } catch (Throwable t) {
            // An unprotected socket would use the tunnel
            if (socket != null) {
                socket.close();
            }
            // Any failure, including unchecked ones from protect, reaches the caller as an
            // IOException, so callers only need to handle that type.
            throw new IOException(t);
        }
        return socket;
    }

    private void protect(@NonNull Socket socket) {
        // The descriptor is taken and stored before bypassSocket so its owner can close it later,
        // whether that is the DelegateSocket or socketHolder.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket);
        if (socket instanceof DelegateSocket) {
            ((DelegateSocket) socket).setParcelFileDescriptor(pfd);
        } else {
            socketHolder.add(socket, pfd);
        }
        vpnRouter.bypassSocket(pfd);
    }

    @NonNull
    @Override
    public Socket createSocket(@NonNull String host, int port) throws IOException {
        DelegateSocket socket = new DelegateSocket(host, port);
        protect(socket);
        return socket;
    }

    @NonNull
    @Override
    public Socket createSocket(@NonNull InetAddress host, int port) throws IOException {
        DelegateSocket socket = new DelegateSocket(host, port);
        protect(socket);
        return socket;
    }

    @NonNull
    @Override
    public Socket createSocket(@NonNull String host, int port, @NonNull InetAddress localHost, int localPort) throws IOException {
        DelegateSocket socket = new DelegateSocket(host, port, localHost, localPort);
        protect(socket);
        return socket;
    }

    @NonNull
    @Override
    public Socket createSocket(@NonNull InetAddress address, int port, @NonNull InetAddress localAddress, int localPort) throws IOException {
        DelegateSocket socket = new DelegateSocket(address, port, localAddress, localPort);
        protect(socket);
        return socket;
    }

    public void clear() {
        socketHolder.close();
    }
}
