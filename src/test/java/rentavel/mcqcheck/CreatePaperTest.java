/*
 * Robolectric tests of paper creation against the StandIn database: first the paper dialog on
 * MainActivity, then CreatePaperActivity, which stores one answer per tap. Every test runs as
 * account 501, which is set in preferences before each test. tap and preview drive the answer
 * screen: tap picks a marks radio button and an answer letter, then waits until the preview list
 * grows, because a background task stores the answer.
 */
package rentavel.mcqcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Create Paper: the paper dialog on the main screen, then the answer key. */
@RunWith(RobolectricTestRunner.class)
public class CreatePaperTest {

    @Before
    public void startDatabase() {
        StandIn.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit().putInt(clsCommon.spACIDT1Key, 501).commit();
    }

    @Test
    public void paperDialogChecksEachFieldThenSavesThePaper() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCreatePaper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] fields = {R.id.papername, R.id.totalmarks, R.id.totalquestions};
        String[] messages = {"Please Enter Paper Details..", "Please Enter Total Marks..", "Please Enter Total Questions.."};
        String[] values = {"Algebra", "10", "3"};
        // Each empty field in turn must give its own message: name, then total marks, then total
        // questions. The fields end as Algebra, 10 and 3.
        for (int i = 0; i < fields.length; i++) {
            dialog.findViewById(R.id.savepaperdetails).performClick();
            assertEquals(messages[i], ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        // Read before saving, this is the ID the new paper should get.
        int paperId = Integer.parseInt(StandIn.column("select isnull(max(PaperIDT2), 0) + 1 from tblMCQPaperDetails").get(0));

        dialog.findViewById(R.id.savepaperdetails).performClick();

        // The stored name carries the paper ID and a dash in front of "Algebra", while the intent
        // below carries the bare name.
        assertEquals(Arrays.asList(paperId + " - Algebra 501 3 10"), StandIn.column("select PaperNameT2 + ' ' + CAST(ACIDT2 as varchar(10))"
                + " + ' ' + CAST(TotalQuestionsT2 as varchar(10)) + ' ' + CAST(TotalMarksT2 as varchar(10)) from tblMCQPaperDetails where PaperIDT2 = ?", paperId));
        // The new paper ID is kept in preferences, which is where CheckPaperActivity reads the
        // paper to grade.
        assertEquals(paperId, main.getSharedPreferences("", 0).getInt(clsCommon.spPaperIDT2, 0));
        Intent createPaper = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePaperActivity.class.getName(), createPaper.getComponent().getClassName());
        assertEquals(paperId, createPaper.getIntExtra("PaperID", 0));
        assertEquals("Algebra", createPaper.getStringExtra("PaperName"));
        assertEquals(3, createPaper.getIntExtra("TotalQuestions", 0));
    }

    private static CreatePaperActivity openPaper(int paperId, int totalQuestions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePaperActivity.class)
                .putExtra("PaperID", paperId).putExtra("PaperName", "Key").putExtra("TotalQuestions", totalQuestions);
        // Built directly with the three extras the dialog passes, skipping the dialog.
        return Robolectric.buildActivity(CreatePaperActivity.class, intent).setup().get();
    }

    /** Checks the marks, taps the answer and waits for its background task to fill the preview. */
    private static void tap(CreatePaperActivity screen, int marks, int answer) throws InterruptedException {
        screen.findViewById(marks).performClick();
        int before = preview(screen).size();
        screen.findViewById(answer).performClick();
        // Polls until the background task has added a row, so the next tap starts from a stored
        // answer.
        StandIn.idleUntil(() -> preview(screen).size() > before);
    }

    private static List<String> preview(CreatePaperActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.lstvPreview)).getAdapter();
        List<String> rows = new ArrayList<>();
        // An unset adapter reads as an empty preview.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    @Test
    public void eachTapStoresTheNextAnswerWithItsMarks() throws Exception {
        CreatePaperActivity screen = openPaper(7001, 3);

        tap(screen, R.id.rbtnMarks2, R.id.btnA);
        tap(screen, R.id.rbtnMarks1, R.id.btnC);
        tap(screen, R.id.rbtnMarks1, R.id.btnD);

        // Question numbers follow tap order, and each answer keeps the marks picked just before
        // it: 2, then 1, then 1.
        assertEquals(Arrays.asList("1 A 2", "2 C 1", "3 D 1"), StandIn.column("select CAST(QNoT3 as varchar(10)) + ' ' + AnsT3 + ' '"
                + " + CAST(MarksT3 as varchar(10)) from tblMCQAnswers where ACIDT3 = 501 and PaperIDT3 = 7001 order by QNoT3"));
        // The preview lists the newest answer first.
        assertEquals(Arrays.asList("3 - D - 1", "2 - C - 1", "1 - A - 2"), preview(screen));
        // After the third answer, the TotalQuestions given, the screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPapersPreviewStartsEmpty() throws Exception {
        // The first paper stores one answer so that its preview is no longer empty.
        tap(openPaper(7002, 2), R.id.rbtnMarks1, R.id.btnB);

        CreatePaperActivity second = openPaper(7003, 2);
        tap(second, R.id.rbtnMarks3, R.id.btnC);

        // The second screen shows only its own answer; nothing from the first paper's preview
        // carries over.
        assertEquals(Arrays.asList("1 - C - 3"), preview(second));
    }
}
