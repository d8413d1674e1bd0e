/*
 * Presents the kit choice screen. All four text views share one touch listener that greys them
 * while pressed and acts on release. Basic kit and try both open HomeActivity and close this
 * screen, buy opens a web page, and upgrade starts UserUpgradeActivity for a result. An OK result
 * from that screen sends the returned intent on to HomeActivity.
 */
package zesty.pinout.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.UserUpgradeActivity;

public class ChooseKitActivity extends AppCompatActivity {
	private TextView titleView;
	private TextView basicKitText;
	private TextView upgradeText;
	private TextView buyText;
	private TextView tryText;
	/**
	 * Request code that ties the upgrade screen's reply to its case in onActivityResult.
	 */
	private static final int CODE_INPUT_UPGRADE_PASSCODE_REQUEST = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_kit);
		titleView = (TextView) findViewById(R.id.choose_title);
		titleView.setText("Choose Pinout Kit");
		
		basicKitText = (TextView) findViewById(R.id.text_basic_kit);
		upgradeText = (TextView) findViewById(R.id.text_upgrade);
		
		buyText = (TextView) findViewById(R.id.text_buy_pinout);
		tryText = (TextView) findViewById(R.id.text_try);
		
		// One shared listener serves all four views and tells them apart by view id on release.
		basicKitText.setOnTouchListener(layoutTouchEffect);
		upgradeText.setOnTouchListener(layoutTouchEffect);
		buyText.setOnTouchListener(layoutTouchEffect);
		tryText.setOnTouchListener(layoutTouchEffect);
		
	}
	
	/*
	 * when the layout is touched by user, set the contents to grey color
	 */
	View.OnTouchListener layoutTouchEffect = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Grey while the finger is down or moving, white for anything else; a cancel returns
			// early, so only an UP event reaches the navigation switch below.
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
				v.setBackgroundColor(Color.GRAY);
			}else{
				v.setBackgroundColor(Color.WHITE);
				if(event.getAction() == MotionEvent.ACTION_UP){
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					return true;
				}
			}
			
			if(event.getAction() == MotionEvent.ACTION_UP){
				Intent intent =new Intent();
				// Basic kit and try fall through to the same case, and finish() drops this screen
				// so back does not return to the kit choice.
				switch (v.getId()) {
					case R.id.text_basic_kit:
					case R.id.text_try:
						intent.setClass(getApplicationContext(), HomeActivity.class);
						startActivity(intent);
						finish();
						break;
					case R.id.text_upgrade:
						intent.setClass(getApplicationContext(), UserUpgradeActivity.class);
						startActivityForResult(intent, CODE_INPUT_UPGRADE_PASSCODE_REQUEST);
						break;
					case R.id.text_buy_pinout:
						startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://kitstore.example")));
						break;
					default:
						break;
					
				}
			}
			return true;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled upgrade returns before the switch and before super, so the user stays here
		// to choose again.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		
		switch (requestCode) {
			case CODE_INPUT_UPGRADE_PASSCODE_REQUEST:
				if (resultCode == RESULT_OK) {
					// The intent handed back by the upgrade screen is reused, so any extras it
					// carries reach HomeActivity.
					intent.setClass(getApplicationContext(), HomeActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
}
