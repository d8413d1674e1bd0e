// Stand-in for Crashlytics' SignUpEvent: a sign-up event, for logging.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
}
