// Stand-in for Crashlytics' LoginEvent: a sign-in event, for logging.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
}
