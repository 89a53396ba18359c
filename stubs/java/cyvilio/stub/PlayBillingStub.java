// Stand-in for the Play Store's billing service, used by the tests and the start command. Robolectric has no
// Play Store; register() puts this binder on the device under the Play Store's package and billing bind action,
// where the real Play Billing library finds it and binds to it. It answers unpaid: asked during setup whether
// billing is supported, it says billing is unavailable on this device, so the library never connects, no
// purchase flow opens and restore finds nothing. It answers no other call.
package cyvilio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import org.robolectric.shadows.ShadowPackageManager;

public final class PlayBillingStub extends Binder {
    static final String PACKAGE = "com.android.vending";
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    // isBillingSupported(apiVersion, packageName, type): the only call of the library's setup, asked for "subs"
    // and "inapp" from the newest API version down to 3.
    static final int IS_BILLING_SUPPORTED = 1;
    static final int BILLING_UNAVAILABLE = 3;

    /** Registers the service with Robolectric's package manager and binds its intent to a new stand-in. */
    public static void register(Context context) {
        ComponentName service = new ComponentName(PACKAGE, PlayBillingStub.class.getName());
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(BIND));
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(BIND).setPackage(PACKAGE).setComponent(service), service, new PlayBillingStub());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IS_BILLING_SUPPORTED) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeInt(BILLING_UNAVAILABLE);
        return true;
    }
}
