package jp.ixvito.vrmeplus.testing;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Broadcasts as the system delivers them: the receiver gets a parcelled copy of the intent, not
 * the sender's objects (Robolectric hands over the very extras, so a receiver's change to a
 * Parcelable would show in the sender's list). Use with @Config(shadows = ParcelledBroadcasts.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelledBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
            super.sendBroadcast(copy);
        } finally {
            parcel.recycle();
        }
    }
}
