/*
 * A Socket whose constructors each connect at once through the matching java.net.Socket
 * constructor. A caller may attach a ParcelFileDescriptor afterwards, and close() then closes that
 * descriptor straight after the socket itself.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connected socket that keeps its own descriptor and closes it with the socket.
 */
class DelegateSocket extends Socket {

    /**
     * Stays null until setParcelFileDescriptor is given a non-null value, and null can be set
     * again; while it is null, close() closes only the socket.
     */
    @Nullable
    private ParcelFileDescriptor parcelFileDescriptor;

    DelegateSocket(@NonNull String host, int port) throws IOException {
        super(host, port);
    }

    DelegateSocket(@NonNull InetAddress address, int port) throws IOException {
        super(address, port);
    }

    DelegateSocket(@NonNull String host, int port, @NonNull InetAddress localAddress, int localPort) throws IOException {
        super(host, port, localAddress, localPort);
    }

    DelegateSocket(@NonNull InetAddress address, int port, @NonNull InetAddress localAddress, int localPort) throws IOException {
        super(address, port, localAddress, localPort);
    }

    void setParcelFileDescriptor(@Nullable ParcelFileDescriptor parcelFileDescriptor) {
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    @Override
    public synchronized void close() throws IOException {
        // The socket closes first; the null check lets close() work whether or not a descriptor
        // was ever attached.
        super.close();
        if (parcelFileDescriptor != null) {
            parcelFileDescriptor.close();
        }
    }
}
