/*
 * Signs in once through ArcheryRest, prints each listing with the values helper, then runs the
 * query and prints a line of column labels followed by one line per row. setCatalog and setSchema
 * must come before execute, because execute takes only the SQL and, as the tests show, returns
 * null until both are set.
 */
package example;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import jdbc.client.ArcheryRest;

/**
 * Signs in, lists the instances, the instance's databases and the database's tables with their
 * columns, then runs a query. Arguments: url, user, password, instance, database, SQL query.
 */
public class QueryExample {
    public static void main(String[] args) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", args[1]);
        props.setProperty("password", args[2]);
        // try-with-resources closes the client when printing ends or a call throws SQLException.
        try (ArcheryRest client = new ArcheryRest(args[0], props)) {
            System.out.println("instances: " + values(client.getCatalogs(), 1));
            System.out.println("databases of " + args[3] + ": " + values(client.getSchemas(args[3]), 1));
            ResultSet tables = client.getTables(args[3], args[4]);
            while (tables.next()) {
                String table = tables.getString("table_name");
                System.out.println("table " + table + ", columns: "
                        + values(client.getColumns(args[3], args[4], table), 4));
            }
            client.setCatalog(args[3]);
            client.setSchema(args[4]);
            ResultSet rows = client.execute(args[5]);
            int count = rows.getMetaData().getColumnCount();
            StringBuilder line = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                // The separator goes before every label but the first, so three columns print as a
                // | b | c.
                line.append(i > 1 ? " | " : "").append(rows.getMetaData().getColumnLabel(i));
            }
            System.out.println(line);
            while (rows.next()) {
                // Empties the builder reused from the header, so each row starts a fresh line.
                line.setLength(0);
                for (int i = 1; i <= count; i++) {
                    line.append(i > 1 ? " | " : "").append(rows.getObject(i));
                }
                System.out.println(line);
            }
        }
    }

    /**
     * Reads rs to its end and joins the given 1-based column of every row with commas; for
     * example, rows bow and arrow give bow, arrow.
     */
    private static String values(ResultSet rs, int column) throws SQLException {
        StringBuilder text = new StringBuilder();
        while (rs.next()) {
            text.append(text.length() > 0 ? ", " : "").append(rs.getString(column));
        }
        return text.toString();
    }
}
