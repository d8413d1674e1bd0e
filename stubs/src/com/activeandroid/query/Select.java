// Stand-in for ActiveAndroid's Select: reads every row of a Model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }

    public static class From<T extends Model> {
        private final Class<T> mType;

        From(Class<T> type) {
            mType = type;
        }

        public List<T> execute() {
            return ActiveAndroid.loadAll(mType);
        }
    }
}
