/*
 * Creates a new email account. The sign-up button checks name length, email format and password
 * length in turn, then builds an AVUser whose username and email are both the typed address, with
 * display name, basic kit and basic feature map attached. The background sign-up callback stores
 * auth data on the new user, saves login state in the static UserMgr fields and opens
 * ChooseKitActivity as a new task; failures show a toast. Each result is reported to Fabric
 * Answers, and the inherited Facebook sign-in is set up, with activity results fed to its
 * callbackManager as in sign-in.
 */
package zesty.pinout.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import zesty.pinout.R;
import zesty.pinout.common.SignUpInCommonActivity;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;

public class SignUpActivity extends SignUpInCommonActivity{
	private EditText emailText;
	private EditText passwordText;
	private EditText userNameText;

	private Button signupBtn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		// Cancel signup
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		signupBtn = (Button) findViewById(R.id.signup_btn);

		// user name
		userNameText = (EditText) findViewById(R.id.user_name_text);
		
		// email address
		emailText = (EditText) findViewById(R.id.email_adress_text);
		// passwrod
		passwordText = (EditText)findViewById(R.id.password_text);
		// progress bar for signup
		progressBar = (ProgressBar) findViewById(R.id.sign_up_progress);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		// Sign up
		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = userNameText.getText().toString();
				// Names of at least 4 characters pass, so "abcd" is accepted and "abc" is
				// rejected; the password check below uses the same rule.
				if(username == null 
						|| username.length() < 4){
					Toast.makeText(getApplicationContext(),"The name mast more than 4 characters.",Toast.LENGTH_LONG).show();

				}else{
					final String email = emailText.getText().toString();
					
					boolean isLegalEmailAddress = isValidEmail(email);
					if(!isLegalEmailAddress){
						Toast.makeText(getApplicationContext(),"Please check the email address.",Toast.LENGTH_LONG).show();
						
					}else{
						final String password = passwordText.getText().toString();
			            if ( password  == null || password.length()<4){
			            	Toast.makeText(getApplicationContext(),"The passwrod mast more than 4 characters.",Toast.LENGTH_LONG).show();
			            } else{
			            	if(isLegalEmailAddress){	
								AVUser user = new AVUser();
								// The email doubles as the username, which matches sign-in, where
								// the typed email is passed as the login name.
								user.setUsername(email);
								user.setPassword(password);
								user.setEmail(email);
								// Kit and features are written into UserMgr before the request is
								// sent, so they stay set even if sign-up fails.
								UserMgr.gKit = CloudDBComposition.Kit_Basic;
								java.util.Map<String, Integer> features = CloudDBComposition.MakeBasicKitFeatures();
								user.put("displayName", username);
								user.put("emailAddress", email);
								user.put("features", features);
								user.put("kit", CloudDBComposition.Kit_Basic);
								UserMgr.SetFeatures(features);
								
								// show the progress bar
								progressBar.setVisibility(View.VISIBLE);
								// The progress bar stays visible for the whole request and is
								// hidden first in the callback.
								user.signUpInBackground(new SignUpCallback() {
									public void done(AVException e) {
										progressBar.setVisibility(View.GONE);
										if (e == null) {
											AVUser currentUser = AVUser.getCurrentUser();
											// Auth data built from the email by the inherited
											// getAuthData is added after sign-up succeeds and
											// saved in the background, without waiting for that
											// save to finish.
											Map<String, Object> mapAuth = SignUpActivity.getAuthData(email, null);
									        currentUser.put("authData",mapAuth);
									        currentUser.saveInBackground();
									        fabricAnswersSignUp_email(true, email);
											
											/* Save the register mail address in local device,
											 * No need to login again after exit the app.
											 */
									        UserMgr.gDisplayName = username;
											UserMgr.gMail = email;
											UserMgr.gIsLogined = true;
	
											UserMgr.Save(getApplicationContext());
											// New accounts go to the kit choice rather than home,
											// and the cleared task means back cannot return to
											// sign-up.
											Intent intent = new Intent(getApplicationContext(), ChooseKitActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											
										} else {
											// Only EMAIL_TAKEN gets its own message; the reason
											// reported afterwards is "e=" plus the error code.
											if( e.getCode() == AVException.EMAIL_TAKEN ){
												Toast.makeText(getApplicationContext()," Fialed:Email has already been taken.",Toast.LENGTH_LONG).show();
												
											}else{
												Toast.makeText(getApplicationContext()," Fialed:Try once more.",Toast.LENGTH_LONG).show();
												
											}
											
											fabricAnswersSignUp_email(false, "e=" + e.getCode());
										}
								    }
								 });
							}	
			            }
					}
			    }
			}
		});
	
		// SignUp with Facebook
		initFacebookSignIn();
	}

        @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}
    
    /*
     * send answers report to Fabric dash board
     */
    private void fabricAnswersSignUp_email(boolean isSuccess, String attribute){
        // This reports the same way as sign-in: Fabric is started if needed, success records the
        // email, and failure records the reason string.
        if(!Fabric.isInitialized())
                Fabric.with(this, new Crashlytics());

        Answers answers = Answers.getInstance();

        if( answers != null && attribute != null){
                if( isSuccess){
                        answers.logSignUp(new SignUpEvent()
                        .putMethod("email")
                        .putSuccess(isSuccess)
                        .putCustomAttribute("email", attribute)); // show email address
                }else{
                        answers.logSignUp(new SignUpEvent()
                        .putMethod("email")
                        .putSuccess(isSuccess)
                        .putCustomAttribute("reason",attribute)); // report reason
                }
        }
    }
}
