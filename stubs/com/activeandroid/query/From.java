// Stand-in replacement for the ActiveAndroid ORM library, written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private String where;
    private Object[] args = {};

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause, Object... args) {
        where = clause;
        this.args = args;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) (List<?>) Model.rows(type, where, args);
    }

    /**
     * Loads every matching row and keeps the first, whereas ActiveAndroid adds LIMIT 1 to the
     * query.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
