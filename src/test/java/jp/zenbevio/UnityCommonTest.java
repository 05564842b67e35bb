package jp.zenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.InboxActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.testing.Host;

/** Into Unity: each call opens UnityActivity with the caller's type, or hands the type to it, and sends "Control". */
@RunWith(RobolectricTestRunner.class)
public class UnityCommonTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void callsOpenUnityWithTheCallersTypeAndSendTheControlMessage() {
        App.getPref().setString("saveIdValue", "tester@example.com");
        Activity inbox = Host.start(new Intent(Host.app(), InboxActivity.class));
        Host.until(() -> inbox.findViewById(R.id.btn_local_vr).hasOnClickListeners()); // after the language
        UnityCommon common = new UnityCommon(inbox);

        // The user taps the inbox's VR button, then VR in the intro popup (the device has a gyroscope).
        shadowOf((SensorManager) inbox.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Host.click(R.id.btn_local_vr);
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        UnityActivity unity = Host.untilTop(UnityActivity.class);
        assertEquals(6, unity.getActivityType());
        assertTrue(Host.until(() -> Host.unityMessages().size() == 1));

        // Back in the inbox, logged in: the calls bring the same Unity to the front with their type.
        NativeInterface.CloseUnity("");
        NativeInterface.CloseUnity("");
        Host.untilTop(InboxActivity.class);
        App.getPref().setString("vm_idx", "5001");
        common.nativeIntent(true, "file:///d/mountain_sunrise_1.mp4,Mountain Sunrise,mountain_sunrise_1", 6);
        assertTrue(Host.until(() -> Host.unityMessages().size() == 2));
        assertSame(unity, Host.top());
        common.nativeIntent2D("http://h/files/1001.mp4", "Mountain Sunrise", "Mountain Sunrise 1 (2D)", 2);
        assertTrue(Host.until(() -> Host.unityMessages().size() == 3));
        assertEquals(2, unity.getActivityType());
        common.nativeVRBig(1, "Mountain Sunrise", "101", "1001", 9, 2);
        assertTrue(Host.until(() -> Host.unityMessages().size() == 4));
        assertEquals(9, unity.getActivityType());
        assertSame(unity, Host.top());

        assertEquals(Arrays.asList(
                "Control.NativeVRIn(0;tester@example.com,en,2,0001)",
                "Control.NativeIntent(VR,5001;tester@example.com,en,file:///d/mountain_sunrise_1.mp4,Mountain Sunrise,mountain_sunrise_1)",
                "Control.NativeIntent(2D,5001;tester@example.com,en,http://h/files/1001.mp4,Mountain Sunrise,Mountain Sunrise 1 (2D))",
                "Control.NativeVRBig(VR,5001;tester@example.com,en,1,101,1001,Mountain Sunrise,N)"), Host.unityMessages());
    }
}
