/*
 * Keeps app-wide state in static fields: one JDBC connection, prepared statement and result set
 * shared by every caller, session values such as the account id, and the preference key names.
 * connectionclass opens a new jTDS SQL Server connection each time it is called, and callers store
 * the result in objCon before running a query. The helpers either run their own query or format
 * the current time for inserts.
 */
package rentavel.mcqcheck;

import android.annotation.SuppressLint;
import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class clsCommon {

    /**
     * Replaced whenever a caller assigns a new connectionclass result; because it is static, every
     * activity shares it.
     */
    public static Connection objCon;
    public static PreparedStatement pstmt;
    public static ResultSet rs;

    public static String strUserName;
    public static String strMobileNo;
    public static Integer intACIDT1;
    public static String strClassID;
    public static String strIndexT66;
    public static String strIndexT63;
    public static String ClassName;




    public static String strPersonType;

    public static String strPersonID ;
    public static String StrActivityTitle;
    public static SimpleDateFormat smpDate;


    public static String strInstituteName;










    /**
     * Key names used with SharedPreferences. spACIDT1Key and spPaperIDT2 are the ones read and
     * written by MainActivity.
     */
    public static String spMobileNoKey = "MobileNoKey";

    public static String spClassURLKey = "ClassURLKey";

    public static String spUserNameKey = "UserNameKey";

    public static String spIndexT66Key = "IndexT66Key";

    public static String spIndexT63Key = "IndexT63Key";

    public static String strDomainName = "";

    public static String spACIDT1Key = "ACIDT1Key";

    public static String spPaperIDT2 = "PaperIDT2Key";

    // Shown when a database step fails.
    public static String strErrorMessage = "Opps .. Something wrong. Plz try again or call 9000000001.";






    @SuppressLint("NewApi")
    public static Connection connectionclass()
    {



        // Each setting comes from a system property and falls back to the literal default when
        // that property is unset; the database name has no property.
        String user = System.getProperty("db.user", "<DB_USER>");
        String password = System.getProperty("db.password", "<DB_PASSWORD>");
        String database = "<DB_NAME>";
        String strIP=System.getProperty("db.host", "db.example");

        // permitAll lets the blocking network call below run on the calling thread, including the
        // UI thread, without a strict-mode exception.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Connection connection = null;
        String ConnectionURL = null;

        try {


            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            ConnectionURL = "jdbc:jtds:sqlserver://" + strIP + "/" + database
                    + ";user=" + user + ";password=" + password + ";";
            connection = DriverManager.getConnection(ConnectionURL);




        } catch (SQLException e) {
            Log.e("error here 1 : ", e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", e.getMessage());
        } catch (Exception e) {
            Log.e("error here 3 : ", e.getMessage());
        }
        // Stays null if loading the driver or connecting throws, because every catch only logs.
        return connection;
    }







    /**
     * Opens a new connection into objCon and reads SiteURLT65 from the row whose IndexT65 is 1.
     * The value is cached in strDomainName, so a failed query or a missing row returns whatever
     * that field held before.
     */
    public static String funStr_GetDomainName(){
        //-----------Connection-------------------
        objCon = connectionclass();


        String strQuery = "select SiteURLT65 from tblDRSite where IndexT65=1";


        try {
            Statement stmt = objCon.createStatement();
            rs = stmt.executeQuery(strQuery);

            if (rs.next()) {
                strDomainName = rs.getString("SiteURLT65");
            }
            stmt.close();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
        return strDomainName;
    }





    /**
     * Formats the current time with an abbreviated month name, a 12-hour clock and an AM/PM marker
     * with no space before it, for example 02:30PM as the time part. The formatter is stored in
     * the static smpDate each call.
     */
    public static String funStr_GetCurrantDate(){

        smpDate = new SimpleDateFormat("MMM dd yyyy hh:mma");
        String strCurrDate = smpDate.format(new Date());
        return strCurrDate;
    }










}
