package jdbc.client;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query runs against the database and schema last set, and every failure surfaces as
 * SQLException.
 */
public interface ArcheryClient extends AutoCloseable {
  /**
   * Executes a SQL query and returns the results.
   *
   * @param sql the SQL query to execute.
   * @return the results of the query.
   * @throws SQLException if there's an issue executing the query.
   */
  ResultSet execute(String sql) throws SQLException;

  /**
   * Sets the database to use for subsequent queries.
   *
   * @param db the database to set.
   * @throws SQLException if the database cannot be set.
   */
  void setDatabase(String db) throws SQLException;

  /**
   * Retrieves the current database in use.
   *
   * @return the current database.
   */
  String getDatabase();

  /**
   * Retrieves the current schema in use.
   *
   * @return the current schema.
   */
  String getSchema();

  /**
   * Sets the schema to use for subsequent queries.
   *
   * @param schema the schema to set.
   */
  void setSchema(String schema);

  /**
   * Narrowed from Exception, so try-with-resources callers only need to handle SQLException.
   */
  @Override
  void close() throws SQLException;
}
