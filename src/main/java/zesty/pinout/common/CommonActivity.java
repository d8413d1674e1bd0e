/*
 * Activity base that adds an e-mail check: null or empty text fails, otherwise the whole text must
 * match Patterns.EMAIL_ADDRESS.
 */
package zesty.pinout.common;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

public class CommonActivity extends Activity {

	public boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty( target )) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher( target ).matches();
		}
	}

}
