package jdbc.resultset;

import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * A ResultSet held in memory: named columns with their type names, and rows of values as they
 * came. Every column reports Types.VARCHAR; getColumnTypeName gives the type name.
 */
public abstract class AbstractArrayResultSet extends SimpleResultSet {
    /**
     * Stays open after its last row, so that getMetaData still works once every row is read.
     */
    protected AbstractArrayResultSet(List<String> columnNames, List<String> columnTypes, List<Object[]> rows) {
        setAutoClose(false);
        for (int i = 0; i < columnNames.size(); i++) {
            addColumn(columnNames.get(i), Types.VARCHAR, columnTypes.get(i), 0, 0);
        }
        rows.forEach(this::addRow);
    }
}
