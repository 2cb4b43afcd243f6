package rentavel.mcqcheck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sqlserver.SqlServerStandIn;

/** Test helper: starts the SQL Server stand-in and reads or sets rows through the app's own jTDS connection. */
final class StandIn {
    private static Connection connection;

    static synchronized Connection start() {
        SqlServerStandIn.start();
        if (connection == null) {
            // The connection is made once and then reused, so every test shares it and the rows it
            // has written.
            connection = clsCommon.connectionclass();
        }
        return connection;
    }

    static int update(String sql, Object... args) throws SQLException {
        return prepare(sql, args).executeUpdate();
    }

    /** The first column of each row, as text. */
    static List<String> column(String sql, Object... args) throws SQLException {
        ResultSet rs = prepare(sql, args).executeQuery();
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        return values;
    }

    private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = start().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    /** Runs the main looper until a background task has done what it waits for. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds, about 5 seconds, without failing, so callers must assert the
        // outcome afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
