/*
 * Robolectric test of VRMEPlusFcmInstanceIdService.onTokenRefresh against Host's API server.
 * Without READ_PHONE_STATE a refresh sends no comm request. Once the permission is granted, a
 * refresh first asks the server for the token's push status, then sets it, and the server-side
 * value stays Y.
 */
package jp.ixvito.vrmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.ixvito.vrmeplus.testing.Host;

/** A token refresh registers the push status through comm, once the phone-state permission is granted. */
@RunWith(RobolectricTestRunner.class)
public class VRMEPlusFcmInstanceIdServiceTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void tokenRefreshRegistersThePushStatus() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Seeding Y for the current token gives getPushStatus a value to return. The setPushStatus
        // that follows must send that value back.
        Host.server().pushStatus.put(token, "Y");
        VRMEPlusFcmInstanceIdService service = Robolectric.buildService(VRMEPlusFcmInstanceIdService.class).create().get();

        service.onTokenRefresh();
        // 500 ms gives any request from the first refresh time to reach the log before the empty
        // check.
        Host.pass(500);
        assertTrue("nothing without READ_PHONE_STATE", Host.requests("comm").isEmpty());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service.onTokenRefresh();

        assertTrue(Host.until(() -> Host.requests("comm").size() == 2));
        List<String> comm = Host.requests("comm");
        assertTrue(comm.get(0), comm.get(0).contains("flag=getPushStatus"));
        assertTrue(comm.get(1), comm.get(1).contains("flag=setPushStatus") && comm.get(1).contains("pushStatus=Y"));
        assertEquals("Y", Host.server().pushStatus.get(token));
    }
}
