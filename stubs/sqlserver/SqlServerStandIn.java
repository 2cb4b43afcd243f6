/*
 * A stand-in for Microsoft SQL Server, for the tests and the local start. It is NOT part of the app.
 *
 * It listens on 127.0.0.1:1433 and speaks the part of TDS 7.1 that the jTDS 1.3.1 JDBC driver uses
 * with its default settings: LOGIN7 (no PRELOGIN, no check of user or password), SQL batches and
 * the RPCs sp_prepare / sp_execute by ProcID, with INTN and NVARCHAR parameters.
 * Every statement is run as written by one in-memory H2 database in MSSQLServer mode, made at
 * start from "/schema.sql" on the class path; each client connection gets its own H2 connection.
 * Results go out with integer columns as INTN and all else as NVARCHAR; H2 errors as ERROR tokens.
 *
 * Use: SqlServerStandIn.start() from a test, or run main() by hand. Needs only H2 (2.2.224).
 */
package sqlserver;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class SqlServerStandIn implements Runnable {

    private static final int PORT = 1433;
    private static final String H2_URL = "jdbc:h2:mem:sqlserver_standin;MODE=MSSQLServer;"
            + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    /** Latin1_General_CI_AS (LCID 0x0409, sort id 52), as a default English SQL Server reports. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    // Packet types, tokens and DONE status bits (MS-TDS).
    private static final int PKT_BATCH = 0x01, PKT_RPC = 0x03, PKT_REPLY = 0x04, PKT_LOGIN7 = 0x10;
    private static final int TOK_COLMETADATA = 0x81, TOK_ROW = 0xD1, TOK_ERROR = 0xAA,
            TOK_ENVCHANGE = 0xE3, TOK_LOGINACK = 0xAD, TOK_RETURNSTATUS = 0x79,
            TOK_RETURNVALUE = 0xAC, TOK_DONE = 0xFD, TOK_DONEPROC = 0xFE, TOK_DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10;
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
                    type = type < 0 ? header[0] : type;
                    request.write(body);
                } while ((header[1] & 0x01) == 0);
                ByteBuffer p = ByteBuffer.wrap(request.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                n = 0;
                switch (type) {
                    case PKT_LOGIN7 -> login(p);
                    case PKT_BATCH -> batch(StandardCharsets.UTF_16LE.decode(p).toString());
                    case PKT_RPC -> rpc(p);
                    default -> {
                        return; // PRELOGIN, attention...: not spoken here; hang up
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
            // Every client gets the same H2 database, and the requested database name is only
            // echoed in the ENVCHANGE. SQL Server would switch to that database or refuse the
            // login.
            db = openH2();
        } catch (SQLException e) {
            error(e);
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
            // Answered with a fixed 38 instead of running it, and the SET lines after it in the
            // same batch are never run, where SQL Server would run the whole batch.
            colMetadata(new boolean[] {true}, new String[] {""});
            b(TOK_ROW); b(4); i(38);
            done(TOK_DONE, DONE_COUNT, CMD_SELECT, 1);
        } else {
            // The rest of the batch goes to H2 in one execute call, and only the first result or
            // count is sent back. SQL Server answers each statement of a batch with its own result
            // and DONE.
            execute(sql, null, TOK_DONE, 0);
        }
    }

    /** One RPC by ProcID: sp_prepare (11) or sp_execute (12). */
    private void rpc(ByteBuffer p) {
        int mark = n;
        try {
            // Calls by procedure name are refused with an error, though SQL Server accepts them.
            if (u16(p) != 0xFFFF) { // a name instead of a ProcID
                throw new IllegalArgumentException("RPC by name");
            }
            int proc = u16(p);
            u16(p); // option flags
            List<Object> args = new ArrayList<>();
            while (p.hasRemaining()) {
                int nameChars = u8(p); // parameter names are not used: values are positional
                p.position(p.position() + 2 * nameChars);
                u8(p); // status flags (output...)
                args.add(value(p));
            }
            call(proc, args);
        } catch (RuntimeException e) {
            n = mark;
            error(new SQLException("SQL Server stand-in: cannot handle this RPC: " + e, "08S01"));
            done(TOK_DONEPROC, DONE_ERROR, 0, 0);
        }
    }

    private void call(int proc, List<Object> args) {
        if (proc == 11) { // sp_prepare @handle OUTPUT, @params, @stmt, @options
            int handle = nextHandle++;
            prepared.put(handle, (String) args.get(2));
            b(TOK_RETURNSTATUS); i(0);
            b(TOK_RETURNVALUE); s(0); bVarChar("@handle"); b(1); s(0); s(0); b(0x26); b(4); b(4); i(handle);
        } else if (proc == 12) { // sp_execute @handle, values...
            execute(prepared.get(((Number) args.get(0)).intValue()), args.subList(1, args.size()), TOK_DONEINPROC, DONE_MORE);
            b(TOK_RETURNSTATUS); i(0);
        } else {
            // Any other ProcID, such as that of sp_unprepare or sp_executesql, ends in an error
            // reply here, where SQL Server runs them.
            throw new IllegalArgumentException("ProcID " + proc);
        }
        done(TOK_DONEPROC, 0, 0, 0);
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
            boolean isQuery = params == null ? st.execute(sql) : ((PreparedStatement) st).execute();
            int count;
            if (isQuery) {
                try (ResultSet rs = st.getResultSet()) {
                    count = writeResult(rs);
                }
            } else {
                // Statements without a count, such as DDL, are reported with a count of 0 and the
                // count bit set; SQL Server leaves that bit off for them.
                count = Math.max(0, st.getUpdateCount());
            }
            done(doneToken, more | DONE_COUNT, isQuery ? CMD_SELECT : CMD_DML, count);
        } catch (SQLException | RuntimeException e) {
            n = mark; // drop any part of a result already written
            error(e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), "HY000"));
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

    /** COLMETADATA and the ROW tokens of a whole result set (int columns as INTN, all else as NVARCHAR). */
    private int writeResult(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        boolean[] ints = new boolean[cols];
        String[] names = new String[cols];
        for (int c = 0; c < cols; c++) {
            names[c] = md.getColumnLabel(c + 1);
            int type = md.getColumnType(c + 1);
            ints[c] = type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER;
        }
        colMetadata(ints, names);
        int rows = 0;
        for (; rs.next(); rows++) {
            b(TOK_ROW);
            for (int c = 0; c < cols; c++) {
                String v = rs.getString(c + 1);
                if (v == null) {
                    if (ints[c]) { b(0); } else { s(0xFFFF); }
                } else if (ints[c]) {
                    b(4); i(rs.getInt(c + 1));
                } else {
                    s(2 * v.length()); ucs2(v);
                }
            }
        }
        return rows;
    }

    private void colMetadata(boolean[] ints, String[] names) {
        b(TOK_COLMETADATA); s(ints.length);
        for (int c = 0; c < ints.length; c++) {
            s(0); s(0x0001 | 0x0008); // user type; flags: nullable, updatable unknown
            if (ints[c]) {
                b(0x26); b(4);
            } else {
                // Every non-integer column is declared NVARCHAR with a fixed 8000-byte maximum and
                // this one collation, whatever its type and size in H2. SQL Server reports each
                // column's real type and length.
                b(0xE7); s(8000); raw(COLLATION);
            }
            bVarChar(names[c] == null ? "" : names[c]);
        }
    }

    private void done(int token, int status, int curCmd, int count) {
        b(token); s(status); s(curCmd); i(count);
    }

    private void envChange(int type, String newValue, String oldValue) {
        b(TOK_ENVCHANGE); s(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length());
        b(type); bVarChar(newValue); bVarChar(oldValue);
    }

    /** An ERROR token, severity 16, with H2's message. */
    private void error(SQLException e) {
        String msg = String.valueOf(e.getMessage());
        msg = msg.length() > 2000 ? msg.substring(0, 2000) : msg;
        String server = "standin";
        b(TOK_ERROR); s(4 + 1 + 1 + 2 + 2 * msg.length() + 1 + 2 * server.length() + 1 + 2);
        i(50000); b(1); b(16); s(msg.length()); ucs2(msg); bVarChar(server); bVarChar(""); s(1);
    }

    // ------------------------------------------------------------------------------ parameter values

    private static int u8(ByteBuffer p) { return p.get() & 0xFF; }

    private static int u16(ByteBuffer p) { return p.getShort() & 0xFFFF; }

    /** One RPC parameter value, INTN or NVARCHAR, in its TDS 7.1 layout; NULL is null. */
    private static Object value(ByteBuffer p) {
        int type = u8(p);
        if (type == 0x26) { // INTN: max length, length, value
            u8(p);
            int len = u8(p);
            return len == 0 ? null : len == 1 ? u8(p) : len == 2 ? (int) p.getShort() : len == 4 ? p.getInt() : (Object) p.getLong();
        } else if (type == 0xE7) { // NVARCHAR: max length, collation, length, UCS-2 text
            u16(p);
            p.position(p.position() + 5);
            int len = u16(p);
            if (len == 0xFFFF) {
                return null;
            }
            String text = new String(p.array(), p.position(), len, StandardCharsets.UTF_16LE);
            p.position(p.position() + len);
            return text;
        }
        throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type));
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
