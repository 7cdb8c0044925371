/*
 * Robolectric test that drives one full request. The kit starts the system permission activity;
 * the test reads the names it asks for, grants the first in the shadow application, and feeds back
 * a result intent. Idling the main looper after the request and after the result lets the posted
 * work run, so the listener prints before the test ends. It asserts nothing; all output goes to
 * standard out.
 */
package com.priterex.permissionskit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part: asks for the camera and the microphone, then answers the system prompt as a
 * user would, allowing the first and denying the second. Run with -Dtest=PermissionsKitExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsKitExample {

    @Test
    public void requestCameraAndMicrophone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsKit kit = new PermissionsKit(activity);

        kit.request(new Permission[] { Permission.USE_CAMERA, Permission.RECORD_AUDIO },
                "The camera and the microphone record your clips.", true,
                (permissions, statuses) -> System.out.println("Listener got " + Arrays.toString(permissions)
                        + " -> " + Arrays.toString(statuses)));
        // Runs whatever the request posted to the main looper before the prompt is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The system prompt; the user allows the first permission and denies the second.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("System prompt asks for " + Arrays.toString(names));
        // Grants in the shadow application as well as in the answer, so a later
        // checkSelfPermission agrees with the reported result.
        shadowOf(activity.getApplication()).grantPermissions(names[0]);
        // Names and results are parallel arrays: names[0], the camera, pairs with
        // PERMISSION_GRANTED and the microphone with PERMISSION_DENIED.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // Delivers the answer to the starter of the prompt, as the system does on return.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
