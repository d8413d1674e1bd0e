/*
 * Signs a user in with email and password, and also sets up the inherited Facebook sign-in. A
 * valid email and non-empty password start an AVUser background login. On success the callback
 * copies profile fields, kit level, feature map and photo from the cloud user into the static
 * UserMgr fields, saves them and opens HomeActivity as a fresh task. The progressBar and
 * callbackManager fields are inherited from the common base class, and each login result is
 * reported to Fabric Answers. The underlined forgot-password text sends a reset email to whatever
 * address is in the email field.
 */
package zesty.pinout.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestPasswordResetCallback;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import zesty.pinout.R;
import zesty.pinout.common.FileUtil;
import zesty.pinout.common.SignUpInCommonActivity;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;

// the signin activity is for email and facebook sign in
public class SignInActivity extends SignUpInCommonActivity{

	private EditText mEmailText;
	private EditText passwordText;
	private TextView forgotPassword;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);

		// this is for the email signin part
		// the email address input field
		mEmailText = (EditText) findViewById(R.id.signin_email_text);
		// Pressing Done toggles the soft keyboard away instead of moving on; returning true marks
		// that action consumed, while any other action returns false and gets default handling.
		mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(SignInActivity.this.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handled = true;
				}
				return handled;
			}
		});

		// password field
		passwordText = (EditText)findViewById(R.id.signin_passwrod_text);

		// progressbar for signin
		progressBar = (ProgressBar) findViewById(R.id.sign_in_progress);
		
		// the forgot password text
		forgotPassword = (TextView)findViewById(R.id.forgot_password);
		// Html.fromHtml turns the u tag into underlined text, so the label reads as a link.
		String html="<u>Forgot your Password?</u>";
		forgotPassword.setText(Html.fromHtml(html));
		
		// cancel signin
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		// Sign in
		Button btnSignin = (Button) findViewById(R.id.btnSignin);
		btnSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = mEmailText.getText().toString();

                // Checks run in order, email format then an empty password, and each failure shows
                // a toast and stops before any network call.
                boolean isLegalEmailAddress = isValidEmail(email);
                if(!isLegalEmailAddress){
                    Toast.makeText(getApplicationContext(),"Please check the email address.",Toast.LENGTH_LONG).show();
                    
                }else{
                    final String password = passwordText.getText().toString();
                    if ( password  == null || password.equals("")){
                        Toast.makeText(getApplicationContext(),"Please check the password.",Toast.LENGTH_LONG).show();

                    }else{
                            // The bar is shown before the call and hidden first thing in the
                            // callback, whatever the outcome.
                            progressBar.setVisibility(View.VISIBLE);
                        AVUser.logInInBackground(email, password, new LogInCallback(){
                                @Override
                                public void done(AVUser user, AVException e) {
                                    progressBar.setVisibility(View.GONE);
                                    if (e == null){
                                            // The logged-in cloud user is read back and its fields
                                            // are copied into the static UserMgr state.
                                            AVUser currentUser = AVUser.getCurrentUser();
                                            UserMgr.gIsLogined = true;
                                            UserMgr.gMail = email;

                                            Object displayName = currentUser.get("displayName");
                                            Object phoneNumber = currentUser.get("phoneNumber");

                                            // Display name and phone number are optional on the
                                            // cloud user; when either is missing, the existing
                                            // UserMgr value is left untouched.
                                            if( displayName != null)
                                                    UserMgr.gDisplayName = displayName.toString();
											if( phoneNumber != null)
													UserMgr.gPhoneNumber = phoneNumber.toString();

                                            // An account with no stored kit gets Kit_Basic, both
                                            // put on the user object and set in UserMgr; otherwise
                                            // the stored value is cast to Integer.
                                            Object leancloud_kit = currentUser.get("kit");
                                            if( leancloud_kit == null){
                                                    currentUser.put("kit", CloudDBComposition.Kit_Basic);
                                                    UserMgr.gKit = CloudDBComposition.Kit_Basic;
                                            }else
                                                    UserMgr.gKit = (Integer)leancloud_kit;

                                            // The features column is cast to a String-to-Integer
                                            // map without checking; when it is absent, the UserMgr
                                            // features stay as they were.
                                            @SuppressWarnings("unchecked")
                                            final java.util.Map<String, Integer> featuresMap = (java.util.Map<String, Integer>)currentUser.get("features");
                                            if(featuresMap != null)
                                                    UserMgr.SetFeatures(featuresMap);

                                            // With a photo, the remote URL is recorded and its
                                            // bytes are fetched; saving UserMgr and opening
                                            // HomeActivity wait for that download and run even
                                            // when it fails, just without a local photo path.
                                            AVFile avFile = (AVFile)currentUser.get("photo");
                                            if(avFile != null) {
                                                    UserMgr.gPhotoRemoteUrl = avFile.getUrl();
                                                    avFile.getDataInBackground(new GetDataCallback() {
                                                            @Override
                                                            public void done(byte[] data, AVException e) {
                                                                    if (e == null) {
                                                                            // The decoded bitmap is written to user_photo.jpg
                                                                            // through FileUtil, its path is read from a FileUtil
                                                                            // instance, and the bitmap is recycled to free its
                                                                            // pixel memory.
                                                                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                            FileUtil fileUtil = new FileUtil();
                                                                            FileUtil.saveFile(getApplication(), "user_photo.jpg", bitmap);
                                                                            UserMgr.gPhotoLocalPath = fileUtil.getFilePath();
                                                                            bitmap.recycle();
                                                                    }
                                                                    UserMgr.Save(getApplicationContext());

                                                                    Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                                                                    // NEW_TASK with CLEAR_TASK removes this screen and
                                                                    // everything beneath it, so back from HomeActivity
                                                                    // leaves the app instead of returning to sign-in.
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent);
                                                            }
                                                    });
                                            }else {
                                                    // Without a photo there is nothing to wait for, so
                                                    // UserMgr is saved and HomeActivity opened straight
                                                    // away.
                                                    UserMgr.Save(getApplicationContext());

                                                    Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                            }
                                            
                                            // This runs right after the photo download starts, so
                                            // the success event can be sent before the move to
                                            // HomeActivity.
                                            fabricAnswersLogin_email(true, email);
                                    }else{
                                            // Two known error codes get specific messages and
                                            // every other failure gets a generic one; the failure
                                            // is then reported with the reason "e=" plus the
                                            // numeric code, not the email.
                                            if( e.getCode() == AVException.USERNAME_PASSWORD_MISMATCH){
                                                    Toast.makeText(getApplicationContext(),"The username and password mismatch.",Toast.LENGTH_LONG).show();
                                            }else if (e.getCode() == AVException.USER_DOESNOT_EXIST){
                                                    Toast.makeText(getApplicationContext(),"Could not find user.",Toast.LENGTH_LONG).show();
                                            }else{
                                                    Toast.makeText(getApplicationContext(),"Login Failed! Please check the email address and password!",Toast.LENGTH_LONG).show();
                                            }
                                            fabricAnswersLogin_email(false, "e=" + e.getCode());
                                    }
                            }
                    });
                }
            	    
            }
        }
    });

    // Sign in with facebook
    initFacebookSignIn();

    //When user forgot their password, send a reset email to her
    forgotPassword.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Text goes grey while pressed and back to white on release or cancel; only a release
            // sends the reset request.
            if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
                ((TextView)v).setTextColor(Color.GRAY);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                // cancel all pressed effects
                ((TextView)v).setTextColor(Color.WHITE);

            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                // reset password email were sent to this address and will change the password, login with new password later.
                final String email = mEmailText.getText().toString();
                // The address comes from the sign-in email field; an invalid one shows a toast and
                // nothing is sent.
                boolean isLegalEmailAddress = isValidEmail(email);

                if(isLegalEmailAddress) {
                    // Both outcomes tell the user to check their email; on failure the exception
                    // message is also logged under the SignInActivity tag.
                    AVUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                        public void done(AVException e) {
                            if (e == null) {
                                Toast.makeText(getApplicationContext(), "Please wait a few minutes and check your email inbox include spam folder.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Please wait a few minutes and check your email, or contact support@kitstore.example", Toast.LENGTH_LONG).show();
                                Log.e("SignInActivity", e.getMessage());
                            }
                        }
                    });
                }else{
                    Toast.makeText(getApplicationContext(), "Email address isn't verified", Toast.LENGTH_LONG).show();

                }

            }
            // Returning true for every event keeps the whole gesture with this view, which is what
            // lets it receive the UP that triggers the request.
            return true;
        }
    });
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only to the inherited callbackManager, and only when it is
		// non-null; super is not called here.
		if(callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}
    
    /*
     * send answers report to Fabric dash board
     */
    private void fabricAnswersLogin_email(boolean isSuccess, String attribute){
    	// Fabric is started with the Crashlytics kit if it is not running yet, before the Answers
    	// instance is fetched.
    	if(!Fabric.isInitialized())
    		Fabric.with(this, new Crashlytics());

    	Answers answers = Answers.getInstance();
    	try
    	{
    		  // A null Answers instance or attribute skips reporting; success logs the attribute
    		  // under the custom key email, failure under reason, such as "e=" followed by the
    		  // error code.
    		  if( answers != null && attribute != null ){
                  if( isSuccess){
                          answers.logLogin(new LoginEvent()
                          .putMethod("email")
                          .putSuccess(isSuccess)
                          .putCustomAttribute("email", attribute)); // show email address
                  } else{
                          answers.logLogin(new LoginEvent()
                          .putMethod("email")
                          .putSuccess(isSuccess)
                          .putCustomAttribute("reason",attribute)); // report reason
                  }
          }
          } catch (IllegalArgumentException e){
                  // An IllegalArgumentException thrown while building or logging the event is only
                  // logged, so it does not escape into the login callback.
                  Log.e("SignUpInCommonActivity",e.toString());
          }
  }
    
}
