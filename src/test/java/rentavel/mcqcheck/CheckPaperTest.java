/*
 * Robolectric tests of CheckPaperActivity against the StandIn database. Before each test a new
 * paper for account 601 is inserted with key A, B, C and marks 1, 2, 3 out of 6, and the
 * preferences point the screen at it. One test grades a full sheet and follows the result into
 * CheckResultActivity. The other checks that the guard messages appear and that no result row is
 * stored.
 */
package rentavel.mcqcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Check Paper: a student's answers against the last paper's key, and the score saved. */
@RunWith(RobolectricTestRunner.class)
public class CheckPaperTest {
    private int paperId;

    /** The last paper created by account 601: three questions worth 1, 2 and 3 marks of 6. */
    @Before
    public void createPaper() throws Exception {
        StandIn.start();
        // The next free paper ID keeps this paper apart from rows left in the database by other
        // tests.
        paperId = Integer.parseInt(StandIn.column("select isnull(max(PaperIDT2), 0) + 1 from tblMCQPaperDetails").get(0));
        StandIn.update("Insert into tblMCQPaperDetails(ACIDT2,PaperIDT2,PaperNameT2,TotalQuestionsT2,TotalMarksT2,AIT2,DateT2)"
                + " Values(601,?,?,3,6,'a','')", paperId, paperId + " - Science");
        for (int q = 1; q <= 3; q++) {
            // Values go in by position: account, paper, question q, the q-th letter of "ABC", and
            // q marks.
            StandIn.update("Insert into tblMCQAnswers values (601,?,?,?,?)", paperId, q, "ABC".substring(q - 1, q), q);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit()
                .putInt(clsCommon.spACIDT1Key, 601).putInt(clsCommon.spPaperIDT2, paperId).commit();
    }

    @Test
    public void answersAreScoredSavedAndShownInTheResults() throws Exception {
        CheckPaperActivity check = Robolectric.buildActivity(CheckPaperActivity.class).setup().get();
        ((EditText) check.findViewById(R.id.edtxtStudentID)).setText("17");

        // A then D: the first is right for 1 mark, the second wrong, and each tap adds one list
        // row.
        check.findViewById(R.id.btnA).performClick();
        check.findViewById(R.id.btnD).performClick();
        assertEquals(2, ((ListView) check.findViewById(R.id.lstvCheckPaper)).getAdapter().getCount());
        // C is right for 3 marks and is the last question, so 1 + 3 = 4 of 6 is saved and the
        // screen moves on.
        check.findViewById(R.id.btnC).performClick();

        assertEquals(Arrays.asList("17 - 4 / 6"), StandIn.column("select CAST(StudentIDT4 as varchar(10)) + ' - ' + CAST(ScoreT4 as varchar(10))"
                + " + ' / ' + CAST(TotalMarksT4 as varchar(10)) from tblMCQResult where PaperIDT4 = ?", paperId));
        assertTrue(check.isFinishing());
        Intent results = shadowOf(check).getNextStartedActivity();
        assertEquals(paperId + " - Science", results.getStringExtra("PaperName"));
        // Item 0 of the results list is a header row, so the student's row is item 1.
        ListView list = (ListView) Robolectric.buildActivity(CheckResultActivity.class, results).setup().get()
                .findViewById(R.id.lstvClassResult);
        assertEquals("17 - 4 / 6", list.getAdapter().getItem(1));
    }

    @Test
    public void tapsStoreNothingWithoutAStudentIdOrAKey() throws Exception {
        CheckPaperActivity check = Robolectric.buildActivity(CheckPaperActivity.class).setup().get();
        check.findViewById(R.id.btnA).performClick();
        assertEquals("Please Enter Student ID..", ((TextView) check.findViewById(R.id.txtMessage)).getText().toString());

        // Pointing the preference at a paper with no key rows leaves the key empty on the next
        // screen built.
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit().putInt(clsCommon.spPaperIDT2, paperId + 1000).commit();
        check = Robolectric.buildActivity(CheckPaperActivity.class).setup().get();
        ((EditText) check.findViewById(R.id.edtxtStudentID)).setText("18");
        check.findViewById(R.id.btnA).performClick();
        assertEquals("No Answer Key found.. Create Paper first", ((TextView) check.findViewById(R.id.txtMessage)).getText().toString());

        // Neither guard may leave a result row for either paper.
        assertEquals(Collections.emptyList(), StandIn.column("select StudentIDT4 from tblMCQResult where PaperIDT4 in (?, ?)", paperId, paperId + 1000));
    }
}
