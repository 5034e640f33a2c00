package jdbc.resultset;

import java.util.List;

/**
 * The columns, type names and rows of a query result; a null result gives an empty result set.
 */
public class TableResultSet extends AbstractArrayResultSet {
    public TableResultSet(ArcheryRestQueryResult data) {
        super(data == null ? List.of() : data.getColumnList(),
                data == null ? List.of() : data.getColumnType(),
                data == null ? List.of() : data.getRows());
    }
}
