/*
 * @BeforeAll starts one WebServiceStub, which all tests share through the static url. Each test
 * signs in its own ArcheryRest with signIn and reads the listings through column. The expected
 * names and types come from how the stub answers: H2 metadata, lowercase names, numbers kept as
 * numbers, failures sent as status 1 with the message.
 */
package jdbc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jdbc.resultset.ArcheryRestQueryResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.WebServiceStub;

/**
 * Runs every call of the client against the stand-in service, started in-process on a free
 * loopback port with stubs/demo.sql.
 */
class ArcheryRestTest {
    /** Holds '&', '=' and '+', so every sign-in also checks the form encoding. */
    private static final String PASSWORD = "p&ss=w+rd";
    private static String url;

    @BeforeAll
    static void startService() throws Exception {
        WebServiceStub stub = new WebServiceStub(0, "demo", PASSWORD, List.of(Path.of("stubs/demo.sql")));
        url = "http://127.0.0.1:" + stub.getPort();
    }

    /**
     * Every call makes a new ArcheryRest, so the cookies one test gets never reach another.
     */
    private static ArcheryRest signIn(String serviceUrl, String password) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "demo");
        props.setProperty("password", password);
        return new ArcheryRest(serviceUrl, props);
    }

    /**
     * Collects the labelled column from the cursor's current position to the end. Rows already
     * passed by next are left out, which listsColumns relies on.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    void signInKeepsCookies() throws SQLException {
        ArcheryRest client = signIn(url, PASSWORD);
        assertFalse(client.getCsrfToken().isEmpty());
        assertFalse(client.getSessionId().isEmpty());
    }

    @Test
    void listsInstances() throws SQLException {
        assertEquals(List.of("demo"), column(signIn(url, PASSWORD).getCatalogs(), "name"));
    }

    @Test
    void listsDatabases() throws SQLException {
        // public is the schema H2 creates in every database, lowercased by DATABASE_TO_LOWER. The
        // stub leaves out information_schema.
        assertEquals(List.of("public", "shop"), column(signIn(url, PASSWORD).getSchemas("demo"), "name"));
    }

    @Test
    void listsTables() throws SQLException {
        assertEquals(List.of("items"), column(signIn(url, PASSWORD).getTables("demo", "shop"), "table_name"));
    }

    @Test
    void listsColumns() throws SQLException {
        ResultSet rs = signIn(url, PASSWORD).getColumns("demo", "shop", "items");
        assertTrue(rs.next());
        assertEquals("def", rs.getString("TABLE_CAT"));
        assertEquals("shop", rs.getString("TABLE_SCHEMA"));
        assertEquals("items", rs.getString("TABLE_NAME"));
        assertEquals("id", rs.getString("COLUMN_NAME"));
        // The first row, id, was already read, so column continues from the second and only name
        // and price remain.
        assertEquals(List.of("name", "price"), column(rs, "COLUMN_NAME"));
    }

    @Test
    void runsQueryThroughApiSelect() throws SQLException {
        ArcheryRestQueryResult result = signIn(url, PASSWORD)
                .executeApiSelect("select id, name from items where price > 3 order by id", "demo", "shop");
        assertEquals(List.of("id", "name"), result.getColumnList());
        assertEquals(List.of("INTEGER", "CHARACTER VARYING"), result.getColumnType());
        assertEquals(2, result.getRows().size());
        // Of the two rows with a price over 3, ordered by id, the second is checked. The stub
        // sends numbers as JSON numbers, which parse back as Integer, so 2 equals the id.
        assertEquals(List.of(2, "arrow"), List.of(result.getRows().get(1)));
    }

    @Test
    void runsQueryThroughExecute() throws SQLException {
        ArcheryRest client = signIn(url, PASSWORD);
        client.setCatalog("demo");
        client.setSchema("shop");
        ResultSet rs = client.execute("select name, price from items order by id");
        assertEquals(List.of("bow", "arrow", "target"), column(rs, "name"));
        // Still readable once every row is read.
        assertEquals("price", rs.getMetaData().getColumnLabel(2));
        // DECIMAL is the H2 type name that the stub passes on in column_type.
        assertEquals("DECIMAL", rs.getMetaData().getColumnTypeName(2));
    }

    @Test
    void signInFailures() {
        SQLException wrong = assertThrows(SQLException.class, () -> signIn(url, "wrong"));
        assertTrue(wrong.getMessage().contains("wrong user name or password"), wrong.getMessage());
        // The test assumes nothing listens on loopback port 1, so this sign-in reaches no service.
        assertThrows(SQLException.class, () -> signIn("http://127.0.0.1:1", PASSWORD));
    }

    @Test
    void callsWithoutValidSession() throws Exception {
        ArcheryRest client = signIn(url, PASSWORD);
        WebServiceStub other = new WebServiceStub(0, "demo", PASSWORD, List.of());
        // The session now comes from another service, which this one does not know.
        client.login("demo", PASSWORD, "http://127.0.0.1:" + other.getPort());
        // The first stub never issued these cookies. The instance list has no CSRF check, so it
        // gets a 302 redirect to /login/. The /query/ call below fails the CSRF check first and
        // gets 403.
        assertThrows(SQLException.class, client::getCatalogs);
        client.setCatalog("demo");
        client.setSchema("shop");
        // A non-2xx query reply fails with its reason phrase.
        SQLException e = assertThrows(SQLException.class, () -> client.execute("select * from items"));
        assertEquals("Forbidden", e.getMessage());
    }

    @Test
    void rejectedQueryCarriesDatabaseMessage() throws SQLException {
        ArcheryRest client = signIn(url, PASSWORD);
        SQLException e = assertThrows(SQLException.class,
                () -> client.executeApiSelect("select nope from items", "demo", "shop"));
        // The quotes arrive backslash-escaped, as Jackson writes them in the stub's JSON msg, so
        // the search text holds the escapes.
        assertTrue(e.getMessage().contains("Column \\\"nope\\\" not found"), e.getMessage());
    }

    @Test
    void executeNeedsCatalogAndSchema() throws SQLException {
        ArcheryRest client = signIn(url, PASSWORD);
        // execute returns null while the catalog, the schema or both are unset. Only the last
        // call, with demo and shop, gives a result set.
        assertNull(client.execute("select 1"));
        client.setCatalog("demo");
        assertNull(client.execute("select 1"));
        client.setCatalog(null);
        client.setSchema("shop");
        assertNull(client.execute("select 1"));
        client.setCatalog("demo");
        assertNotNull(client.execute("select 1"));
    }

    @Test
    void emptyDatabaseListsNoTables() throws SQLException {
        ResultSet rs = signIn(url, PASSWORD).getTables("demo", "public");
        // With no rows, the result set still has its table_name column, so the label is readable
        // before next returns false.
        assertEquals("table_name", rs.getMetaData().getColumnLabel(1));
        assertFalse(rs.next());
    }
}
