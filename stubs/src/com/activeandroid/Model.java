// Stand-in for ActiveAndroid's Model: a row of its @Table, kept by ActiveAndroid under its Id.
package com.activeandroid;

public abstract class Model {
    Long mId;

    public final void save() {
        ActiveAndroid.save(this);
    }

    public final void delete() {
        ActiveAndroid.delete(this);
    }
}
