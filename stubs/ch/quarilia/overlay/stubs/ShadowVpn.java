/*
 * Stands in for the phone's VpnService.protect(DatagramSocket): on Android it marks the socket so
 * its traffic bypasses the tunnel, through a DatagramSocket method only Android has. Here no route
 * leads into the tunnel anyway, so every socket counts as protected. Robolectric's own shadow still
 * answers prepare, so the VPN consent stays granted unless a test sets a consent intent.
 */
package ch.quarilia.overlay.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
