/*
 * Lets the user ask for a password reset email. Cancel just closes the screen, while send first
 * checks the typed address with the inherited isValidEmail test. A valid address goes to the
 * AVUser background reset request, whose callback shows a toast and closes on success, or toasts
 * the error message and stays open on failure.
 */
package zesty.pinout.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestPasswordResetCallback;

import zesty.pinout.R;
import zesty.pinout.common.CommonActivity;

public class ResetPasswordActivity extends CommonActivity {

	private Button cancelBtn;
	private Button sendBtn;
	private EditText emailText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rest_password);

		cancelBtn = (Button) findViewById(R.id.reset_password_cancell);
		sendBtn = (Button) findViewById(R.id.reset_password_send);
		emailText = (EditText) findViewById(R.id.reset_password_mail);

		// cancel
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = emailText.getText().toString();
                boolean isLegalEmailAddress = isValidEmail(email);
				if( isLegalEmailAddress){
					// The screen closes only once the callback reports no exception, so a failed
					// send keeps the typed address for another try.
					AVUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
						@Override
						public void done(AVException e) {
							if (e == null) {
								Toast.makeText(getApplicationContext(),"A password reset email has benn sent.",Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();

							}
						}
					});
				}else{
					Toast.makeText(getApplicationContext(),"Please check the email address.",Toast.LENGTH_LONG).show();
				}

			}
		});
	}
}
