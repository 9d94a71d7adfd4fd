/*
 * Keeps sockets and any descriptors in the order added. close() closes each one, ignoring
 * IOExceptions so one failure does not stop the rest, then empties the list so the holder can be
 * filled again.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks sockets with their descriptors until close() closes them all.
 */
class SocketHolder {

    @NonNull
    private final List<Closeable> closeables = new ArrayList<>();

    synchronized void add(@NonNull Socket socket, @Nullable ParcelFileDescriptor pfd) {
        closeables.add(socket);
        // A null descriptor adds nothing, so only real descriptors are closed.
        if (pfd != null) {
            closeables.add(pfd);
        }
    }

    synchronized void close() {
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
        closeables.clear();
    }
}
