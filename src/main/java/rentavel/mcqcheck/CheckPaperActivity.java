/*
 * Checks one student's answer sheet against the answer key of the account's last-created paper.
 * onCreate reads the account and paper IDs from shared preferences, opens the shared database
 * connection and loads the key through fillAnswerKey. Each of the four letter buttons then passes
 * its letter to fnCheckAnswer, which grades the next question in key order and adds a row to the
 * on-screen list. When the last question is graded, fnSaveResult totals the marks, inserts one
 * result row and hands over to CheckResultActivity. QNumber and arrItems are the state these steps
 * share, so the key must be loaded before any tap.
 */
package rentavel.mcqcheck;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckPaperActivity extends AppCompatActivity {
    clsCommon objClsComm;
    int PaperID,TotalMarks,QNumber;
    String PaperName;
    // One Item a question of the answer key, in question order.
    ArrayList<Item> arrItems=new ArrayList<Item>();
    /**
     * Display rows built by fnCheckAnswer as "QNo - Ans - YrAns - TF - Marks", one per tap; the
     * list adapter shows them.
     */
    ArrayList<String> arrCheckData=new ArrayList<String>();
    EditText edtxtStudentID;
    TextView txtMessage;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_paper);

        // Registration writes the account ID to these preferences and saving a paper dialog writes
        // the paper ID; a missing entry reads as 0.
        sharedpreferences = getSharedPreferences("", MODE_PRIVATE);
        //Get User ACID and the last paper created
        objClsComm.intACIDT1=sharedpreferences.getInt(objClsComm.spACIDT1Key,0);
        PaperID=sharedpreferences.getInt(objClsComm.spPaperIDT2,0);
        // Index in arrItems of the next question to check.
        QNumber=0;

        //connect to db
        objClsComm.objCon=objClsComm.connectionclass();
        fillAnswerKey();

        edtxtStudentID = findViewById(R.id.edtxtStudentID);
        txtMessage = findViewById(R.id.txtMessage);

        Button btnA = findViewById(R.id.btnA);
        btnA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fnCheckAnswer("A"); }
        });
        Button btnB = findViewById(R.id.btnB);
        btnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fnCheckAnswer("B"); }
        });
        Button btnC = findViewById(R.id.btnC);
        btnC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fnCheckAnswer("C"); }
        });
        Button btnD = findViewById(R.id.btnD);
        btnD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fnCheckAnswer("D"); }
        });

    } //OnCreate

    void fillAnswerKey() {
        try {
            // Rows come back ordered by question number, so index i of arrItems is the (i+1)th
            // question that fnCheckAnswer grades. The third constructor argument is left empty
            // here.
            objClsComm.pstmt = objClsComm.objCon.prepareStatement("select QNoT3,AnsT3,MarksT3 from tblMCQAnswers where ACIDT3 = ? and PaperIDT3 = ? order by QNoT3");
            objClsComm.pstmt.setInt(1, objClsComm.intACIDT1);
            objClsComm.pstmt.setInt(2, PaperID);
            objClsComm.rs = objClsComm.pstmt.executeQuery();
            while (objClsComm.rs.next()) {
                arrItems.add(new Item(objClsComm.rs.getString("QNoT3"), objClsComm.rs.getString("AnsT3"), "", objClsComm.rs.getString("MarksT3")));
            }
            objClsComm.pstmt.close();

            // Name and total marks are used only for the result row and the next screen; if no row
            // matches they stay null and 0.
            objClsComm.pstmt = objClsComm.objCon.prepareStatement("select PaperNameT2,TotalMarksT2 from tblMCQPaperDetails where ACIDT2 = ? and PaperIDT2 = ?");
            objClsComm.pstmt.setInt(1, objClsComm.intACIDT1);
            objClsComm.pstmt.setInt(2, PaperID);
            objClsComm.rs = objClsComm.pstmt.executeQuery();
            if (objClsComm.rs.next()) {
                PaperName = objClsComm.rs.getString("PaperNameT2");
                TotalMarks = objClsComm.rs.getInt("TotalMarksT2");
            }
            objClsComm.pstmt.close();
        }
        catch (Exception ex) {
            ex.getMessage();
        }
    }

    public void fnCheckAnswer(String ans) {
        // This check comes before the student ID check, so with no key the key message wins even
        // when the ID is also empty.
        if (arrItems.isEmpty()) {
            txtMessage.setText("No Answer Key found.. Create Paper first");
            return;
        }
        if (TextUtils.isEmpty(edtxtStudentID.getText().toString())) {
            txtMessage.setText("Please Enter Student ID..");
            return;
        }

        // Grades the question at QNumber: the tapped letter is stored, and TF becomes "T" only on
        // an exact match with the key letter. With key A, B, C, taps A, D, C give T, F, T.
        Item item = arrItems.get(QNumber);
        item.setYrAns(ans);
        item.setTF(ans.equals(item.getAns()) ? "T" : "F");
        arrCheckData.add(item.getQNO() + " - " + item.getAns() + " - " + item.getYrAns() + " - " + item.getTF() + " - " + item.getMarks());
        ListView lstvCheckPaper = findViewById(R.id.lstvCheckPaper);
        // A new adapter over the whole list is set after each tap so the new row shows.
        lstvCheckPaper.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrCheckData));
        QNumber=QNumber+1;

        // QNumber reaches the key size only on the tap that grades the last question, so the
        // result is saved at that point.
        if (QNumber == arrItems.size()) {
            fnSaveResult();
        }
    }

    void fnSaveResult() {
        // Sums the marks of correctly answered questions; Marks is held as text, so it is parsed
        // here. With marks 1, 2, 3 and results T, F, T the score is 1 + 3 = 4.
        int score = 0;
        for (Item item : arrItems) {
            if (item.getTF().equals("T")) {
                score = score + Integer.parseInt(item.getMarks());
            }
        }

        try {
            // The result row holds the student ID as typed, the computed score and the paper's
            // total marks read by fillAnswerKey.
            objClsComm.pstmt = objClsComm.objCon.prepareStatement("Insert into tblMCQResult(PaperIDT4,StudentIDT4,ScoreT4,TotalMarksT4) Values(?,?,?,?)");
            objClsComm.pstmt.setInt(1, PaperID);
            objClsComm.pstmt.setString(2, edtxtStudentID.getText().toString());
            objClsComm.pstmt.setInt(3, score);
            objClsComm.pstmt.setInt(4, TotalMarks);
            objClsComm.pstmt.executeUpdate();

            Intent intentResult = new Intent(getApplicationContext(), CheckResultActivity.class);
            intentResult.putExtra("PaperName", PaperName);
            startActivity(intentResult);
            // The screen finishes only after a successful insert; on failure the exception message
            // is shown and the screen stays open.
            finish();
        }
        catch (Exception ex) {
            txtMessage.setText(ex.getMessage());
        }
    }

}
