/*
 * Robolectric tests of the launch screen, AppLaunch, run against the database that StandIn starts
 * before each test. Each test builds AppLaunch through its full lifecycle, drives the dialog it
 * shows (registration or an update prompt), then checks the text shown, the rows written, the
 * shared preferences and the next activity started. Some tests change the default time zone, the
 * db.host system property or rows of tblAndroidVersion. restore() and the finally blocks put these
 * back, because those settings and database rows outlive a single test.
 */
package rentavel.mcqcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Launch, version check, registration and the returning account, on the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * The message shown for any failed database step; CheckResultTest compares its toasts against
     * it too.
     */
    static final String ERROR = "Opps .. Something wrong. Plz try again or call 9000000001.";
    private final TimeZone zone = TimeZone.getDefault();
    private final String host = System.getProperty("db.host");
    /** The registration dialog's fields, in the order it checks them. */
    private static final int[] FIELDS = {R.id.edtxtInstituteName, R.id.edtxtOwnerName, R.id.edtxtMobile, R.id.edtxtCity, R.id.edtxtPincode};

    @Before
    public void startDatabase() {
        StandIn.start();
    }

    @After
    public void restore() {
        // Put back so the zone set for the registration date check does not leak into later tests.
        TimeZone.setDefault(zone);
        System.setProperty("db.host", host);
    }

    private static AppLaunch launch() {
        // setup() runs create, start and resume, so whatever AppLaunch shows or starts on launch
        // is already in place.
        return Robolectric.buildActivity(AppLaunch.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        // Idles the main looper first so a dialog posted during launch or a click is showing
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void freshInstallAsksForPermissionsAndShowsRegistration() {
        AppLaunch launch = launch();

        // A fresh install asks for six permissions in one request, then shows the registration
        // dialog.
        assertEquals(6, shadowOf(launch).getLastRequestedPermission().requestedPermissions.length);
        assertNotNull(latestDialog().findViewById(R.id.edtxtInstituteName));
    }

    @Test
    public void registrationChecksEachFieldThenSavesTheAccount() throws Exception {
        AppLaunch launch = launch();
        AlertDialog dialog = latestDialog();
        String[] messages = {"Please Enter Institute Name..", "Please Enter Owner Name..", "Please Enter Mobile No..",
                "Please Enter City..", "Please Enter Pincode.."};
        // Clicking while field i is still empty must show message i, so filling the fields one at
        // a time walks through every check in order. The fields end as "Sunrise Academy", "41",
        // "42", "43", "44".
        for (int i = 0; i < FIELDS.length; i++) {
            dialog.findViewById(R.id.btnUpdate).performClick();
            assertEquals(messages[i], ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
            ((EditText) dialog.findViewById(FIELDS[i])).setText(i == 0 ? "Sunrise Academy" : "4" + i);
        }
        // Read before the save: the new account is expected to get the next ID after the highest
        // in tblMCQConfig.
        int acid = Integer.parseInt(StandIn.column("select isnull(max(ACIDT1), 0) + 1 from tblMCQConfig").get(0));
        // Registered at 3 in the afternoon, local time: the stored date says PM.
        int hours = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Picks the offset that makes the local hour 15. At 10 UTC, (15 - 10 + 24) % 24 = 5 gives
        // +5 hours. At 20 UTC the result is 19, which wraps to -5 hours so the offset stays
        // between -11 and +12.
        TimeZone.setDefault(new SimpleTimeZone((hours > 12 ? hours - 24 : hours) * 3600000, "Afternoon"));

        dialog.findViewById(R.id.btnUpdate).performClick();

        // The stored date is three letters, day, year and time, ending in PM.
        assertTrue(StandIn.column("select DateT1 from tblMCQConfig where ACIDT1 = ?", acid).get(0).matches("\\w{3} \\d\\d \\d{4} \\d\\d:\\d\\dPM"));
        // Institute, AIT1, owner and pincode joined: the owner is the second field's "41", the
        // pincode the fifth field's "44", and a new account gets AIT1 'a'.
        assertEquals("Sunrise Academy a 41 44",
                String.join(" ", StandIn.column("select InstituteNameT1 + ' ' + AIT1 + ' ' + OwnerT1 + ' ' + PincodeT1"
                        + " from tblMCQConfig where ACIDT1 = ?", acid)));
        assertEquals(acid, RuntimeEnvironment.getApplication().getSharedPreferences("", 0).getInt(clsCommon.spACIDT1Key, 0));
        assertEquals("Sunrise Academy", RuntimeEnvironment.getApplication().getSharedPreferences("", 0).getString("InstituteName", null));
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRegistrationTheDatabaseRefusesKeepsTheDialogOpenAndSaysSo() {
        launch();
        AlertDialog dialog = latestDialog();
        // All fields pass the empty checks, so the failure comes from the insert itself, and the
        // dialog must show the error text and stay open.
        String[] values = {"River School", "Asha", "+91 98765 43210 / 98765 43211", "Pune", "411001"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);
        }

        dialog.findViewById(R.id.btnUpdate).performClick();

        assertEquals(ERROR, ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void launchWithTheServerUnreachableSaysSo() {
        // Nothing listens on port 1 of the local host, so the connection attempt fails and launch
        // shows the error toast.
        System.setProperty("db.host", "127.0.0.1:1");
        launch();
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningAccountOpensMainOnlyWhileActive() throws Exception {
        // The config row is inserted directly with AIT1 'a', and its IndexT1 value, not ACIDT1, is
        // stored under the account key.
        int acid = Integer.parseInt(StandIn.column("select isnull(max(ACIDT1), 0) + 1 from tblMCQConfig").get(0));
        StandIn.update("insert into tblMCQConfig(ACIDT1,InstituteNameT1,AIT1) values(?, 'Hill School', 'a')", acid);
        int index = Integer.parseInt(StandIn.column("select IndexT1 from tblMCQConfig where ACIDT1 = ?", acid).get(0));
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit().putInt(clsCommon.spACIDT1Key, index).commit();

        AppLaunch launch = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        // With AIT1 changed to 'b', the next launch starts a different screen instead of
        // MainActivity.
        StandIn.update("update tblMCQConfig set AIT1 = 'b' where ACIDT1 = ?", acid);
        launch = launch();
        assertEquals(PayUMoneyActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersAnUpdateAndLaterGoesOn() throws Exception {
        // Raising only the latest version in row 3 gives an optional update prompt, and its
        // negative button continues to registration.
        StandIn.update("update tblAndroidVersion set LatestVesrionT40 = 12 where IndexT40 = 3");
        try {
            launch();
            AlertDialog update = latestDialog();
            assertEquals("New Update available. Go to Playstore", message(update));

            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertNotNull(latestDialog().findViewById(R.id.edtxtInstituteName));
        } finally {
            // Restored even when an assertion fails, since later tests expect no update prompt.
            StandIn.update("update tblAndroidVersion set LatestVesrionT40 = 11 where IndexT40 = 3");
        }
    }

    @Test
    public void versionBelowTheMinimumMustUpdateFromTheStore() throws Exception {
        // Raising the minimum as well turns the prompt into a required update; its neutral button
        // opens the store page.
        StandIn.update("update tblAndroidVersion set MinVerRequiredT40 = 12, LatestVesrionT40 = 12 where IndexT40 = 3");
        try {
            AppLaunch launch = launch();
            AlertDialog update = latestDialog();
            assertEquals("Please Update App from Playstore", message(update));

            update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Idled so any work queued by the click runs before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(launch).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en", store.getDataString());
        } finally {
            StandIn.update("update tblAndroidVersion set MinVerRequiredT40 = 11, LatestVesrionT40 = 11 where IndexT40 = 3");
        }
    }
}
