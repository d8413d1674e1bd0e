// Stand-in for Crashlytics' AnswersEvent: the attributes of an event (method, success, custom), for logging.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        // Takes any key and value without checks, unlike Answers, which limits how many custom
        // attributes an event may carry.
        attributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putMethod(String method) {
        attributes.put("method", method);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putSuccess(boolean success) {
        attributes.put("success", success);
        return (T) this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
