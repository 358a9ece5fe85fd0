// Stand-in replacement for the ActiveAndroid ORM library, written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
