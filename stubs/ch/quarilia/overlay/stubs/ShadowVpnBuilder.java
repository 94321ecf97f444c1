/*
 * Stands in for the phone's VpnService.Builder. Robolectric's builder can't parse addresses, can't
 * look up packages and never returns a tunnel. Here the address, route and allowed-app calls keep
 * their arguments in the lists below (Robolectric doesn't reset a registered shadow's statics, so
 * tests clear them); the allowed app must be installed in the PackageManager, as on a phone; and
 * establish hands over the tun that Tun.open set up, or returns null when there is none, as
 * Android does when it refuses the VPN.
 */
package ch.quarilia.overlay.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** "address/prefix" of each addAddress and addRoute call, and each allowed package. */
    public static final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            apps = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String app)
            throws PackageManager.NameNotFoundException {
        // throws NameNotFoundException while the package isn't installed
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(app, 0);
        apps.add(app);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return Tun.take();
    }
}
