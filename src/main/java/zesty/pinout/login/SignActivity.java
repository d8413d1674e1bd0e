/*
 * Wires three buttons, each starting one screen with an explicit intent while this activity never
 * finishes, so backing out of any of them returns here. The listeners differ only in their target
 * class. None passes extras, so each screen starts with nothing filled in from here.
 */
package zesty.pinout.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import zesty.pinout.R;

/**
 * Signed-out landing screen. It opens sign-in, sign-up and the password reset, and stays under
 * them, so their cancel buttons finish back to it.
 */
public class SignActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);

		Button btnSignin = (Button) findViewById(R.id.sign_btn_signin);
		btnSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignActivity.this, SignInActivity.class));
			}
		});

		Button btnSignup = (Button) findViewById(R.id.sign_btn_signup);
		btnSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignActivity.this, SignUpActivity.class));
			}
		});

		Button btnResetPassword = (Button) findViewById(R.id.sign_btn_reset_password);
		btnResetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignActivity.this, ResetPasswordActivity.class));
			}
		});
	}
}
