/*
 * Runs the app's launch gate. It asks for six runtime permissions, opens the shared database
 * connection on objClsComm, and reads the server's version limits to choose between a forced
 * update prompt, an optional one, or going straight on. Going on means checking the preferences
 * for a stored institute id. When the id is present, it selects a tblMCQConfig row whose AIT1
 * value picks MainActivity or PayUMoneyActivity; when it is absent, a registration dialog inserts
 * a new row and stores the id. objClsComm's connection, result set, prepared statement and
 * intACIDT1 are shared state that every step writes and reads.
 */
package rentavel.mcqcheck;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Statement;

/**
 * Keeps nothing across launches except what the private preferences file holds: the registered id
 * under objClsComm.spACIDT1Key and the institute name.
 */
public class AppLaunch extends AppCompatActivity {

    Boolean doubleBackToExitPressedOnce = false;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on callbacks
     * that carry this value.
     */
    public static final int RequestPermissionCode = 1;
    /**
     * Private preferences file, assigned in onCreate and again in CheckVersion. The launch check
     * reads it and registration writes it.
     */
    SharedPreferences sharedpreferences;

    /**
     * Fields of the registration dialog, bound each time showtblMCQConfigDialog inflates its
     * layout; the Update click handler reads them after that.
     */
    EditText edtxtInstituteName,edtxtOwnerName,edtxtMobile,edtxtCity,edtxtPincode;
    TextView txtMessage;
    Button btnUpdate;

    /**
     * Shared helper whose connection, result set, prepared statement and current id are reused by
     * every query here, so each query overwrites the rs left by the one before.
     */
    clsCommon objClsComm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences("", MODE_PRIVATE);

        // requestPermissions returns at once and its answer arrives later in
        // onRequestPermissionsResult, so the connection and version check below run while the
        // system prompt may still be showing.
        if (!CheckMultiplePermission()) {
            RequestPermission();

        }

        // Must be set before CheckVersion, which is the first code to create a statement on this
        // connection.
        objClsComm.objCon = objClsComm.connectionclass();

        CheckVersion();

    }

    /**
     * Shows a registration form that back presses and outside taps cannot close. It closes only
     * after a row is inserted and the id is saved, so the user cannot move on without registering.
     */
    public void showtblMCQConfigDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup_tblmcqconfig, null);

        alertDialog.setCancelable(false);
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.create();

        edtxtInstituteName = dialogView.findViewById(R.id.edtxtInstituteName);
        edtxtOwnerName = dialogView.findViewById(R.id.edtxtOwnerName);
        edtxtMobile = dialogView.findViewById(R.id.edtxtMobile);
        edtxtCity = dialogView.findViewById(R.id.edtxtCity);
        edtxtPincode = dialogView.findViewById(R.id.edtxtPincode);
        txtMessage = dialogView.findViewById(R.id.txtMessage);
        btnUpdate = dialogView.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in form order and only the first empty one is reported. For
                // example, with institute and owner filled but mobile empty, the message asks for
                // the mobile number.
                if (TextUtils.isEmpty(edtxtInstituteName.getText().toString())) {
                    txtMessage.setText("Please Enter Institute Name..");
                } else if (TextUtils.isEmpty(edtxtOwnerName.getText().toString())) {
                    txtMessage.setText("Please Enter Owner Name..");
                } else if (TextUtils.isEmpty(edtxtMobile.getText().toString())) {
                    txtMessage.setText("Please Enter Mobile No..");
                } else if (TextUtils.isEmpty(edtxtCity.getText().toString())) {
                    txtMessage.setText("Please Enter City..");
                } else if (TextUtils.isEmpty(edtxtPincode.getText().toString())) {
                    txtMessage.setText("Please Enter Pincode..");
                } else {
                    // The new id is the table's current maximum plus one, so a max of 41 gives 42.
                    // On an empty table max is SQL NULL, which getInt reads as 0, giving 1.
                    String strQuery = "select max(ACIDT1) as ACIDT1 from tblMCQConfig";
                    try {
                        Statement stmt = objClsComm.objCon.createStatement();
                        objClsComm.rs = stmt
                                .executeQuery(strQuery);

                        // If no row comes back, intACIDT1 keeps whatever value it already had.
                        if (objClsComm.rs.next()) {
                            objClsComm.intACIDT1 = objClsComm.rs.getInt("ACIDT1") + 1;
                        }
                    } catch (Exception ex) {
                        // Returning here leaves the dialog open so the user can press Update
                        // again.
                        txtMessage.setText(objClsComm.strErrorMessage);
                        return;
                    }

                    String strACIDT1 = String.valueOf(objClsComm.intACIDT1);
                    String strInstituteName = edtxtInstituteName.getText().toString();
                    String strOwnerName = edtxtOwnerName.getText().toString();
                    String strCity = edtxtCity.getText().toString();
                    String strPincode = edtxtPincode.getText().toString();
                    String strMobilePhone = edtxtMobile.getText().toString();

                    // Seven placeholders are filled below in this order: id, institute, owner,
                    // city, pincode, mobile, then the current date for DateT1. PasswordT1 and AIT1
                    // get fixed literals, and the AIT1 literal matches the value CheckVersion
                    // compares against, so a newly registered row leads to MainActivity on later
                    // launches.
                    strQuery = "Insert into tblMCQConfig" +
                            "(" +
                            "ACIDT1," +
                            "InstituteNameT1," +
                            "OwnerT1," +
                            "CityT1," +
                            "PincodeT1," +
                            "MobileT1," +
                            "PasswordT1," +
                            "AIT1," +
                            "DateT1" +
                            ")" +
                            " Values(" +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "'49494',"+
                            "'a'," +
                            "?" +
                            ")";

                    try {
                        objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
                        // The id is bound as a string even though it was computed as an int.
                        objClsComm.pstmt.setString(1, strACIDT1);
                        objClsComm.pstmt.setString(2, strInstituteName);
                        objClsComm.pstmt.setString(3, strOwnerName);
                        objClsComm.pstmt.setString(4, strCity);
                        objClsComm.pstmt.setString(5, strPincode);
                        objClsComm.pstmt.setString(6, strMobilePhone);
                        objClsComm.pstmt.setString(7, objClsComm.funStr_GetCurrantDate());
                        objClsComm.pstmt.executeUpdate();

                        // Stored only after executeUpdate succeeds, so a failed insert leaves no
                        // key and the next launch shows this form again. commit writes
                        // synchronously, before the next activity starts.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putInt(objClsComm.spACIDT1Key,objClsComm.intACIDT1);
                        editor.putString("InstituteName", edtxtInstituteName.getText().toString());
                        editor.commit();

                        Intent intentHome = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intentHome);

                    } catch (Exception ex) {
                        txtMessage.setText(objClsComm.strErrorMessage);
                        return;
                    }
                    // Reached only when both the id query and the insert succeeded.
                    dialog.dismiss();
                }
            }
        });

        dialog.show();


    }

    /**
     * Flag read from tblMCQConfig by the routing code in CheckVersion; holds the last value
     * fetched.
     */
    String AIT1;

    /**
     * Shown when the server requires a version newer than this build. Its only button opens the
     * store listing and dismisses, with no path onward to the app's other screens.
     */
    public void showDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(AppLaunch.this).create();
        alertDialog.setTitle("Update");

        alertDialog.setMessage("Please Update App from Playstore");
        // getWindow can be called here because the dialog has already been created from the
        // builder.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en"));
                        startActivity(intent);

                        dialog.dismiss();
                    }
                });

        alertDialog.show();


    }

    public boolean versionFlag;

    /**
     * Reads one row of version limits and picks one of three paths. A minimum above the build
     * version forces the update prompt; otherwise a latest above it offers an update with a Later
     * choice; otherwise the stored id is checked at once. For example, minimum 10 with latest 12
     * gives the optional prompt, minimum 12 gives the forced one, and both at most 11 skips all
     * prompts.
     */
    void CheckVersion(){
        sharedpreferences = getSharedPreferences("", MODE_PRIVATE);
        try {
            String strQuery = "Select LatestVesrionT40,MinVerRequiredT40 from tblAndroidVersion where IndexT40 = 3";
            Statement stmt = objClsComm.objCon.createStatement();
            objClsComm.rs = stmt
                    .executeQuery(strQuery);
            // The result of next is not checked. If no row matches IndexT40 = 3, getInt throws and
            // the outer catch shows the stored error message.
            objClsComm.rs.next();
            int intLatestVersion = objClsComm.rs.getInt("LatestVesrionT40");
            int intMinVersion = objClsComm.rs.getInt("MinVerRequiredT40");
            // Closing the statement also closes its result set, which is why both values are
            // copied to locals first.
            stmt.close();
            // 11 is the version of this build, compared with the server's minimum and latest versions
            if ( intMinVersion > 11  ) {
                showDialog();

            }else {
                if (intLatestVersion > 11 ) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppLaunch.this);

                    alertDialog.setTitle("Update");

                    alertDialog.setMessage("New Update available. Go to Playstore");

                    alertDialog.setCancelable(false);

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en"));
                            startActivity(intent);

                            dialog.dismiss();

                        }
                    });

                    // Later runs the same id lookup and routing as the no-update branch, so
                    // choosing it behaves as if no update existed.
                    alertDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Whether the key exists, not its value, decides if this device is
                            // registered. The default 0 is never used because contains was checked
                            // first.
                            if (sharedpreferences.contains(objClsComm.spACIDT1Key)) {
                                objClsComm.intACIDT1 = sharedpreferences.getInt(objClsComm.spACIDT1Key, 0);

                                try {
                                    // Selects the AIT1 flag of the row whose IndexT1 equals the
                                    // stored id, an int read from the preferences.
                                    String strQuery1 = "select top 1 AIT1 from tblMCQConfig where IndexT1 =" + objClsComm.intACIDT1;
                                    try {
                                        Statement stmt = objClsComm.objCon.createStatement();
                                        objClsComm.rs = stmt
                                                .executeQuery(strQuery1);
                                        objClsComm.rs.next();
                                        AIT1 = objClsComm.rs.getString("AIT1");
                                    } catch (Exception ex) {
                                        Toast.makeText(AppLaunch.this,"Opps .. Something wrong. Plz try again or call 9000000001.",Toast.LENGTH_LONG).show();
                                    }

                                    // An AIT1 value of a leads to MainActivity; any other value
                                    // opens PayUMoneyActivity.
                                    if(AIT1.equals("a")){
                                        Intent intentHome = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intentHome);
                                    }else{
                                        Intent dir = new Intent(getApplicationContext(), PayUMoneyActivity.class);
                                        startActivity(dir);
                                    }
                                } catch (Exception e) {
                                    String strTemp = e.getMessage();
                                }

                            } else {
                                showtblMCQConfigDialog();
                            }
                        }
                    });

                    AlertDialog dialog = alertDialog.create();
                    dialog.show();



                } else {
                    // Same path as Later above: registered devices are routed by their row's AIT1
                    // flag, and unregistered ones get the registration form.
                    if (sharedpreferences.contains(objClsComm.spACIDT1Key)) {
                        objClsComm.intACIDT1 = sharedpreferences.getInt(objClsComm.spACIDT1Key, 0);

                        try {
                            String strQuery1 = "select top 1 AIT1 from tblMCQConfig where IndexT1 =" + objClsComm.intACIDT1;
                            try {
                                Statement stmt1 = objClsComm.objCon.createStatement();
                                objClsComm.rs = stmt1
                                        .executeQuery(strQuery1);
                                objClsComm.rs.next();
                                AIT1 = objClsComm.rs.getString("AIT1");
                            } catch (Exception ex) {
                                Toast.makeText(AppLaunch.this,"Opps .. Something wrong. Plz try again or call 9000000001.",Toast.LENGTH_LONG).show();
                            }

                            if(AIT1.equals("a")){
                                Intent intentHome = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intentHome);
                            }else{
                                Intent dir = new Intent(getApplicationContext(), PayUMoneyActivity.class);
                                startActivity(dir);
                            }
                        } catch (Exception e) {
                            String strTemp = e.getMessage();
                        }

                    } else {
                        showtblMCQConfigDialog();
                    }
                }
            }
        }catch (Exception ex){
            String Err = ex.getMessage();
            // Any failure reading the version row ends here, showing objClsComm.strErrorMessage,
            // and no further screen is opened.
            Toast.makeText(AppLaunch.this,objClsComm.strErrorMessage,Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Asks for all six permissions in one prompt; the array order fixes the index of each answer
     * in onRequestPermissionsResult.
     */
    private void RequestPermission() {

        ActivityCompat.requestPermissions(AppLaunch.this, new String[]
                {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION

                }, RequestPermissionCode);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case RequestPermissionCode:
                // An empty result array means the prompt was interrupted; nothing is shown and the
                // app keeps running.
                if (grantResults.length > 0) {

                    // Indices 0 to 5 follow the array order in RequestPermission, so adding,
                    // removing or reordering a permission there must be matched here.
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadContactsPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadPhoneStatePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteExternalStoragePermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalStoragePermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean AccessFineLocationPermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;


                    // Every permission must be granted. A single denial, such as location refused
                    // with the rest allowed, shows the denial toast and ends the process.
                    if (CameraPermission && ReadContactsPermission && ReadPhoneStatePermission && WriteExternalStoragePermission && ReadExternalStoragePermission && AccessFineLocationPermission) {

                        Toast.makeText(AppLaunch.this, "Permission Granted", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(AppLaunch.this,"Permission Denied", Toast.LENGTH_LONG).show();
                        System.exit(0);
                    }
                }

                break;
        }
    }

    /**
     * Returns true only when all six permissions are already granted, so onCreate skips the
     * prompt. Any missing one makes it request the whole set again.
     */
    public boolean CheckMultiplePermission() {

        int CameraPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);
        int ReadContactsPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS);
        int ReadPhoneStatePermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        int WriteExternalPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadExternalPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int AccessFineLocationPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

       return CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
               ReadContactsPermissionResult == PackageManager.PERMISSION_GRANTED &&
               ReadPhoneStatePermissionResult == PackageManager.PERMISSION_GRANTED &&
               WriteExternalPermissionResult == PackageManager.PERMISSION_GRANTED &&
               ReadExternalPermissionResult == PackageManager.PERMISSION_GRANTED &&
               AccessFineLocationPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

}
