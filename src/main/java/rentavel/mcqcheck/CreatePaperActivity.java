/*
 * Records the answer key of one paper, one question at a time. onCreate reads PaperID, PaperName
 * and TotalQuestions from the intent, loads the account id into clsCommon and wires four answer
 * buttons. Each button runs CreatePaperInBackground with its letter: doInBackground calls
 * fnInsertAnswer, which inserts one tblMCQAnswers row for QNumber with the checked marks and
 * appends a preview line, then onPostExecute redraws the preview. QNumber runs from 1 to
 * TotalQuestions+1, and reaching the end sends the user back to MainActivity.
 */
package rentavel.mcqcheck;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class CreatePaperActivity extends AppCompatActivity {
    clsCommon objClsComm;
    int PaperID,TotalQuestions,QNumber;
    String PaperName;
    ArrayAdapter<String> arrayAdapter;
    /**
     * This list is static, so it outlives the activity; onCreate clears it so that each paper's
     * preview starts empty.
     */
    public static ArrayList<String> arrPreviewData=new ArrayList<String>();
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_paper);

        //receive PaperID
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The casts unbox the extras, so PaperID and TotalQuestions must be sent as integers.
        PaperID = (int) b.get("PaperID");
        PaperName =  (String) b.get("PaperName");
        TotalQuestions =  (int) b.get("TotalQuestions");

        sharedpreferences = getSharedPreferences("", MODE_PRIVATE);
        //Get User ACID
        objClsComm.intACIDT1=sharedpreferences.getInt(objClsComm.spACIDT1Key,0);
        // Questions are numbered from 1; QNumber is the next question to be answered.
        QNumber=1;
        arrPreviewData.clear();

        //connect to db
        objClsComm.objCon=objClsComm.connectionclass();


        Button btnA = findViewById(R.id.btnA);
        btnA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { new CreatePaperInBackground().execute("A",""); }
        });
        Button btnB = findViewById(R.id.btnB);
        btnB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { new CreatePaperInBackground().execute("B",""); }
        });
        Button btnC = findViewById(R.id.btnC);
        btnC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { new CreatePaperInBackground().execute("C",""); }
        });
        Button btnD = findViewById(R.id.btnD);
        btnD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { new CreatePaperInBackground().execute("D",""); }
        });

    } //OnCreate

    void FillPaperPreview() {
        {
            // Reversing a clone shows the newest answer first while arrPreviewData keeps insertion
            // order; after questions 1, 2 and 3 the list shows 3, 2, 1.
            ArrayList<String> arrPreviewDataRev = (ArrayList<String>)arrPreviewData.clone();
            Collections.reverse(arrPreviewDataRev);
            arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrPreviewDataRev);
            final ListView lstvPreview = findViewById(R.id.lstvPreview);
            lstvPreview.setAdapter(arrayAdapter);

            // QNumber equals TotalQuestions+1 only after the last answer is stored; with 20
            // questions, that happens once the 20th insert moves it to 21.
            if(QNumber==TotalQuestions+1)
            {
                Toast.makeText(CreatePaperActivity.this, "Entered Ans for all Questions.. Go to Check Paper", Toast.LENGTH_LONG).show();
                Toast.makeText(CreatePaperActivity.this, "Entered Ans for all Questions.. Go to Check Paper", Toast.LENGTH_LONG).show();

                Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intentMain);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.Share: {
                String shareBody="https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "APP NAME (Open it in Google Play Store to Download the Application)");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
                break;}

            case R.id.moreapps: {
                Uri marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=Sample%20Developer&hl=en");
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(intent);

                break;}

            default:return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void fnInsertAnswer(String ans) {
        RadioGroup rbtnGrp = findViewById(R.id.rbtnGrp);
        int idx = rbtnGrp.getCheckedRadioButtonId();
        RadioButton radioButton = rbtnGrp.findViewById(idx);
        String selectedMarks = (String) radioButton.getText();
        // One row per answer: account id, paper id, question number, answer letter and the checked
        // radio button's text as the marks.
        String strQuery="Insert into tblMCQAnswers values ("+ objClsComm.intACIDT1 +","+PaperID+","+ QNumber + ",'" + ans +  "','"+selectedMarks+"')";

        // A new connection is opened for every answer and replaces the shared objCon.
        objClsComm.objCon=objClsComm.connectionclass();
        if(objClsComm.objCon != null)
        {
            try {
                // The guard stops inserts past the last question, and QNumber advances only after
                // executeUpdate returns, so a failed insert leaves the same question to be
                // answered again.
                if(QNumber<TotalQuestions+1)
                {
                    objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
                    objClsComm.pstmt.executeUpdate();

                    // Preview text such as "3 - B - 2" for question 3, answer B and marks text
                    // "2".
                    String strPreviewrow=QNumber + " - " + ans + " - " + selectedMarks;
                    arrPreviewData.add(strPreviewrow);

                    QNumber=QNumber+1;
                } else
                    Toast.makeText(CreatePaperActivity.this, "Entered Ans for all Questions.. Go to Check Paper", Toast.LENGTH_LONG).show();
            }
            catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    private class CreatePaperInBackground extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... arg) {

            fnInsertAnswer(arg[0]);


            return null;
        }

        @Override
        protected void onPostExecute(Void result1) {
            super.onPostExecute(result1);
            // onPostExecute runs on the main thread, where the ListView can be updated, after the
            // insert has finished.
            FillPaperPreview();
        }
    }

}
