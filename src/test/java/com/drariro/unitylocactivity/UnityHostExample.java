/*
 * Drives the activity from a plain text script: run() launches it through Robolectric, then reads
 * one command per line. A command is either a host event (a permission answer, a simulated fix, a
 * provider switch, teardown) or a public method to call by reflection. After each command the main
 * looper is drained so posted work runs, then any new toast and newly logged game messages are
 * printed. The counters toasts and sent carry across lines so each output is printed once.
 * UnityLocationActivityTest reuses the static helpers for launching, answering prompts and
 * building fixes.
 */
package com.drariro.unitylocactivity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The host's part, with Robolectric standing in for Android and the game: launches
 * UnityLocationActivity as the main activity, runs the calls file named by -Dcalls (see README)
 * and prints each toast and UnitySendMessage that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * setup() takes the activity through create, start and resume, so its onCreate has built the
     * player before any command runs.
     */
    static ActivityController<UnityLocationActivity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(UnityLocationActivity.class, main).setup();
    }

    /**
     * The shadow lets callers enable providers, set last known fixes and push fixes to registered
     * listeners.
     */
    static ShadowLocationManager locations(Activity activity) {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** What reached the game, as "Object.Method: message". */
    static List<String> messages() {
        // Reads the whole log for the tag on every call; callers keep an index or a size mark to
        // see only new entries.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Answers the pending permission prompt as Android does: with each permission's result, or none when cancelled. */
    static void answer(Activity activity, int... result) {
        // Takes the prompt the permission request launched for result, so a request must be
        // pending; each call consumes one started prompt.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only a grant changes the app's permission state, so later permission checks see it; a
        // denial or a cancel leaves it unchanged.
        if (result.length > 0 && result[0] == PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // An empty result array means a cancelled prompt, which delivers no data, passed here as a
        // null intent.
        Intent answer = result.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result);
        // Delivers the answer to the request that started the prompt, so the activity's permission
        // callback runs with that request's code.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    /**
     * Sets only the fields the game reads; time is in milliseconds and speed in metres per second,
     * as Location defines them.
     */
    static Location fix(String provider, double latitude, double longitude, float accuracy, float speed, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }

    @Test
    public void run() throws Exception {
        ActivityController<UnityLocationActivity> controller = launch();
        // Takes the activity the way the game's scripts reach it; it is the controller's activity
        // once onCreate has built the player.
        Activity activity = UnityPlayer.currentActivity;
        int toasts = 0;
        int sent = 0;
        // The file path comes from the system property calls; without it Paths.get gets null and
        // throws before any command runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of two keeps everything after the command name as one argument for a method
            // call; a blank line gives an empty first part and is skipped.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) continue;
            // The full split serves commands with several arguments, e.g. "fix gps 52.5 13.25 4.5
            // 10 1000" gives provider, latitude, longitude, accuracy, speed and time in that
            // order.
            String[] words = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            switch (call[0]) {
                case "grant": answer(activity, PERMISSION_GRANTED); break;
                case "deny": answer(activity, PERMISSION_DENIED); break;
                case "cancel": answer(activity); break;
                case "fix":
                    locations(activity).simulateLocation(fix(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Float.parseFloat(words[4]), Float.parseFloat(words[5]), Long.parseLong(words[6])));
                    break;
                // Both commands share one case; the enabled flag is true only for enable.
                case "enable": case "disable": locations(activity).setProviderEnabled(words[1], call[0].equals("enable")); break;
                // Ends the lifecycle; later lines still run against the same activity object.
                case "destroy": controller.pause().stop().destroy(); break;
                // Any other word is taken as the name of a public method on the activity.
                default: invoke(activity, call);
            }
            // Draining the main looper runs what the command posted, such as listener callbacks or
            // a task's success listener, before output is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest toast text is printed, so if one command shows two toasts the
            // earlier text is lost.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // sent indexes the log across all lines, so each message is printed once and in order.
            for (List<String> all = messages(); sent < all.size(); sent++) {
                System.out.println("UnitySendMessage " + all.get(sent));
            }
        }
    }

    /** Calls a public method by name, with an optional text argument, as the game's scripts do. */
    private static void invoke(Activity activity, String[] call) throws ReflectiveOperationException {
        // Holds the single text argument, or nothing when the line has only a method name.
        Object[] arguments = Arrays.copyOfRange(call, 1, call.length, Object[].class);
        // Only a no-argument or one-String signature is looked up; any other name or signature
        // makes getMethod throw and ends the run.
        Class<?>[] types = call.length > 1 ? new Class<?>[] {String.class} : new Class<?>[0];
        Method method = activity.getClass().getMethod(call[0], types);
        try {
            Object result = method.invoke(activity, arguments);
            // Void methods print nothing; others print their boxed return value, e.g. "= true".
            if (method.getReturnType() != void.class) System.out.println("= " + result);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the method is printed and the script goes on; reflection
            // failures are not caught here.
            System.out.println("threw " + e.getCause());
        }
    }
}
