/*
 * Implements the query client over HTTP against a web SQL console. The constructor logs in: it
 * reads a CSRF token cookie from the login page, posts form-encoded credentials, and keeps the
 * returned session id together with that token. Later calls send both back as an X-CSRFToken
 * header and a Cookie header. Catalog, schema and table listings use GET resource endpoints, while
 * column lookups and arbitrary SQL go through a form POST to the query endpoint. JSON replies
 * wrapped in ResultVO become one-column or table result sets, and execute needs setCatalog and
 * setSchema to have been called first.
 */
package jdbc.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.resultset.AbstractArrayResultSet;
import jdbc.resultset.ArcheryRestQueryResult;
import jdbc.resultset.DbInstance;
import jdbc.resultset.OneColumnResultSet;
import jdbc.resultset.ResultVO;
import jdbc.resultset.TableResultSet;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class ArcheryRest implements ArcheryClient {
    private static final Logger log = Logger.getLogger(ArcheryRest.class.getName());

    private static final String QUERY = "/query/";
    private static final String LOGIN = "/login/";
    private static final String AUTHENTICATE = "/authenticate/";
    private static final String INSTANCE_RESOURCE = "/instance/instance_resource/";
    /**
     * The %5B%5D pair is the percent-encoded form of square brackets, so this asks for instances
     * tagged can_read, meaning those the logged-in user may query.
     */
    private static final String ALL_CATALOGS = "/group/user_all_instances/?tag_codes%5B%5D=can_read";
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final OkHttpClient client = new OkHttpClient().newBuilder()
            .followRedirects(false)  // 禁用自动重定向
            .followSslRedirects(false)  // 禁用自动 SSL 重定向
            .build();
    /**
     * Used for both the login body and the query body, which are built as key=value pairs joined
     * by ampersands.
     */
    private final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");

    /**
     * Only stored and returned; no request reads it, because execute takes the instance from
     * catalog instead.
     */
    private String database;
    private String schema;
    private final String url;

    private final String user;
    private final String password;

    /**
     * Set only by a successful login; every later request sends it in the Cookie header together
     * with csrftoken.
     */
    private String sessionId;

    /**
     * The same token that login sent, reused as both header and cookie on each later request.
     */
    private String csrfToken;

    /**
     * Instance name sent as instance_name by execute; it stays null until setCatalog is called.
     */
    private String catalog;

    /**
     * Reads the "user" and "password" properties and logs in right away, so a constructed object
     * either holds a session id or construction has thrown.
     */
    public ArcheryRest(String url, Properties info) throws SQLException {
        this.url = url;
        this.password = info.getProperty("password");
        this.user = info.getProperty("user");
        login(user, password, url);
    }


    /**
     * Fetches the login page only for its cookie and returns the csrftoken value, or an empty
     * string when no Set-Cookie header came back or it has no match.
     */
    public String getCsrfToken(String url) throws IOException {
        String loginUrl = url + LOGIN;
        Request request = new Request.Builder()
                .url(loginUrl)
                .method("GET", null)
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .build();
        Response response = client.newCall(request).execute();
        String cookies = response.headers().get("Set-Cookie");
        // Only the header is needed, so the response is closed before parsing to release the
        // connection.
        response.close();
        // The lazy group stops at the first semicolon, so "csrftoken=abc; Path=/" yields "abc"; a
        // cookie with no semicolon after the value does not match.
        Pattern p = Pattern.compile("csrftoken=(.*?);.*");
        if (cookies == null) {
            return "";
        }
        Matcher matcher = p.matcher(cookies);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Either returns true with sessionId and csrfToken set, or throws; every failure branch goes
     * through throwError or the catch.
     */
    public boolean login(String userName, String password, String url) throws SQLException {
        String authenticateUrl = url + AUTHENTICATE;
        log.info("get-api-login");
        try {
            String csrfToken = getCsrfToken(url);
            // A separate client built with default builder settings, so unlike the field client it
            // keeps the default redirect handling.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            // Both values are form-encoded, so a password such as "a&b=c" is sent as "a%26b%3Dc"
            // and cannot split into extra fields.
            RequestBody body = RequestBody.create("username=" + formEncode(userName) + "&password=" + formEncode(password), FORM_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url(authenticateUrl)
                    .method("POST", body)
                    .addHeader("X-CSRFToken", csrfToken)
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Cookie", "csrftoken=" + csrfToken)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .addHeader("Accept", "*/*")
                    .addHeader("Connection", "keep-alive")
                    .build();
            Response response = client.newCall(request).execute();
            // On a non-2xx status, the body text, when present, replaces the reason phrase as the
            // exception message.
            if (!response.isSuccessful()) {
                String message = response.message();
                if (response.body() != null) {
                    message = response.body().string();
                }
                throwError(message);
            }
            // Success depends on the sessionid cookie; a 2xx reply without it falls through to the
            // error path below.
            String cookies = response.headers().get("Set-Cookie");
            Pattern p = Pattern.compile("sessionid=(.*?);.*");
            if (cookies != null) {
                Matcher matcher = p.matcher(cookies);
                if (matcher.find()) {
                    this.sessionId = matcher.group(1);
                    this.csrfToken = csrfToken;
                    response.close();
                    return true;
                }
            }

            // The JSON "msg" node becomes the message; toString on a text node keeps its quotes,
            // so msg bad gives "\"bad\"".
            String responseString = response.body().string();
            JsonNode data = objectMapper.readTree(responseString);
            JsonNode resmsg = data.get("msg");
            response.body().close();
            throwError(resmsg.toString());
        } catch (IOException e) {
            throwError(e.getMessage());
        }
        return false;
    }

    /**
     * Lists the names of the instances the user can read as a single-column result set. It throws
     * SQLException with the reason phrase on a non-2xx status and returns null when the JSON
     * success flag is false.
     */
    public ResultSet getCatalogs() throws SQLException {
        log.info("get-api-catalogs");
        String instanceUrl = url + ALL_CATALOGS;
        Request request = new Request.Builder()
                .url(instanceUrl)
                .get()
                .addHeader("X-CSRFToken", csrfToken)
                .addHeader("Cookie", "csrftoken=" + csrfToken + ";sessionid=" + sessionId)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Content-Type", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new SQLException(response.message());
            }
            // The anonymous subclass keeps the full generic type, so Jackson can bind the nested
            // list of DbInstance objects.
            TypeReference<ResultVO<List<DbInstance>>> typeRef = new TypeReference<>() {
            };
            ResultVO<List<DbInstance>> res = objectMapper.readValue(response.body().string(), typeRef);
            if (!res.isSuccess()) {
                return null;
            }
            List<String> instanceNames = res.getData().stream().map(DbInstance::getInstanceName).toList();
            return new OneColumnResultSet(instanceNames);
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Lists the databases of one instance; catalog goes into the query string as given. The HTTP
     * status is not checked, so the reply body is parsed whatever it is.
     */
    public AbstractArrayResultSet getSchemas(@NotNull String catalog) throws SQLException {
        Request request = new Request.Builder()
                .url(url + INSTANCE_RESOURCE + "?instance_name=" + catalog + "&resource_type=database")
                .get()
                .addHeader("X-CSRFToken", csrfToken)
                .addHeader("Cookie", "csrftoken=" + csrfToken + ";sessionid=" + sessionId)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Content-Type", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .build();
        try {
            Response response = client.newCall(request).execute();
            TypeReference<ResultVO<List<String>>> typeRef = new TypeReference<>() {
            };
            ResultVO<List<String>> res =
                    objectMapper.readValue(response.body().string(), typeRef);
            return new OneColumnResultSet(res.getData());
        } catch (IOException e) {
            log.info("cataloggetSchemasFAIL");
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Lists the tables of one database. Each name is wrapped in a one-element row under a single
     * VAR_STRING column "table_name", so TableResultSet can serve it like a query result.
     */
    public ResultSet getTables(String catalog, String schema) throws SQLException {
        Request request = new Request.Builder()
                .url(url + INSTANCE_RESOURCE + "?instance_name=" + catalog + "&db_name=" + schema + "&resource_type=table")
                .get()
                .addHeader("X-CSRFToken", csrfToken)
                .addHeader("Cookie", "csrftoken=" + csrfToken + ";sessionid=" + sessionId)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Content-Type", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .build();
        try {
            Response response = client.newCall(request).execute();
            TypeReference<ResultVO<List<String>>> typeRef = new TypeReference<>() {
            };
            ResultVO<List<String>> res =
                    objectMapper.readValue(response.body().string(), typeRef);
            List<String> columnTypes = new ArrayList<>();
            columnTypes.add("VAR_STRING");
            List<Object[]> dataList = res.getData().stream().map(e -> {
                return new Object[]{e};
            }).toList();
            ArcheryRestQueryResult data = new ArcheryRestQueryResult();
            data.setRows(dataList);
            data.setColumnType(columnTypes);
            // Double-brace initialization: an anonymous ArrayList subclass whose initializer adds
            // the one column name.
            data.setColumnList(new ArrayList<>() {{
                add("table_name");
            }});
            return new TableResultSet(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Runs "show columns from" through the query endpoint and takes the first cell of each
     * returned row as the column name. It then builds a four-column result shaped like JDBC column
     * metadata.
     */
    public ResultSet getColumns(String catalog, String schema, String table) throws SQLException {
        ArcheryRestQueryResult columnData = executeApiSelect("show columns from " + table, catalog, schema);

        ArcheryRestQueryResult columns = new ArcheryRestQueryResult();

        List<String> fields = new ArrayList<>();
        fields.add("TABLE_CAT");
        fields.add("TABLE_SCHEMA");
        fields.add("TABLE_NAME");
        fields.add("COLUMN_NAME");

        List<String> fieldTypes = new ArrayList<>();
        fieldTypes.add("VAR_STRING");
        fieldTypes.add("VAR_STRING");
        fieldTypes.add("VAR_STRING");
        fieldTypes.add("VAR_STRING");

        List<Object[]> rows = new ArrayList<>();

        for (Object[] row : columnData.getRows()) {
            String columnName = (String) row[0];
            // TABLE_CAT is the fixed text "def" and TABLE_SCHEMA takes the schema argument, so a
            // row whose first cell is "id" becomes {"def", schema, table, "id"}.
            rows.add(new String[]{"def", schema, table, columnName});
        }

        columns.setColumnType(fieldTypes);
        columns.setRows(rows);
        columns.setColumnList(fields);

        return new TableResultSet(columns);
    }

    /**
     * The form also sends empty schema_name and tb_name fields. Returns the data on a 2xx reply
     * whose success flag is set, throws SQLException carrying "msg" when the flag is false, and
     * throws SQLException with the HTTP reason phrase on a non-2xx status.
     */
    public ArcheryRestQueryResult executeApiSelect(String sql, String catalog, String schema) throws SQLException {
        // Each value is form-encoded, so the SQL "select 1" is sent as sql_content=select+1.
        RequestBody body = RequestBody.create("instance_name=" + formEncode(catalog) + "&db_name=" + formEncode(schema) + "&schema_name=&tb_name=&sql_content=" + formEncode(sql), FORM_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url + QUERY)
                .method("POST", body)
                .addHeader("X-CSRFToken", csrfToken)
                .addHeader("Cookie", "csrftoken=" + csrfToken + ";sessionid=" + sessionId)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The body can be read only once, so it is kept as a string and parsed twice, once
            // into ResultVO and once as a tree for "msg".
            String bodyString = response.body().string();
            if (response.isSuccessful()) {
                TypeReference<ResultVO<ArcheryRestQueryResult>> typeRef = new TypeReference<>() {
                };
                ResultVO<ArcheryRestQueryResult> res =
                        objectMapper.readValue(bodyString, typeRef);
                log.info(bodyString);
                if (res.isSuccess()) {
                    return res.getData();
                }
                JsonNode data = objectMapper.readTree(bodyString);
                JsonNode resmsg = data.get("msg");
                log.info(resmsg.toString() + catalog + schema);
                response.body().close();
                throwError(resmsg.toString());
            }
            throwError(response.message());
        } catch (IOException e) {
            log.info(e.getMessage() + catalog + schema);
            throwError(e.getMessage());
        }
        log.info("查询不到数据");
        return null;
    }

    @Override
    public ResultSet execute(String sql) throws SQLException {
        // Returns null instead of querying until both setCatalog and setSchema have been called;
        // the value set by setDatabase plays no part.
        if (this.schema == null || this.catalog == null) {
            return null;
        }
        log.info("execute " + sql + " " + this.schema + " " + this.catalog);
        return new TableResultSet(executeApiSelect(sql, this.catalog, this.schema));
    }


    @Override
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public void setDatabase(String db) throws SQLException {
        this.database = db;
    }


    @Override
    public String getSchema() {
        return this.schema;
    }

    @Override
    public String getDatabase() {
        return this.database;
    }


    @Override
    public void close() throws SQLException {
        // Only prints a line; it sends no logout request and leaves sessionId and the HTTP client
        // as they are.
        System.out.println("do close");
    }

    /**
     * Always throws, but the compiler cannot tell, so callers still need a return after calling
     * it.
     */
    private void throwError(String message) throws SQLException {
        throw new SQLException(message);
    }

    // Encodes a form field value; null keeps its former "null" text.
    private static String formEncode(String value) {
        // A space becomes "+", so "my user" is sent as "my+user".
        return value == null ? "null" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }


    /**
     * Loads a classpath resource as one string; the "\\A" delimiter makes the whole stream a
     * single token. Returns null when the resource is missing and "" when it is empty.
     */
    private static String readResourceContent(String resourceName) {
        InputStream inputStream = ArcheryRest.class.getResourceAsStream(resourceName);
        if (inputStream == null) {
            return null;
        }
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        String content = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return content;
    }

    /**
     * Null only if login has not completed, which the constructor prevents.
     */
    public String getSessionId() {
        return sessionId;
    }


    public String getCsrfToken() {
        return csrfToken;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * Must be given an instance name before execute will run a query.
     */
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }
}
