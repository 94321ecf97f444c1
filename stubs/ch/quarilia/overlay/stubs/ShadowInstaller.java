/*
 * Stands in for the phone's system installer behind PackageInstaller.Session. Robolectric fires a
 * committed session's IntentSender with no extras, which reads as a failure. Here commit answers
 * through that IntentSender with the status set in status (SUCCESS unless a test picks another);
 * PENDING_USER_ACTION carries the confirmation screen's intent in EXTRA_INTENT, as Android's does.
 */
package ch.quarilia.overlay.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstaller extends ShadowPackageInstaller.ShadowSession {
    /** The status every commit reports until a test sets another. */
    public static int status = PackageInstaller.STATUS_SUCCESS;

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status " + status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL));
        }
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
