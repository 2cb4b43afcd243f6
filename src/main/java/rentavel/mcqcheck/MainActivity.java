/*
 * Runs the home screen. On creation it opens the shared database connection, makes two folders on
 * external storage, reads the saved account id and institute name from preferences, and wires the
 * buttons. Create-paper collects paper details in a dialog, inserts a paper row under the next
 * free id, saves that id and passes it to CreatePaperActivity; check-paper and check-result only
 * start their activities. The PDF button and the floating button copy a bundled PDF out of the
 * assets and open it. Queries go through clsCommon's static connection, statement and result set,
 * so objCon must hold a connection before a query runs.
 */
package rentavel.mcqcheck;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Statement;

public class MainActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;
    /**
     * Never assigned, but every member used through it is static in clsCommon, so Java resolves
     * those accesses by type and they work while the field is null.
     */
    clsCommon objClsComm;
    WebView PDFwebview;
    /**
     * After onCreate this holds the second folder's path, and DownloadPDFfromAssets writes its
     * external copy there.
     */
    private String path;
    private File dir;

    /**
     * Set by the first back press and never cleared, so every back press after that one leaves the
     * app.
     */
    Boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on the UI thread. connectionclass relaxes the thread policy so that the network
        // call is allowed, and it returns null if connecting fails. The null then surfaces as an
        // exception in the catch-all blocks of later queries.
        objClsComm.objCon = objClsComm.connectionclass();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());



        // path is reassigned below, so only the second folder's path stays in the field; this
        // class does not refer to the first folder again.
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/01Rentavel";
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/01Myyclass/MCQ";
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }



        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                DownloadPDFfromAssets();
            }
        });





        //-----------------------GetACIDT1-------------------------------
        sharedpreferences = getSharedPreferences("", Context.MODE_PRIVATE);
        // A missing key gives 0 for the account id and an empty name. The create-paper insert
        // later stores this account id with each new paper.
        objClsComm.intACIDT1 = sharedpreferences.getInt(objClsComm.spACIDT1Key, 0);
        objClsComm.strInstituteName = sharedpreferences.getString("InstituteName", "");




        Button btnCreatePaper = findViewById(R.id.btnCreatePaper);
        Button btnCheckPaper = findViewById(R.id.btnCheckPaper);
        Button btnCheckResult = findViewById(R.id.btnCheckResult);
        Button btnDownloadPDF = findViewById(R.id.btnDownloadPDF);

        TextView txtvHelpVideo = findViewById(R.id.txtvHelpVideo);




        btnCreatePaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                fnOnCreatePaperClick();
            }
        });

        btnCheckPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                fnOnCheckPaperClick();
            }
        });

        btnCheckResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intentCheckResult = new Intent(MainActivity.this.getApplicationContext(),
                        CheckResultActivity.class);
                startActivity(intentCheckResult);

            }
        });
        btnDownloadPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                DownloadPDFfromAssets();
            }
        });

        txtvHelpVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                OpenHelpVideo();
            }
        });

    }










    /**
     * Copies the bundled automcq.pdf twice and then opens it. The first copy goes into app-private
     * storage through copyFile; the second goes to the external folder held in path. Each copy has
     * its own try, so a failure in one is only logged and the other still runs.
     */
    void DownloadPDFfromAssets(){
        AssetManager assetManager = getAssets();
        // Only the file name is used: openFileOutput writes into the same private files directory,
        // overwriting any earlier copy.
        File outFile = new File(getFilesDir(), "automcq.pdf");

        try {

            InputStream in = assetManager.open("automcq.pdf");
                OutputStream out = openFileOutput(outFile.getName(), Context.MODE_PRIVATE);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
        }

        catch(Exception e)
        {
            Log.e("tag", e.getMessage());

        }

        try
        {

            // path still holds the folder set last in onCreate, so the target is <external
            // storage>/01Myyclass/MCQ/automcq.pdf.
            OutputStream myOutput = new FileOutputStream( path + "/" + "automcq.pdf");

            InputStream myInput = getAssets().open("automcq.pdf");

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and for a non-empty buffer it never returns 0, so
            // stopping at anything not above 0 ends where copyFile's -1 test does.
            while ( (length = myInput.read(buffer)) > 0 )
            {
                myOutput.write(buffer, 0, length);
            }
            myInput.close();

            myOutput.flush();
            myOutput.close();

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // viewPdf rebuilds the same external path written above, so the viewer gets that copy. The
        // call runs even if a copy failed, because both catch blocks only log.
        viewPdf("automcq.pdf","01Myyclass/MCQ");
        Toast.makeText(this, "OMR Sheet saved into '01Rentavel/MCQ  Folder'", Toast.LENGTH_LONG).show();

        Toast.makeText(this, "OMR Sheet saved into '01Rentavel/MCQ  Folder'", Toast.LENGTH_LONG).show();
    }
    /**
     * Builds the file from external storage, directory and name, then asks any PDF viewer to show
     * it through a plain file Uri. The relaxed VM policy set in onCreate is what lets that Uri
     * leave the app.
     */
    private void viewPdf(String file,String directory) {

        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/" + directory + "/" + file);
        pdfFile.setReadable(true);
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Can't read pdf file", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream, so the caller
     * must close both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }



    /**
     * Opens a fresh connection, then shows a dialog asking for paper name, total marks and total
     * questions. The save button does all the database work, and the dialog closes only after the
     * insert and the hand-off to CreatePaperActivity succeed.
     */
    public void fnOnCreatePaperClick(){

        objClsComm.objCon = objClsComm.connectionclass();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog becomes its container
        // through setView.
        View dialogView = inflater.inflate(R.layout.popup_getpaperdetails, null);
        alertDialog.setCancelable(true);
        alertDialog.setView(dialogView);

        final AlertDialog dialog = alertDialog.create();
        final EditText papername = dialogView.findViewById(R.id.papername);
        final EditText totalmarks = dialogView.findViewById(R.id.totalmarks);
        final EditText totalquestions = dialogView.findViewById(R.id.totalquestions);


        Button savepaperdetails = dialogView.findViewById(R.id.savepaperdetails);
        final TextView txtMessage = dialogView.findViewById(R.id.txtMessage);


        savepaperdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fields are checked in this order, and only the first empty one is reported in
                // txtMessage.
                if(TextUtils.isEmpty(papername.getText().toString())){
                    txtMessage.setText("Please Enter Paper Details..");
                }
                else if(TextUtils.isEmpty(totalmarks.getText().toString())){
                    txtMessage.setText("Please Enter Total Marks..");
                }
                else if(TextUtils.isEmpty(totalquestions.getText().toString())){
                    txtMessage.setText("Please Enter Total Questions..");
                }
                else {

                    // Stays 0 if the query returns no row.
                    int paperid=0;


                    //--------------------------------GetPaperIDT2-------------------------------------------

                    String strQuery="select max(PaperIDT2) as PaperIDT2 from tblMCQPaperDetails";
                    try
                    {
                        Statement stmt = objClsComm.objCon.createStatement();
                        objClsComm.rs = stmt.executeQuery(strQuery);
                        if(objClsComm.rs.next())
                        {
                            // max over an empty table yields one row holding NULL, and getInt
                            // returns 0 for NULL, so the first paper gets id 1. If the highest
                            // existing id is 41, the new paper gets 42.
                            paperid = (objClsComm.rs.getInt("PaperIDT2"))+1;
                        }
                        stmt.close();
                    }
                    catch (Exception ex)
                    {
                        // Returning leaves the dialog open with the error text, so the user can
                        // press save again.
                        ex.getMessage();
                        txtMessage.setText(objClsComm.strErrorMessage);
                        return;
                    }



                    //-------------------------------Save Paper Details------------------------------
                    String strACIDT1,strPaperID,strPaperName,strTotalQuestions,strTotalMarks;

                    // intACIDT1 is the account id read from preferences in onCreate, or 0 if none
                    // was saved.
                    strACIDT1 = String.valueOf(objClsComm.intACIDT1);
                    strPaperID = String.valueOf(paperid);
                    strPaperName = papername.getText().toString();
                    strTotalQuestions = totalquestions.getText().toString();
                    strTotalMarks = totalmarks.getText().toString();




                    // Every value is bound as a string. AIT2 is always the literal 'a', and DateT2
                    // gets the formatted current time from funStr_GetCurrantDate.
                    strQuery = "Insert into tblMCQPaperDetails(ACIDT2,PaperIDT2,PaperNameT2,TotalQuestionsT2,TotalMarksT2,AIT2,DateT2)"
                            + " Values(?,?,?,?,?,'a',?)";

                    try {

                        objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
                        objClsComm.pstmt.setString(1, strACIDT1);
                        objClsComm.pstmt.setString(2, strPaperID);
                        // The stored name carries the id as a prefix: paper 42 named Physics is
                        // saved as "42 - Physics".
                        objClsComm.pstmt.setString(3, strPaperID + " - " + strPaperName);
                        objClsComm.pstmt.setString(4, strTotalQuestions);
                        objClsComm.pstmt.setString(5, strTotalMarks);
                        objClsComm.pstmt.setString(6, objClsComm.funStr_GetCurrantDate());
                        objClsComm.pstmt.executeUpdate();


                        //--------------------------SavePaperIDT2------------------------------------

                        sharedpreferences = getSharedPreferences("", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the new paper id is stored under
                        // clsCommon.spPaperIDT2 before the next activity starts.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putInt(objClsComm.spPaperIDT2,paperid);
                        editor.commit();

                        Intent intentCreatePaper = new Intent(MainActivity.this.getApplicationContext(),
                                CreatePaperActivity.class);

                        intentCreatePaper.putExtra("PaperID",paperid);
                        // The extra carries the name as typed, without the id prefix used in the
                        // database.
                        intentCreatePaper.putExtra("PaperName",papername.getText().toString());
                        // A non-numeric question count makes Integer.valueOf throw here, after the
                        // insert and the preference save have already run. The catch then shows
                        // the error and the dialog stays open.
                        int intTotalQuestions = Integer.valueOf(totalquestions.getText().toString());
                        intentCreatePaper.putExtra("TotalQuestions",intTotalQuestions);


                        startActivity(intentCreatePaper);


                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                        txtMessage.setText(objClsComm.strErrorMessage);
                        return;
                    }




                    // Reached only when neither catch returned, so the dialog closes just after a
                    // successful insert and activity start.
                    dialog.dismiss();


                }
            }


        });


        // Only shows the dialog; all validation and saving wait for the save button's listener.
        dialog.show();
    }

    public void fnOnCheckPaperClick(){
        Intent intentCheckPaper = new Intent(this, CheckPaperActivity.class);
        startActivity(intentCheckPaper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share sends a Play Store link as plain text through a chooser, and moreapps opens a
        // developer page in a viewer. Both return true as handled; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.Share:
                String shareBody = "https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en";
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "APP NAME (Open it in Google Play Store to Download the Application)");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));

                break;

            case R.id.moreapps:
                Uri marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en");
                startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Plays the bundled help video inside a cancelable dialog. Playback starts before the dialog
     * is shown.
     */
    public void OpenHelpVideo(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_helpvideo, null);
        alertDialog.setCancelable(true);
        alertDialog.setView(dialogView);

        final AlertDialog dialog = alertDialog.create();

        final VideoView simpleVideoView = dialogView.findViewById(R.id.simpleVideoView); // initiate a video view
        // An android.resource Uri built from the package name and the raw resource id lets
        // VideoView play the file packaged with the app.
        simpleVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.helpvideo));

        simpleVideoView.start();

        dialog.show();




    }




    @Override
    public void onBackPressed() {
        // On a later press, the superclass finishes this activity and the home-screen intent sends
        // the user to the launcher. The lines after this block still run, so the toast shows
        // again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "click Press Back again to exit", Toast.LENGTH_SHORT).show();



    }
}
