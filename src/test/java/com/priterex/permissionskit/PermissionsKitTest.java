/*
 * Robolectric tests of the request flow from call to listener. Each test builds a fresh activity
 * and kit, calls request, idles the main looper, then answers the started system prompt or clicks
 * the purpose dialog. The field reported holds the last status array the listener got, and it is
 * reset to null before each request, so a stale array cannot satisfy an assertion. Grants and
 * rationale flags are set through the shadow application and package manager, which lets each test
 * steer which path the kit takes.
 */
package com.priterex.permissionskit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsKitTest {

    private static final String PURPOSE = "Needed to record clips.";

    private Activity activity;
    private PermissionsKit kit;
    private PermissionStatus[] reported;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        kit = new PermissionsKit(activity);
    }

    /**
     * Most tests enter here: the lambda only stores statuses, so assertions on reported check
     * exactly what the kit passed back.
     */
    private void request(Permission[] permissions, boolean applicationSettings) {
        reported = null;
        kit.request(permissions, PURPOSE, applicationSettings, (asked, statuses) -> reported = statuses);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the system prompt that is showing, checks what it asks for, and answers it. */
    private void answerPrompt(String[] expectedNames, int... results) {
        // If nothing was started for a result, the lookup returns null and .intent throws, so an
        // unexpected dialog fails the test here.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(expectedNames, prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // With no results given, the names are sent empty too, which models a dismissed prompt
        // that the kit is expected to report as Unknown for each permission.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0 ? new String[0] : expectedNames)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves CAMERA not granted but recorded as asked, the starting state for Denied and for both
     * dialog paths.
     */
    private void denyCameraOnce() {
        request(new Permission[] { Permission.USE_CAMERA }, true);
        answerPrompt(new String[] { Manifest.permission.CAMERA }, PackageManager.PERMISSION_DENIED);
    }

    private void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every dialog path checks that the message is the caller's purpose text before it clicks.
        assertEquals(PURPOSE, shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getStatusFollowsAskedAndGranted() {
        assertEquals(PermissionStatus.Unknown, kit.getStatus(Permission.USE_CAMERA));
        denyCameraOnce();
        // Denied comes from the stored asked-before flag alone, since the grant check still fails.
        assertEquals(PermissionStatus.Denied, kit.getStatus(Permission.USE_CAMERA));
        // The asked-before record lasts for a new kit on the same app.
        assertEquals(PermissionStatus.Denied, new PermissionsKit(activity).getStatus(Permission.USE_CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant outranks the stored flag.
        assertEquals(PermissionStatus.Authorized, kit.getStatus(Permission.USE_CAMERA));
    }

    @Test
    public void requestOfGrantedPermissionsReportsAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The null element sits between two granted permissions, and no looper idle happens before
        // the assertion.
        kit.request(new Permission[] { Permission.USE_CAMERA, null, Permission.RECORD_AUDIO }, PURPOSE, true,
                (asked, statuses) -> reported = statuses);
        // The listener must already have run inside request, and the null slot is expected to
        // report Authorized as well.
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Authorized, PermissionStatus.Authorized,
                PermissionStatus.Authorized }, reported);
        shadowOf(Looper.getMainLooper()).idle();
        // No leftover fragment and no started prompt show that the kit answered without involving
        // the system.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void firstRequestMapsTheSystemAnswer() {
        String[] names = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        request(new Permission[] { Permission.USE_CAMERA, Permission.RECORD_AUDIO }, true);
        answerPrompt(names, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Authorized, PermissionStatus.Denied }, reported);
        // No fragment may remain on the activity once the answer is delivered.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        // A dismissed prompt answers nothing.
        request(new Permission[] { Permission.ACCESS_FINE_LOCATION, Permission.PUSH_NOTIFICATIONS }, true);
        answerPrompt(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS });
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Unknown, PermissionStatus.Unknown }, reported);
    }

    @Test
    public void repeatRequestWithRationaleShowsPurposeFirst() {
        denyCameraOnce();
        // The camera was asked before and the rationale flag is now set, so the kit is expected to
        // show the purpose dialog instead of the prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        request(new Permission[] { Permission.USE_CAMERA }, true);
        // Nothing is launched yet; the prompt waits for the positive button.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        answerPrompt(new String[] { Manifest.permission.CAMERA }, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Authorized }, reported);

        // Revoking the grant sends the next request down the rationale path again, where Negative
        // reports Denied without any prompt.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        request(new Permission[] { Permission.USE_CAMERA }, true);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Denied }, reported);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Back or a touch outside the dialog reports as Cancel does.
        request(new Permission[] { Permission.USE_CAMERA }, true);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel result matches the Negative click above.
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Denied }, reported);
    }

    @Test
    public void permanentDenialOffersSettingsOnlyWhenOptedIn() {
        // Asked once and no rationale flag set: the kit treats this as permanent denial and shows
        // the settings dialog.
        denyCameraOnce();

        request(new Permission[] { Permission.USE_CAMERA }, true);
        assertEquals("Settings", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The settings screen is started as a plain activity, not for a result, and targets this
        // package's details page; the listener still gets Denied.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Denied }, reported);

        request(new Permission[] { Permission.USE_CAMERA }, false);
        // With applicationSettings false, the same dialog offers Ok in place of Settings.
        assertEquals("Ok", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());

        // A caller without a listener can still close the dialog.
        kit.request(new Permission[] { Permission.USE_CAMERA }, PURPOSE, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The click only has to complete without throwing while the listener is null.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void callerMadePermissions() {
        String contacts = "android.permission.READ_CONTACTS";
        // A raw manifest name passes through the lookup unchanged, so the prompt asks for it as
        // given.
        request(new Permission[] { new Permission(contacts) }, true);
        answerPrompt(new String[] { contacts }, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new PermissionStatus[] { PermissionStatus.Authorized }, reported);

        // Two Permissions built from the same value are expected to be equal.
        assertEquals(new Permission(contacts), new Permission(contacts));

        // An empty value is expected not to throw but to log a message under the default Logger
        // tag.
        new Permission("");
        assertTrue(ShadowLog.getLogsForTag("Permissions Kit").stream()
                .anyMatch(log -> "Value cannot be null or whitespace.".equals(log.msg)));
    }
}
