package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

/**
 * Routes a socket around the VPN tunnel; the VPN service that uses this module hands it in.
 */
interface VpnRouter {
    /**
     * fd may be null; implementations have to accept that.
     */
    void bypassSocket(@Nullable ParcelFileDescriptor fd);
}
