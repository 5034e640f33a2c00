/*
 * Loads each SQL script into its own in-memory H2 database when constructed, then answers HTTP
 * requests in one handler that checks them in a fixed order. /login/ hands out a CSRF token.
 * /authenticate/ and /query/ get a 403 unless the X-CSRFToken header equals the csrftoken cookie
 * and that token was issued here. A good sign-in issues a session id, and any other path without a
 * known sessionid cookie is redirected to /login/. The instance list, resource and query endpoints
 * answer in a JSON envelope with status, msg and data, and an SQLException becomes status 1
 * carrying its message. Tokens and sessions stay in memory for the server's life and are never
 * removed.
 */
package stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.h2.tools.RunScript;

/**
 * A stand-in for the SQL query web service that ArcheryRest talks to, for tests and the example;
 * not the real service. It serves the endpoints the client calls on 127.0.0.1: a sign-in with one
 * user, csrftoken and sessionid cookies, and instances that are H2 in-memory databases in MySQL
 * mode, each filled from an SQL script and named after the script's file.
 */
public class WebServiceStub {
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Connection> instances = new LinkedHashMap<>();
    private final Set<String> csrfTokens = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final String user;
    private final String password;
    private final HttpServer server;

    /**
     * Runs the scripts, then serves on the port; port 0 takes a free one.
     */
    public WebServiceStub(int port, String user, String password, List<Path> scripts) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        for (Path script : scripts) {
            String name = script.getFileName().toString().replaceFirst("\\.sql$", "");
            Connection connection = DriverManager.getConnection(
                    "jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
            try (Reader reader = Files.newBufferedReader(script)) {
                RunScript.execute(connection, reader);
            }
            instances.put(name, connection);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Takes the port, the user, the password and one or more SQL scripts.
     */
    public static void main(String[] args) throws Exception {
        List<Path> scripts = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            scripts.add(Path.of(args[i]));
        }
        WebServiceStub stub = new WebServiceStub(Integer.parseInt(args[0]), args[1], args[2], scripts);
        System.out.println("serving " + stub.instances.keySet() + " on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> cookies = parse(exchange.getRequestHeaders().getFirst("Cookie"), ";");
            String csrfHeader = exchange.getRequestHeaders().getFirst("X-CSRFToken");
            boolean csrfValid = csrfHeader != null && csrfHeader.equals(cookies.get("csrftoken"))
                    && csrfTokens.contains(csrfHeader);
            if (path.equals("/login/")) {
                String token = randomId();
                csrfTokens.add(token);
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/");
                send(exchange, 200, "login page".getBytes(StandardCharsets.UTF_8));
            } else if ((path.equals("/authenticate/") || path.equals("/query/")) && !csrfValid) {
                send(exchange, 403, "CSRF verification failed.".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/authenticate/")) {
                Map<String, String> form = form(exchange);
                if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
                    reply(exchange, 1, "wrong user name or password", null);
                    return;
                }
                String session = randomId();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
                reply(exchange, 0, "ok", null);
            } else if (!sessions.contains(cookies.get("sessionid"))) {
                exchange.getResponseHeaders().add("Location", "/login/");
                send(exchange, 302, new byte[0]);
            } else if (path.equals("/group/user_all_instances/")) {
                List<Map<String, String>> list = new ArrayList<>();
                instances.keySet().forEach(name -> list.add(Map.of("instance_name", name)));
                reply(exchange, 0, "ok", list);
            } else if (path.equals("/instance/instance_resource/")) {
                resource(exchange, parse(exchange.getRequestURI().getRawQuery(), "&"));
            } else if (path.equals("/query/")) {
                query(exchange, form(exchange));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (SQLException e) {
            reply(exchange, 1, e.getMessage(), null);
        }
    }

    /**
     * Lists an instance's databases (its schemas but information_schema) or a database's tables.
     */
    private void resource(HttpExchange exchange, Map<String, String> params) throws IOException, SQLException {
        Connection connection = instance(params.get("instance_name"));
        boolean tables = "table".equals(params.get("resource_type"));
        List<String> names = new ArrayList<>();
        try (ResultSet rs = tables
                ? connection.getMetaData().getTables(null, params.get("db_name"), null, null)
                : connection.getMetaData().getSchemas()) {
            while (rs.next()) {
                String name = rs.getString(tables ? "TABLE_NAME" : "TABLE_SCHEM");
                if (!name.equals("information_schema")) {
                    names.add(name);
                }
            }
        }
        reply(exchange, 0, "ok", names);
    }

    /**
     * Runs sql_content on the instance with db_name as its schema: numbers stay numbers, other
     * values become text.
     */
    private void query(HttpExchange exchange, Map<String, String> form) throws IOException, SQLException {
        Connection connection = instance(form.get("instance_name"));
        connection.setSchema(form.get("db_name"));
        List<String> columnList = new ArrayList<>();
        List<String> columnType = new ArrayList<>();
        List<List<Object>> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(form.get("sql_content"))) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columnList.add(meta.getColumnLabel(i));
                columnType.add(meta.getColumnTypeName(i));
            }
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= columnList.size(); i++) {
                    Object value = rs.getObject(i);
                    row.add(value == null || value instanceof Number ? value : value.toString());
                }
                rows.add(row);
            }
        }
        reply(exchange, 0, "ok", Map.of("column_list", columnList, "column_type", columnType, "rows", rows));
    }

    private Connection instance(String name) throws SQLException {
        Connection connection = instances.get(name);
        if (connection == null) {
            throw new SQLException("unknown instance " + name);
        }
        return connection;
    }

    private void reply(HttpExchange exchange, int status, String msg, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", status);
        envelope.put("msg", msg);
        envelope.put("data", data);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, json.writeValueAsBytes(envelope));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
    }

    /**
     * Splits "a=1;b=2" cookies or "a=1&b=2" forms and queries, decoding form values.
     */
    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                String[] parts = pair.trim().split("=", 2);
                values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
