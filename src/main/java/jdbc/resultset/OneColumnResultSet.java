package jdbc.resultset;

import java.util.List;

/**
 * One VARCHAR column, name, with one row per value.
 */
public class OneColumnResultSet extends AbstractArrayResultSet {
    public OneColumnResultSet(List<String> values) {
        super(List.of("name"), List.of("VARCHAR"), values.stream().map(v -> new Object[]{v}).toList());
    }
}
