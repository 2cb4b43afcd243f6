/*
 * Robolectric tests of MainActivity features that need no database: saving and opening the bundled
 * OMR sheet, playing the help video, the share and developer-page menu items, and exit on a second
 * Back press. JUnit creates a new test instance for each test, so every test gets its own freshly
 * set-up MainActivity from the field.
 */
package rentavel.mcqcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** The main screen's jobs that need no database: OMR sheet, help video, menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void downloadPdfCopiesTheOmrSheetAndOpensIt() throws Exception {
        main.findViewById(R.id.btnDownloadPDF).performClick();

        // The asset stream's available() is taken as its size. Both copies, in internal files and
        // in 01Myyclass/MCQ on external storage, must match it.
        int assetSize = main.getAssets().open("automcq.pdf").available();
        assertEquals(assetSize, new File(main.getFilesDir(), "automcq.pdf").length());
        File sheet = new File(Environment.getExternalStorageDirectory(), "01Myyclass/MCQ/automcq.pdf");
        assertEquals(assetSize, sheet.length());

        // The external copy, not the internal one, is what the view intent opens.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(sheet), view.getData());
        assertEquals("OMR Sheet saved into '01Rentavel/MCQ  Folder'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpTextPlaysTheHelpVideoInADialog() throws Exception {
        main.findViewById(R.id.txtvHelpVideo).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's VideoView points at the raw help video by resource URI and has already been
        // started.
        ShadowVideoView video = shadowOf((VideoView) dialog.findViewById(R.id.simpleVideoView));
        assertEquals("android.resource://rentavel.mcqcheck/" + R.raw.helpvideo, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The raw resource must not be empty, so the URI refers to real content.
        assertTrue(main.getResources().openRawResource(R.raw.helpvideo).available() > 0);
    }

    @Test
    public void menuSharesTheStoreLinkAndOpensTheDeveloperPage() {
        Intent createPaper = new Intent(main, CreatePaperActivity.class)
                .putExtra("PaperID", 1).putExtra("PaperName", "Quiz").putExtra("TotalQuestions", 1);
        // CreatePaperActivity offers the same menu, so it is checked too; its intent carries the
        // extras it needs for setup.
        for (Activity screen : new Activity[]{main,
                Robolectric.buildActivity(CreatePaperActivity.class, createPaper).setup().get()}) {
            RoboMenu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);

            screen.onOptionsItemSelected(menu.findItem(R.id.Share));
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the share intent, whose text is the store link.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en",
                    share.getStringExtra(Intent.EXTRA_TEXT));

            screen.onOptionsItemSelected(menu.findItem(R.id.moreapps));
            Intent moreApps = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
            assertTrue(moreApps.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        }
    }

    @Test
    public void backLeavesOnlyOnTheSecondPress() {
        // The first press only shows a toast, and the screen stays open.
        main.onBackPressed();
        assertEquals("click Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Idled so any work queued by the second press runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
