/*
 * Jackson fills the three lists by their JSON keys from the data of a query reply and skips any
 * other keys; TableResultSet then turns them into an in-memory ResultSet.
 */
package jdbc.resultset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The data of a query reply: the column names, their type names and the rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArcheryRestQueryResult {
    @JsonProperty("column_list")
    private List<String> columnList;

    @JsonProperty("column_type")
    private List<String> columnType;

    /**
     * Each array is one row in column_list order; JSON numbers arrive as numbers, such as Integer,
     * and text as String.
     */
    @JsonProperty("rows")
    private List<Object[]> rows;

    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public List<String> getColumnType() {
        return columnType;
    }

    public void setColumnType(List<String> columnType) {
        this.columnType = columnType;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
