/*
 * A stand-in for Microsoft SQL Server, for the tests and the local start. It is NOT part of the app.
 *
 * It listens on 127.0.0.1:1433 and speaks the part of TDS 7.1 that the jTDS 1.3.1 JDBC driver uses
 * with its default settings: LOGIN7 (no PRELOGIN, no check of user or password), SQL batches, RPCs
 * sp_prepare / sp_execute / sp_executesql / sp_unprepare (also batched), attention (cancel).
 * Every statement is run as written by one in-memory H2 database in MSSQLServer mode, made at
 * start from "/schema.sql" on the class path; each client connection gets its own H2 connection.
 * Results go out with integer columns as INTN, floating point as FLTN, booleans as BITN and all
 * else as NVARCHAR (NTEXT for values longer than 4000 characters); H2 errors as ERROR tokens.
 *
 * Use: SqlServerStandIn.start() from a test, or run main() by hand. Needs only H2 (2.2.224).
 */
package sqlserver;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlServerStandIn implements Runnable {

    private static final int PORT = 1433;
    private static final String H2_URL = "jdbc:h2:mem:sqlserver_standin;MODE=MSSQLServer;"
            + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    /** Latin1_General_CI_AS (LCID 0x0409, sort id 52), as a default English SQL Server reports. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final Pattern ROWCOUNT = Pattern.compile("SET\\s+ROWCOUNT\\s+(\\d+)");

    // Packet types, tokens and DONE status bits (MS-TDS).
    private static final int PKT_BATCH = 0x01, PKT_RPC = 0x03, PKT_REPLY = 0x04, PKT_ATTN = 0x06,
            PKT_LOGIN7 = 0x10;
    private static final int TOK_COLMETADATA = 0x81, TOK_ROW = 0xD1, TOK_ERROR = 0xAA,
            TOK_ENVCHANGE = 0xE3, TOK_LOGINACK = 0xAD, TOK_RETURNSTATUS = 0x79,
            TOK_RETURNVALUE = 0xAC, TOK_DONE = 0xFD, TOK_DONEPROC = 0xFE, TOK_DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
    /** CurCmd of a DONE: jTDS drops the row count of a SELECT (0xC1), so updates say INSERT (0xC3). */
    private static final int CMD_SELECT = 0xC1, CMD_DML = 0xC3;

    private static boolean started;
    private static final AtomicInteger SPIDS = new AtomicInteger(51);

    // ------------------------------------------------------------------------------ public API

    /**
     * Starts the server once per JVM: later calls do nothing, and so does a call that finds the
     * port already bound (e.g. this class loaded again by another class loader while a server runs).
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        } catch (BindException e) {
            started = true; // taken: treated as a stand-in already running
            return;
        } catch (IOException e) {
            throw new IllegalStateException("SQL Server stand-in: cannot listen on port " + PORT, e);
        }
        try {
            loadSchema();
        } catch (RuntimeException e) {
            closeQuietly(server);
            throw e;
        }
        daemon(() -> acceptLoop(server), "sqlserver-standin-accept");
        started = true;
    }

    /** Starts the server and blocks, for running it by hand. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("SQL Server stand-in on 127.0.0.1:" + PORT + " (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------------------ set-up

    private static Connection openH2() throws SQLException {
        return org.h2.Driver.load().connect(H2_URL, new Properties()); // not DriverManager: any class loader
    }

    private static void loadSchema() {
        try (InputStream in = SqlServerStandIn.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                throw new IllegalStateException("SQL Server stand-in: /schema.sql is not on the class path");
            }
            StringBuilder sql = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            try (Connection c = openH2(); Statement st = c.createStatement()) {
                for (String stmt : sql.toString().split(";")) {
                    if (!stmt.isBlank()) {
                        st.execute(stmt);
                    }
                }
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("SQL Server stand-in: cannot load schema.sql", e);
        }
    }

    private static void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                daemon(new SqlServerStandIn(s), "sqlserver-standin-connection");
            } catch (IOException e) {
                // accept failed for this client only; go on
            }
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    // ------------------------------------------------------------------------------ one client

    private final Socket socket;
    private final int spid = SPIDS.getAndIncrement();
    private final Map<Integer, String> prepared = new HashMap<>(); // sp_prepare handle -> SQL
    private int nextHandle = 1;
    private int packetSize = 4096;
    private int packetId;
    private int rowCount; // SET ROWCOUNT, 0 = all rows
    private Connection db;
    private byte[] o = new byte[8192]; // the reply being built
    private int n;

    private SqlServerStandIn(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int type = -1;
                do { // the packets of one message, up to the one with EOM (status bit 0x01)
                    in.readFully(header);
                    byte[] body = new byte[Math.max(0, (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8)];
                    in.readFully(body);
                    type = header[0] == PKT_ATTN || type < 0 ? header[0] : type;
                    request.write(body);
                } while ((header[1] & 0x01) == 0 && type != PKT_ATTN);
                ByteBuffer p = ByteBuffer.wrap(request.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                n = 0;
                switch (type) {
                    case PKT_LOGIN7 -> login(p);
                    case PKT_BATCH -> batch(StandardCharsets.UTF_16LE.decode(p).toString());
                    case PKT_RPC -> rpc(p);
                    case PKT_ATTN -> done(TOK_DONE, DONE_ATTN, 0, 0); // acknowledges the cancel
                    default -> {
                        return; // PRELOGIN (SSL), SSPI...: not spoken here; hang up
                    }
                }
                send(out);
            }
        } catch (EOFException | SocketException e) {
            // the client went away
        } catch (IOException e) {
            System.err.println("SQL Server stand-in: connection dropped: " + e);
        } finally {
            closeQuietly(db);
        }
    }

    /** Sends the reply in packets of at most packetSize bytes, EOM set on the last one. */
    private void send(OutputStream out) throws IOException {
        int off = 0;
        do {
            int len = Math.min(packetSize - 8, n - off);
            out.write(new byte[] {PKT_REPLY, (byte) (off + len >= n ? 1 : 0), (byte) ((len + 8) >> 8),
                    (byte) (len + 8), (byte) (spid >> 8), (byte) spid, (byte) ++packetId, 0});
            out.write(o, off, len);
            off += len;
        } while (off < n);
        out.flush();
    }

    // ------------------------------------------------------------------------------ requests

    private void login(ByteBuffer p) {
        int size = p.getInt(8); // jTDS asks for 0: the server's choice
        packetSize = size >= 512 && size <= 32767 ? size : 4096;
        int off = p.getShort(68) & 0xFFFF, chars = p.getShort(70) & 0xFFFF; // ibDatabase, cchDatabase
        String database = chars > 0 ? new String(p.array(), off, 2 * chars, StandardCharsets.UTF_16LE) : "master";
        try {
            db = openH2();
        } catch (SQLException e) {
            error(e, 4060);
            done(TOK_DONE, DONE_ERROR, 0, 0);
            return;
        }
        envChange(1, database, "master"); // without it jTDS's prepared statements fail
        b(TOK_ENVCHANGE); s(1 + 1 + COLLATION.length + 1); b(7); b(COLLATION.length); raw(COLLATION); b(0);
        envChange(4, String.valueOf(packetSize), String.valueOf(packetSize));
        String product = "Microsoft SQL Server";
        b(TOK_LOGINACK); s(1 + 4 + 1 + 2 * product.length() + 4);
        b(1); raw(new byte[] {0x71, 0, 0, 0x01}); bVarChar(product); raw(new byte[] {8, 0, 0x07, (byte) 0xF7});
        done(TOK_DONE, 0, 0, 0);
    }

    private void batch(String sql) {
        String u = sql.trim().toUpperCase(Locale.ROOT);
        if (u.startsWith("SELECT @@MAX_PRECISION")) { // jTDS's first batch, SET lines after it
            colMetadata(new char[] {'i'}, new String[] {""});
            b(TOK_ROW); b(4); i(38);
            done(TOK_DONE, DONE_COUNT, CMD_SELECT, 1);
        } else if (u.startsWith("SET ") || u.startsWith("IF @@TRANCOUNT")) {
            sessionControl(u);
        } else {
            execute(sql, null, TOK_DONE, 0);
        }
    }

    /** jTDS's SET batches and its commit / rollback; other SET options are accepted and ignored. */
    private void sessionControl(String u) {
        try {
            if (u.contains("COMMIT TRAN") && !db.getAutoCommit()) {
                db.commit();
            } else if (u.contains("ROLLBACK TRAN") && !db.getAutoCommit()) {
                db.rollback();
            }
            if (u.contains("IMPLICIT_TRANSACTIONS ON")) {
                db.setAutoCommit(false);
            } else if (u.contains("IMPLICIT_TRANSACTIONS OFF")) {
                db.setAutoCommit(true);
            }
            Matcher m = ROWCOUNT.matcher(u);
            rowCount = m.find() ? Integer.parseInt(m.group(1)) : rowCount;
            done(TOK_DONE, 0, 0, 0);
        } catch (SQLException e) {
            error(e, 0);
            done(TOK_DONE, DONE_ERROR, 0, 0);
        }
    }

    /** One RPC, or several that jTDS separates by a 0x80 byte (executeBatch). */
    private void rpc(ByteBuffer p) {
        while (p.hasRemaining()) {
            int mark = n;
            try {
                int nameLen = u16(p); // 0xFFFF: a ProcID follows instead of a name
                int proc = nameLen == 0xFFFF ? u16(p) : procId(text(p, 2 * nameLen, StandardCharsets.UTF_16LE));
                u16(p); // option flags
                List<Object> args = new ArrayList<>();
                while (p.hasRemaining() && (p.get(p.position()) & 0xFF) != 0x80) {
                    int nameChars = u8(p); // parameter names are not used: values are positional
                    p.position(p.position() + 2 * nameChars);
                    u8(p); // status flags (output...)
                    args.add(value(p));
                }
                if (p.hasRemaining()) {
                    p.get(); // the separator
                }
                call(proc, args, p.hasRemaining() ? DONE_MORE : 0);
            } catch (RuntimeException e) {
                n = mark;
                error(new SQLException("SQL Server stand-in: cannot handle this RPC: " + e, "08S01"), 0);
                done(TOK_DONEPROC, DONE_ERROR, 0, 0);
                return;
            }
        }
    }

    private static int procId(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "sp_executesql" -> 10;
            case "sp_prepare" -> 11;
            case "sp_execute" -> 12;
            case "sp_unprepare" -> 15;
            default -> -1;
        };
    }

    private void call(int proc, List<Object> args, int more) {
        switch (proc) {
            case 11 -> { // sp_prepare @handle OUTPUT, @params, @stmt, @options
                int handle = nextHandle++;
                prepared.put(handle, (String) args.get(2));
                b(TOK_RETURNSTATUS); i(0);
                b(TOK_RETURNVALUE); s(0); bVarChar("@handle"); b(1); s(0); s(0); b(0x26); b(4); b(4); i(handle);
                done(TOK_DONEPROC, more, 0, 0);
                return;
            }
            case 12 -> { // sp_execute @handle, values...
                String sql = prepared.get(((Number) args.get(0)).intValue());
                if (sql == null) {
                    error(new SQLException("Could not find prepared statement with handle " + args.get(0) + "."), 8179);
                    done(TOK_DONEPROC, more | DONE_ERROR, 0, 0);
                    return;
                }
                execute(sql, args.subList(1, args.size()), TOK_DONEINPROC, DONE_MORE);
            }
            case 10 -> execute((String) args.get(0), args.subList(Math.min(2, args.size()), args.size()),
                    TOK_DONEINPROC, DONE_MORE); // sp_executesql @stmt, @params, values...
            case 15 -> prepared.remove(((Number) args.get(0)).intValue()); // sp_unprepare @handle
            default -> {
                error(new SQLException("The SQL Server stand-in knows only sp_prepare, sp_execute,"
                        + " sp_executesql and sp_unprepare."), 2812);
                done(TOK_DONEPROC, more | DONE_ERROR, 0, 0);
                return;
            }
        }
        b(TOK_RETURNSTATUS); i(0);
        done(TOK_DONEPROC, more, 0, 0);
    }

    // ------------------------------------------------------------------------------ H2

    /**
     * Runs one statement: params == null for a plain batch, else the SQL has jTDS's @Pn markers.
     * Writes [COLMETADATA ROW...] and a DONE-type token with the count, or ERROR and a DONE with
     * the error bit.
     */
    private void execute(String sql, List<Object> params, int doneToken, int more) {
        int mark = n;
        try (Statement st = params == null ? db.createStatement() : bind(sql, params)) {
            st.setMaxRows(rowCount);
            boolean isQuery = params == null ? st.execute(sql) : ((PreparedStatement) st).execute();
            int count;
            if (isQuery) {
                try (ResultSet rs = st.getResultSet()) {
                    count = writeResult(rs);
                }
            } else {
                count = Math.max(0, st.getUpdateCount());
            }
            done(doneToken, more | DONE_COUNT, isQuery ? CMD_SELECT : CMD_DML, count);
        } catch (SQLException | RuntimeException e) {
            n = mark; // drop any part of a result already written
            error(e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), "HY000"), 0);
            done(doneToken, more | DONE_ERROR, 0, 0);
        }
    }

    private PreparedStatement bind(String sql, List<Object> params) throws SQLException {
        List<Integer> order = new ArrayList<>();
        PreparedStatement ps = db.prepareStatement(markersToJdbc(sql, order));
        try {
            for (int k = 0; k < order.size(); k++) {
                if (order.get(k) >= params.size()) {
                    throw new SQLException("No value given for parameter @P" + order.get(k), "07002");
                }
                ps.setObject(k + 1, params.get(order.get(k)));
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** Turns jTDS's @P0, @P1... (outside quotes and comments) back into '?', noting their numbers. */
    static String markersToJdbc(String sql, List<Integer> order) {
        StringBuilder r = new StringBuilder(sql.length());
        int k = 0, len = sql.length();
        while (k < len) {
            char c = sql.charAt(k);
            int skipTo = -1; // just past a string literal, quoted name or comment
            if (c == '\'' || c == '"') {
                skipTo = after(sql, k + 1, String.valueOf(c));
            } else if (c == '[') {
                skipTo = after(sql, k + 1, "]");
            } else if (sql.startsWith("--", k)) {
                skipTo = after(sql, k + 2, "\n");
            } else if (sql.startsWith("/*", k)) {
                skipTo = after(sql, k + 2, "*/");
            } else if (c == '@' && k + 2 < len && Character.toUpperCase(sql.charAt(k + 1)) == 'P'
                    && Character.isDigit(sql.charAt(k + 2)) && (k == 0 || !isWordChar(sql.charAt(k - 1)))) {
                int j = k + 2;
                while (j < len && Character.isDigit(sql.charAt(j))) {
                    j++;
                }
                if (j == len || !isWordChar(sql.charAt(j))) {
                    order.add(Integer.parseInt(sql.substring(k + 2, j)));
                    r.append('?');
                    k = j;
                    continue;
                }
            }
            int next = skipTo > 0 ? skipTo : k + 1;
            r.append(sql, k, next);
            k = next;
        }
        return r.toString();
    }

    private static int after(String s, int from, String close) {
        int e = s.indexOf(close, from);
        return e < 0 ? s.length() : e + close.length();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    // ------------------------------------------------------------------------------ result tokens

    /** COLMETADATA and the ROW tokens of a whole result set; returns the number of rows. */
    private int writeResult(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        char[] kinds = new char[cols]; // i int, l bigint, d double, b bit, s nvarchar, n ntext
        String[] names = new String[cols];
        for (int c = 0; c < cols; c++) {
            names[c] = md.getColumnLabel(c + 1);
            kinds[c] = switch (md.getColumnType(c + 1)) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> 'i';
                case Types.BIGINT -> 'l';
                case Types.DOUBLE, Types.FLOAT, Types.REAL -> 'd';
                case Types.BOOLEAN, Types.BIT -> 'b';
                default -> 's';
            };
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[cols];
            for (int c = 0; c < cols; c++) {
                Object v = rs.getObject(c + 1);
                if (v != null && (kinds[c] == 's' || kinds[c] == 'n')) {
                    v = v instanceof Clob clob ? clob.getSubString(1, (int) clob.length())
                            : v instanceof byte[] bytes ? HexFormat.of().withUpperCase().formatHex(bytes) : v.toString();
                    kinds[c] = ((String) v).length() > 4000 ? 'n' : kinds[c]; // too long for NVARCHAR
                }
                row[c] = v;
            }
            rows.add(row);
        }
        colMetadata(kinds, names);
        for (Object[] row : rows) {
            b(TOK_ROW);
            for (int c = 0; c < cols; c++) {
                Object v = row[c];
                if (v == null) { // a NULL of each type
                    if (kinds[c] == 's') {
                        s(0xFFFF);
                    } else {
                        b(0);
                    }
                    continue;
                }
                switch (kinds[c]) {
                    case 'i' -> { b(4); i(((Number) v).intValue()); }
                    case 'l' -> { b(8); l(((Number) v).longValue()); }
                    case 'd' -> { b(8); l(Double.doubleToLongBits(((Number) v).doubleValue())); }
                    case 'b' -> { b(1); b(Boolean.TRUE.equals(v) ? 1 : 0); }
                    case 'n' -> { b(16); raw(new byte[16 + 8]); i(2 * ((String) v).length()); ucs2((String) v); }
                    default -> { s(2 * ((String) v).length()); ucs2((String) v); }
                }
            }
        }
        return rows.size();
    }

    private void colMetadata(char[] kinds, String[] names) {
        b(TOK_COLMETADATA); s(kinds.length);
        for (int c = 0; c < kinds.length; c++) {
            s(0); s(0x0001 | 0x0008); // user type; flags: nullable, updatable unknown
            switch (kinds[c]) {
                case 'i' -> { b(0x26); b(4); }
                case 'l' -> { b(0x26); b(8); }
                case 'd' -> { b(0x6D); b(8); }
                case 'b' -> { b(0x68); b(1); }
                case 'n' -> { b(0x63); i(0x7FFFFFFE); raw(COLLATION); s(0); } // NTEXT, empty table name
                default -> { b(0xE7); s(8000); raw(COLLATION); }
            }
            String name = names[c] == null ? "" : names[c];
            bVarChar(name.length() > 128 ? name.substring(0, 128) : name);
        }
    }

    private void done(int token, int status, int curCmd, int count) {
        b(token); s(status); s(curCmd); i(count);
    }

    private void envChange(int type, String newValue, String oldValue) {
        b(TOK_ENVCHANGE); s(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length());
        b(type); bVarChar(newValue); bVarChar(oldValue);
    }

    /** An ERROR token, severity 16; the SQL Server error number is guessed from H2's unless given. */
    private void error(SQLException e, int number) {
        if (number == 0) {
            number = switch (e.getErrorCode()) {
                case 42000, 42001 -> 102; // incorrect syntax
                case 42102, 42103, 42104 -> 208; // invalid object name
                case 42122 -> 207; // invalid column name
                case 21002 -> 213; // column count does not match the values
                case 23505 -> 2627; // duplicate key
                case 23502 -> 515; // NULL into a NOT NULL column
                case 22018 -> 245; // conversion failed
                case 22001 -> 8152; // string or binary data would be truncated
                default -> 50000;
            };
        }
        String msg = String.valueOf(e.getMessage());
        msg = msg.length() > 2000 ? msg.substring(0, 2000) : msg;
        String server = "standin";
        b(TOK_ERROR); s(4 + 1 + 1 + 2 + 2 * msg.length() + 1 + 2 * server.length() + 1 + 2);
        i(number); b(1); b(16); s(msg.length()); ucs2(msg); bVarChar(server); bVarChar(""); s(1);
    }

    // ------------------------------------------------------------------------------ parameter values

    private static int u8(ByteBuffer p) { return p.get() & 0xFF; }

    private static int u16(ByteBuffer p) { return p.getShort() & 0xFFFF; }

    private static String text(ByteBuffer p, int bytes, Charset cs) {
        String s = new String(p.array(), p.position(), bytes, cs);
        p.position(p.position() + bytes);
        return s;
    }

    private static byte[] bytes(ByteBuffer p, int len) {
        byte[] b = new byte[len];
        p.get(b);
        return b;
    }

    /** One RPC parameter value: TYPE_INFO then the data, in their TDS 7.1 layouts; NULL is null. */
    private static Object value(ByteBuffer p) {
        int type = u8(p);
        switch (type) {
            case 0x26, 0x68, 0x6D, 0x6F -> { // INTN, BITN, FLTN, DATETIMN
                u8(p);
                int len = u8(p);
                if (len == 0) {
                    return null;
                } else if (type == 0x26) {
                    return len == 1 ? u8(p) : len == 2 ? (int) p.getShort() : len == 4 ? p.getInt() : (Object) p.getLong();
                } else if (type == 0x68) {
                    return p.get() != 0;
                } else if (type == 0x6D) {
                    return len == 4 ? p.getFloat() : (Object) p.getDouble();
                }
                LocalDateTime base = LocalDateTime.of(1900, 1, 1, 0, 0);
                if (len == 4) { // smalldatetime: days, minutes
                    return Timestamp.valueOf(base.plusDays(u16(p)).plusMinutes(u16(p)));
                }
                int days = p.getInt();
                long ticks = p.getInt() & 0xFFFFFFFFL; // 1/300 s
                return Timestamp.valueOf(base.plusDays(days).plusNanos(ticks * 10_000_000L / 3));
            }
            case 0x6A, 0x6C -> { // DECIMALN, NUMERICN: size, precision, scale; length, sign, LE magnitude
                u8(p);
                u8(p);
                int scale = u8(p);
                int len = u8(p);
                if (len == 0) {
                    return null;
                }
                boolean positive = p.get() == 1;
                byte[] mag = bytes(p, len - 1);
                for (int a = 0, z = mag.length - 1; a < z; a++, z--) {
                    byte t = mag[a];
                    mag[a] = mag[z];
                    mag[z] = t;
                }
                BigDecimal d = new BigDecimal(new BigInteger(1, mag), scale);
                return positive ? d : d.negate();
            }
            case 0xE7, 0xEF, 0xA7, 0xAF -> { // NVARCHAR, NCHAR, VARCHAR, CHAR: max length, collation
                u16(p);
                p.position(p.position() + 5);
                int len = u16(p);
                return len == 0xFFFF ? null
                        : text(p, len, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : CP1252);
            }
            case 0xA5, 0xAD -> { // VARBINARY, BINARY
                u16(p);
                int len = u16(p);
                return len == 0xFFFF ? null : bytes(p, len);
            }
            case 0x63, 0x23 -> { // NTEXT, TEXT: max length, collation, length
                p.getInt();
                p.position(p.position() + 5);
                return text(p, p.getInt(), type == 0x63 ? StandardCharsets.UTF_16LE : CP1252);
            }
            case 0x22 -> { // IMAGE
                p.getInt();
                return bytes(p, p.getInt());
            }
            default -> throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type));
        }
    }

    // ------------------------------------------------------------------------------ writing, little endian

    private void b(int v) {
        if (n == o.length) {
            o = Arrays.copyOf(o, 2 * o.length);
        }
        o[n++] = (byte) v;
    }

    private void s(int v) { b(v); b(v >> 8); }

    private void i(int v) { s(v); s(v >> 16); }

    private void l(long v) { i((int) v); i((int) (v >> 32)); }

    private void raw(byte[] bytes) {
        if (n + bytes.length > o.length) {
            o = Arrays.copyOf(o, Math.max(2 * o.length, n + bytes.length));
        }
        System.arraycopy(bytes, 0, o, n, bytes.length);
        n += bytes.length;
    }

    private void ucs2(String v) { raw(v.getBytes(StandardCharsets.UTF_16LE)); }

    private void bVarChar(String v) { b(v.length()); ucs2(v); }
}
