/*
 * Robolectric tests of the result screens, CheckResultActivity and ClassResultFragment, against
 * the StandIn database. Setup gives a new account two papers and two results on the older one, and
 * stores the account and institute name in preferences. openOlderPaper reaches the results screen
 * through the main screen, as a user would, and picks the older paper in the spinner. The tests
 * then check the result list, the PDF written by the floating button, the PDF list, and the
 * behaviour when the shared connection in clsCommon is closed and later replaced.
 */
package rentavel.mcqcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Check Result: the account's papers, a paper's results, and the result PDF. */
@RunWith(RobolectricTestRunner.class)
public class CheckResultTest {
    private String older, newer;
    private final String host = System.getProperty("db.host");

    /** An account of its own with two papers; the older one has two results, student 5 first. */
    @Before
    public void createPapers() throws Exception {
        StandIn.start();
        int paperId = Integer.parseInt(StandIn.column("select isnull(max(PaperIDT2), 0) + 1 from tblMCQPaperDetails").get(0));
        // An account number derived from the new paper ID keeps this test's papers apart from
        // other tests' rows.
        int acid = 7000 + paperId;
        older = paperId + " - Physics";
        // The newer paper takes the next ID; each name starts with its ID, which the insert below
        // splits back out.
        newer = (paperId + 1) + " - Chemistry";
        for (String name : new String[]{older, newer}) {
            StandIn.update("Insert into tblMCQPaperDetails(ACIDT2,PaperIDT2,PaperNameT2,TotalQuestionsT2,TotalMarksT2,AIT2,DateT2)"
                    + " Values(?,?,?,4,4,'a','')", acid, Integer.parseInt(name.split(" ")[0]), name);
        }
        StandIn.update("Insert into tblMCQResult(PaperIDT4,StudentIDT4,ScoreT4,TotalMarksT4) Values(?,5,3,4)", paperId);
        StandIn.update("Insert into tblMCQResult(PaperIDT4,StudentIDT4,ScoreT4,TotalMarksT4) Values(?,8,4,4)", paperId);
        // The institute name is stored because the PDF heading shows it.
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit()
                .putInt(clsCommon.spACIDT1Key, acid).putString("InstituteName", "Lake View Institute").commit();
    }

    @After
    public void restoreHost() {
        System.setProperty("db.host", host);
    }

    /**
     * Reads every item through toString, so header and result rows compare as plain text.
     */
    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Opens the results screen from the main screen's Check Result and picks the older paper. */
    private CheckResultActivity openOlderPaper() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCheckResult).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckResultActivity.class.getName(), intent.getComponent().getClassName());
        CheckResultActivity results = Robolectric.buildActivity(CheckResultActivity.class, intent).setup().get();

        Spinner papers = (Spinner) results.findViewById(R.id.spPaperName);
        // A prompt comes first, then the papers newest first, so index 2 is the older paper.
        assertEquals(Arrays.asList("Select Paper", newer, older), items(papers.getAdapter()));
        papers.setSelection(2);
        // Idled so the selection listener has loaded the results before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void pickingAPaperListsItsResultsNewestFirst() {
        CheckResultActivity results = openOlderPaper();

        // Header first, then student 8 (4 of 4) before student 5 (3 of 4), the reverse of insert
        // order.
        assertEquals(Arrays.asList("   ID    -     Score", "8 - 4 / 4", "5 - 3 / 4"),
                items(((ListView) results.findViewById(R.id.lstvClassResult)).getAdapter()));
    }

    @Test
    public void fabSavesTheResultPdfAndThePdfListOpensIt() throws Exception {
        CheckResultActivity results = openOlderPaper();

        results.findViewById(R.id.fab).performClick();

        Intent view = shadowOf(results).getNextStartedActivity();
        File pdf = new File(view.getData().getPath());
        // The PDF goes to 01Myyclass/MCQ on external storage, named after the paper, and is opened
        // with a PDF view intent.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "01Myyclass/MCQ"), pdf.getParentFile());
        assertTrue(pdf.getName().startsWith(older + " - ") && pdf.getName().endsWith(".pdf"));
        assertEquals("application/pdf", view.getType());
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        // Whitespace is collapsed before matching because extraction can split cells. Rows are
        // numbered, so student 8 is row 1 with 4 / 4 and student 5 is row 2 with 3 / 4.
        for (String expected : new String[]{"Lake View Institute", "Paper Name : " + older, "No", "Score",
                "1 8 4 / 4", "2 5 3 / 4", "mcqapp.example Auto MCQ Answersheet.", "page 1"}) {
            assertTrue(expected + " in " + text, text.replaceAll("\\s+", " ").contains(expected));
        }

        // Built without an intent, the screen lists the PDF files in that folder, and the only one
        // is the file just written.
        ListView pdfList = (ListView) Robolectric.buildActivity(CheckResultActivity.class).setup().get().findViewById(R.id.lstvPDFList);
        assertEquals(Arrays.asList(pdf.getName()), items(pdfList.getAdapter()));
        pdfList.performItemClick(null, 0, 0);
        // The open intent is read from the application's shadow, so the item click starts it
        // through the application context.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(pdf), open.getData());
    }

    /**
     * The connection drops, then the newer paper is picked: none of the older paper's results are
     * shown and no PDF is written. Back online, the newer paper's PDF has none of them either.
     */
    private void loseConnectionThenPickTheNewerPaper(View screen, File folder) throws Exception {
        // Every screen uses this static connection, so closing it here cuts off the screen under
        // test.
        clsCommon.objCon.close();
        ((Spinner) screen.findViewById(R.id.spPaperName)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Results already shown for the older paper must not remain after picking the newer paper
        // fails.
        assertFalse(items(((ListView) screen.findViewById(R.id.lstvClassResult)).getAdapter()).contains("8 - 4 / 4"));
        assertEquals(AppLaunchTest.ERROR, ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.fab).performClick();
        // With the connection down the button must write nothing, so the folder stays empty.
        assertEquals(0, folder.list().length);

        // A new connection goes into the shared field, and the next click writes the newer paper's
        // PDF, which has no results.
        clsCommon.objCon = clsCommon.connectionclass();
        screen.findViewById(R.id.fab).performClick();
        // The first file is the new PDF because the folder held nothing before this click.
        File pdf = folder.listFiles()[0];
        assertTrue(pdf.getName().startsWith(newer + " - "));
        assertFalse(new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1).contains("4 / 4"));
    }

    @Test
    public void aLostConnectionShowsAndSavesNoOtherPapersResults() throws Exception {
        loseConnectionThenPickTheNewerPaper(openOlderPaper().findViewById(android.R.id.content),
                new File(Environment.getExternalStorageDirectory(), "01Myyclass/MCQ"));

        // Opened with the server unreachable, the screen and its button don't crash.
        System.setProperty("db.host", "127.0.0.1:1");
        Robolectric.buildActivity(CheckResultActivity.class).setup().get().findViewById(R.id.fab).performClick();
    }

    @Test
    public void classResultFragmentShowsAndSavesNoOtherPapersResultsAfterALostConnection() throws Exception {
        // MainActivity is built first. The fragment is then hosted in a plain FragmentActivity
        // whose intent carries the older paper's name, and it lists that paper's results as soon
        // as it is created.
        Robolectric.buildActivity(MainActivity.class).setup();
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class, new Intent().putExtra("PaperName", older)).setup().get();
        ClassResultFragment fragment = new ClassResultFragment();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(Arrays.asList("   ID    -     Score", "8 - 4 / 4", "5 - 3 / 4"),
                items(((ListView) fragment.getView().findViewById(R.id.lstvClassResult)).getAdapter()));

        // The fragment saves into 01McqCheck/MCQ rather than the activity's folder.
        loseConnectionThenPickTheNewerPaper(fragment.getView(), new File(Environment.getExternalStorageDirectory(), "01McqCheck/MCQ"));

        System.setProperty("db.host", "127.0.0.1:1");
        // A second fragment created while the server is unreachable, and a click on its button,
        // must not throw.
        ClassResultFragment offline = new ClassResultFragment();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, offline).commitNow();
        offline.getView().findViewById(R.id.fab).performClick();
    }
}
