/*
 * Checks the calls the game makes on the activity against Robolectric's simulated permission
 * prompt and LocationManager, reading what reached the game from the log the UnityPlayer stub
 * writes. @Before gives each test a freshly launched activity with no permission held, and the
 * tests reuse UnityHostExample's launch, answer and fix helpers. The main looper is drained
 * wherever the activity's work may be posted. Order matters: several checks read only the last
 * message or the number added since a mark.
 */
package com.drariro.unitylocactivity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static com.drariro.unitylocactivity.UnityHostExample.answer;
import static com.drariro.unitylocactivity.UnityHostExample.fix;
import static com.drariro.unitylocactivity.UnityHostExample.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLocationActivityTest {
    /**
     * Text of the toast expected whenever fine location is missing or refused; compared exactly.
     */
    private static final String PERMISSION_TOAST = "This app requires Fine Location Permissions to work correctly.";
    private ActivityController<UnityLocationActivity> controller;
    private UnityLocationActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void launch() {
        controller = UnityHostExample.launch();
        activity = controller.get();
        locations = UnityHostExample.locations(activity);
    }

    /**
     * Requests and then grants, leaving the permission held for the rest of the test.
     */
    private void grant() {
        activity.RequestLocationPermission();
        answer(activity, PERMISSION_GRANTED);
    }

    /** Feeds a 10 m/s fix and returns what reached the game. */
    private List<String> feed(String provider, long time) {
        // The size mark makes the result hold only what this fix caused; the idle lets posted
        // delivery run before reading.
        int before = messages().size();
        locations.simulateLocation(fix(provider, 52.5, 13.25, 4.5f, 10f, time));
        shadowOf(Looper.getMainLooper()).idle();
        // Both lists are built fresh by messages(), so later logging does not change the returned
        // view.
        return messages().subList(before, messages().size());
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been logged yet.
     */
    private String lastMessage() {
        return messages().get(messages().size() - 1);
    }

    /**
     * Checks only the prefix and the provider field; "null" is the text the tests expect when no
     * provider is enabled.
     */
    private void assertSettingsUpdateNames(String provider) {
        assertTrue(lastMessage(), lastMessage().startsWith("SpeedLogReceiver.LogDeviceSettingsUpdate: event: settingsUpdate;"));
        assertTrue(lastMessage(), lastMessage().contains(";provider: " + provider + ";"));
    }

    @Test
    public void launchedActivityIsUnityCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void permissionPromptAsksForFineLocationAndWarnsWhenRefused() {
        // Runs the same checks for a denial and for a cancelled prompt with no result, which must
        // be handled alike.
        for (int[] refusal : new int[][] {{PERMISSION_DENIED}, {}}) {
            // Resetting each round means getTextOfLatestToast proves a new toast was shown in this
            // round.
            ShadowToast.reset();
            activity.RequestLocationPermission();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // 117 is the request code the activity uses for this prompt; UpdateGPS is checked
            // against the same code below.
            assertEquals(117, request.requestCode);
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
            answer(activity, refusal);
            assertEquals(PERMISSION_TOAST, ShadowToast.getTextOfLatestToast());
            assertEquals("SpeedLogReceiver.ReceiveDeviceMessage: LocationPermissionDenied", lastMessage());
            assertFalse(activity.HasLocationPermission());
        }
        // After two refusals a grant must still work, with no toast and no message.
        ShadowToast.reset();
        int before = messages().size();
        grant();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(before, messages().size());
        assertTrue(activity.HasLocationPermission());
    }

    @Test
    public void startLocationUpdatesNeedsPermissionAndPrefersGps() {
        // Without permission, starting updates only warns and registers no listener.
        activity.StartLocationUpdates();
        assertEquals(PERMISSION_TOAST, ShadowToast.getTextOfLatestToast());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        grant();
        // With GPS and passive off, the settings message names no provider and nothing is
        // registered.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(PASSIVE_PROVIDER, false);
        activity.StartLocationUpdates();
        assertSettingsUpdateNames("null");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        locations.setProviderEnabled(GPS_PROVIDER, true);
        activity.StartLocationUpdates();
        // The activity itself is the registered GPS listener.
        assertEquals(Arrays.asList(activity), locations.getLocationUpdateListeners(GPS_PROVIDER));
        assertSettingsUpdateNames(GPS_PROVIDER);
    }

    @Test
    public void prioritySettersSendSettingsWithProviderChosenAgain() {
        // Network is enabled first so a provider remains once GPS is switched off below.
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        grant();
        activity.StartLocationUpdates();
        locations.setProviderEnabled(GPS_PROVIDER, false);
        // The idle lets the provider change settle before the mark is taken, so the counts below
        // hold only the setters' messages.
        shadowOf(Looper.getMainLooper()).idle();
        int before = messages().size();
        activity.SetPriorityBalanced();
        // Each priority setter sends exactly one settings message with the provider chosen anew:
        // network while GPS is off, GPS once it is back.
        assertEquals(before + 1, messages().size());
        assertSettingsUpdateNames(NETWORK_PROVIDER);

        locations.setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.SetPriorityHighAccuracy();
        assertEquals(before + 2, messages().size());
        assertSettingsUpdateNames(GPS_PROVIDER);
    }

    @Test
    public void fixReachesGameAndGetters() {
        // A new activity has received no fix yet.
        assertFalse(activity.HasLocation());
        grant();
        activity.StartLocationUpdates();
        List<String> sent = feed(GPS_PROVIDER, 1000);
        // A fix sends the accuracy, then one sample line: the speed of 10 appears as dMSpeed
        // 36.000000 (10 × 3.6), numbers carry six decimals, and the exact match needs the space
        // before provider.
        assertEquals(Arrays.asList("SpeedLogReceiver.ReceiveLastAccuracy: 4.5",
                "SpeedLogReceiver.LogDeviceSpeedSample: event: sampleCollected;initiatedBy: UnityLocationActivity;"
                        + "sampleUse: collected;timestamp: 1000;latitude: 52.500000;longitude: 13.250000;"
                        + "accuracy: 4.500000;dMSpeed: 36.000000; provider: gps"), sent);
        assertTrue(activity.HasLocation());
        assertEquals(52.5, activity.GetLatitude(), 0);
        assertEquals(13.25, activity.GetLongitude(), 0);
        // The getter returns the fix's raw speed, 10, not the value in the message.
        assertEquals(10, activity.GetSpeed(), 0);
        assertEquals(4.5f, activity.GetAccuracy(), 0);
        assertEquals(1000, activity.GetTime());
        assertEquals(GPS_PROVIDER, activity.GetProvider());
    }

    @Test
    public void stopAndDestroyEndUpdates() {
        grant();
        activity.StartLocationUpdates();
        activity.StopLocationUpdates();
        // After StopLocationUpdates a fix reaches nothing.
        assertTrue(feed(GPS_PROVIDER, 1000).isEmpty());

        activity.StartLocationUpdates();
        // Destroying the activity must also end updates that were started before it.
        controller.pause().stop().destroy();
        assertTrue(feed(GPS_PROVIDER, 2000).isEmpty());
    }

    @Test
    public void updateGpsTakesNewestLastKnownFixWithoutMessage() {
        // Without permission, UpdateGPS asks for it with the same request code as
        // RequestLocationPermission.
        activity.UpdateGPS();
        assertEquals(117, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, PERMISSION_GRANTED);

        // Network must be enabled, since the fused client stub reads last fixes only from enabled
        // providers.
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1, 2, 5, 0, 1000));
        // The network fix is newer (2000 > 1000), so it wins even though it is less accurate.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 3, 4, 30, 0, 2000));
        int before = messages().size();
        activity.UpdateGPS();
        // The last location arrives through a success listener posted to the main looper, so the
        // idle is needed before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NETWORK_PROVIDER, activity.GetProvider());
        assertEquals(3, activity.GetLatitude(), 0);
        // Taking the last known fix updates the getters but sends nothing to the game.
        assertEquals(before, messages().size());
    }
}
