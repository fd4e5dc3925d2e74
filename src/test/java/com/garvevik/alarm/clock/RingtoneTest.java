/*
 * Checks that a row's context-menu choice makes that row's asset the default ringtone,
 * notification or alarm sound in Settings.System. When the storage permission or the
 * write-settings grant is missing, the screen must ask for it first. Each test mounts external
 * storage and launches the screen in start, then uses choose to long-press a row, answers any
 * prompt and waits on host.settle. assertDefaultIsCopyOf then reads the setting's URI from the
 * media store and compares its bytes with the asset; as the tests use them, row 0 is beep.wav, row
 * 1 chime.wav and row 2 buzzer.wav.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A row's sound becomes the default ringtone, notification or alarm sound, after the
 * grants the screen asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    private Audio73172 activity;

    @Before
    public void start() {
        // Storage is reported as mounted before every launch. The last test switches it to removed
        // after launch to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host(1000);
        activity = host.launch().get();
    }

    /**
     * Long-presses the row and chooses the context menu item with that title.
     */
    private void choose(int row, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Every adapter entry is compared with the title and a match is clicked. If none matches,
        // nothing is clicked.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (shadowOf(menu).getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    /**
     * Reads the stream to its end into a byte array and closes it. The loop ends when read returns
     * -1 at end of stream; InputStream.read returns 0 only for a zero-length buffer, never for
     * this 4096-byte one.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * The default of the setting is a media-store entry holding a copy of the asset.
     */
    private void assertDefaultIsCopyOf(String setting, String asset, String folder) throws IOException {
        // The setting holds a URI string. Its media-store entry must have RELATIVE_PATH equal to
        // the standard folder plus a slash, for example Alarms/ for DIRECTORY_ALARMS.
        Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), setting));
        try (Cursor cursor = host.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(folder + "/", cursor.getString(0));
        }
        // Byte-for-byte equality with the asset shows the entry holds a full copy of the sound.
        assertArrayEquals(read(host.app.getAssets().open(asset)),
                read(host.app.getContentResolver().openInputStream(uri)));
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid in the shadow AppOpsManager. The tests use
     * MODE_ERRORED to make the grant missing and MODE_ALLOWED to give it.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void alarmSoundWithBothGrantsBecomesTheDefaultAlarm() throws IOException {
        // Only storage is granted explicitly, and the alarm default is expected to be set with no
        // prompt shown.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(2, "Set as alarm sound");
        assertDefaultIsCopyOf(Settings.System.ALARM_ALERT, "buzzer.wav", Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageComesFirst() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // A confirmation dialog comes first. Its positive button must start the system
        // write-settings page for a result with request code 50.
        choose(0, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, so the test expects the screen to recheck the grant on
        // return rather than rely on the result code. It then finishes the pending notification
        // sound.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        host.settle();
        assertDefaultIsCopyOf(Settings.System.NOTIFICATION_SOUND, "beep.wav", Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void withoutStorageTheRequestCarriesTheSoundType() throws IOException {
        choose(1, "Set as ringtone");
        // The storage request uses code 1, and feeding that code back into
        // onRequestPermissionsResult must complete a ringtone. So the request code carries which
        // sound type was pending.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefaultIsCopyOf(Settings.System.RINGTONE, "chime.wav", Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void noTelephonyHidesTheRingtoneAndNoStorageRefuses() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(host.app).grantPermissions(STORAGE);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performLongClick();
        // With no phone type, the menu holds only two items, the ringtone item being left out.
        // With storage removed, choosing the alarm item shows a toast and leaves ALARM_ALERT unset
        // even though the permission is granted.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
