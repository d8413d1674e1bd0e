/*
 * Upgrades the signed-in user's kit with a passcode that is typed in or scanned from a barcode.
 * Input is limited to 20 hex characters. paserPasscode checks locally that the code's key part
 * matches the bytes EncryptPasskey derives from its sequence number, and only then is the cloud
 * Passcode table queried. A match not bound to another user sets the user's kit features, saves
 * the user, marks and saves the passcode, then stores the features locally and returns RESULT_OK
 * with the code. The scan button opens the barcode scanner, whose result lands in the text field
 * through onActivityResult.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;
import java.util.Map;

import zesty.pinout.R;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;

public class UserUpgradeActivity extends Activity {

	private EditText passcodeText;
	private Button cancelBtn;
	private Button doneBtn;
	private Button scanBtn;

	/**
	 * The length filter caps input at 20 characters, and the second filter rejects a typed or
	 * pasted chunk unless all of it is hex. A deletion arrives as an empty source, which fails the
	 * regex, but returning empty has the same effect, so erasing still works.
	 */
	private InputFilter[] passcodeFilters = new InputFilter[] {
		new InputFilter.LengthFilter(20),
		new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (source.toString().matches("^[a-fA-F0-9]+$")) {
					return source;
				}
				else {
					return "";
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_upgrade);

		cancelBtn = (Button)findViewById(R.id.input_cancel);
		doneBtn = (Button)findViewById(R.id.input_done);
		scanBtn = (Button)findViewById(R.id.scan_barcode);
		passcodeText = (EditText)findViewById(R.id.passcode_edittext);
		passcodeText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		passcodeText.setFilters(passcodeFilters);
		passcodeText.setText("");

		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upper-cased here as well as by the caps hint, because pasted lower-case hex
				// passes the filter.
				final String passcode = passcodeText.getText().toString().toUpperCase();
				// The parsed type is only checked for success; the kit actually applied comes from
				// the server record below.
				final int ret = paserPasscode(passcode);
				if (0 > ret) {
					Toast.makeText(getApplicationContext(),
								   "Can't recognize this code",
							Toast.LENGTH_LONG).show();
					return;
				}

				AVQuery<AVObject> query = new AVQuery<AVObject>("Passcode");
				query.whereEqualTo("passcode", passcode);
				query.findInBackground(new FindCallback<AVObject>() {
					@Override
					public void done(List<AVObject> avObjects, AVException e) {
						// A query error and an empty result both end in error (0).
						if (null == e && null != avObjects && 1 <= avObjects.size()) {
							final AVUser currentUser = AVUser.getCurrentUser();
							final AVObject passcodeObject = avObjects.get(0);
							boolean isUsed = passcodeObject.getBoolean("used");
							// A used code is refused only when it is bound to a different user. A
							// code used by this same user, or one with no user stored, goes ahead
							// and applies the kit again.
							if (isUsed) {
								AVUser passcodeUser = (AVUser) passcodeObject.get("user");
								if (null != passcodeUser && null != currentUser) {
									String passcodeUserId = passcodeUser.getObjectId();
									String currentUserId = currentUser.getObjectId();
									if (null != passcodeUserId
											&& null != currentUserId
											&& !passcodeUserId.equals(currentUserId)) {
										Toast.makeText(getApplicationContext(),
												"The passcode was used \n" +
														"If the flap is opened, contact your shop or mailto: support@vendor.example",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							}

							Map<String, Integer> features;
							// Kits 1 and 2 choose feature sets; any other value stops with error
							// (1) before anything is saved.
							final int kit = passcodeObject.getInt("kit");
							switch (kit) {
							case 1:
								features = CloudDBComposition.MakeProKitFeatures();
								currentUser.put("features", features);
								currentUser.put("kit", kit);
								break;
							case 2:
								features = CloudDBComposition.MakeFullKitFeatures();
								currentUser.put("features", features);
								currentUser.put("kit", kit);
								break;
							default:
								Toast.makeText(getApplicationContext(),
										"Internal server error \n" +
												"Please wait a few minutes " +
												"and try again(1)",
										Toast.LENGTH_LONG).show();
								return;
							}

							// Binds the code to this user in memory; it reaches the server only
							// through the second save below.
							passcodeObject.put("used", true);
							passcodeObject.put("user", currentUser);

							final Map<String, Integer> map = features;
							// The saves are chained: user first, then passcode, then local state.
							// A failure at the passcode save (3) leaves the user's features stored
							// in the cloud but not locally.
							currentUser.saveInBackground(new SaveCallback() {
								@Override
								public void done(AVException e) {
									if (null != e) {
										Toast.makeText(getApplicationContext(),
												"Internal server error \n" +
														"Please wait a few minutes " +
														"and try again(2)",
												Toast.LENGTH_LONG).show();
									}
									else {
										passcodeObject.saveInBackground(new SaveCallback() {
											@Override
											public void done(AVException e) {
												if (null != e) {
													Toast.makeText(getApplicationContext(),
															"Internal server error \n" +
																	"Please wait a few minutes " +
																	"and try again(3)",
														Toast.LENGTH_LONG).show();
												}

												else {
													// The local features and kit change only after both
													// cloud saves succeed.
													UserMgr.SetFeatures(map);
													UserMgr.gKit = kit;
													UserMgr.Save(getApplicationContext());

													Intent intent=new Intent();
													Bundle bl=new Bundle();
													// The caller receives the code in a bundle stored
													// under the extra named result.
													bl.putString("passcode",passcode);
													intent.putExtra("result", bl);
													setResult(Activity.RESULT_OK, intent);
													finish();
												}
											}
										});
									}
								}
							});
						}
						else {
							Toast.makeText(getApplicationContext(),
									"Internal server error \n" +
											"Please wait a few minutes " +
											"and try again(0)",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				// Stops when camera permission is not yet held, so a later tap is needed to scan.
				if(!PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Camera, UserUpgradeActivity.this))
					return;
				
				IntentIntegrator integrator = new IntentIntegrator(UserUpgradeActivity.this);
				integrator.setOrientationLocked(false);
				integrator.setCaptureActivity(BarcodeScanActivity.class);
				integrator.initiateScan();

			}
		});

	}
	
	
	  @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    PinoutPermissionRequester.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// parseActivityResult returns null for results that did not come from the scanner; those
		// go to the default handling.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, result);
		if (null != scanResult)
		{
			if (null == scanResult.getContents()) {
				Log.d("MainActivity", "Cancelled scan");
			} else {
				Log.d("MainActivity", "Scanned");
				// setText runs the same filters, so scanned text is cut to 20 characters and
				// dropped entirely if it contains a non-hex character.
				passcodeText.setText(scanResult.getContents());
			}
		} else
		{
			super.onActivityResult(requestCode, resultCode, result);
		}
	}

	/**
	 * Returns kit type 1 or 2 for a well-formed code and Integer.MIN_VALUE otherwise; onClick
	 * treats any negative result as failure. The layout is eight hex key digits, then a decimal
	 * sequence number, then one decimal type digit, so a 12-character code splits 8, 3 and 1.
	 */
	private int paserPasscode(String passcode) {
		if (null == passcode) {
			return Integer.MIN_VALUE;
		}

		int len = passcode.length();
		// Ten characters leave at least one digit each for sequence and type. The 20-character cap
		// keeps the sequence at 11 digits at most, well within a long.
		if (10 > len) {
			return Integer.MIN_VALUE;
		}

		String type_str;
		String seqnum_str;
		String key_str;
		try {
			key_str = passcode.substring(0, 8);
			seqnum_str = passcode.substring(8, len - 1);
			type_str = passcode.substring(len - 1, len);
		} catch (IndexOutOfBoundsException e) {
			return Integer.MIN_VALUE;
		}

		long key_num;
		long seqnum_num;
		int type_num;
		try {
			key_num = Long.valueOf(key_str, 16);
			// Hex letters that the filter allows fail here if they fall in the sequence or type
			// part.
			seqnum_num = Long.valueOf(seqnum_str, 10);
			type_num = Integer.valueOf(type_str, 10);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}

		byte[] key_bytes = BluetoothLeService.EncryptPasskey(seqnum_num);
		PinoutAssert.ASSERT(4 == key_bytes.length);
		// Assembles the four bytes big-endian. Masking with 0xFF stops sign extension, so byte
		// 0x9A counts as 154 rather than -102, and bytes 12 34 56 78 give 0x12345678.
		long key_num_expect = (((long)key_bytes[0] & 0x00FF) << 24)
							+ (((long)key_bytes[1] & 0x00FF) << 16)
							+ (((long)key_bytes[2] & 0x00FF) << 8)
							+ ((long)key_bytes[3] & 0x00FF);
		key_num_expect = key_num_expect & 0xFFFFFFFFL;
		if (key_num != key_num_expect) {
			return Integer.MIN_VALUE;
		}

		// Only types 1 and 2 are accepted, the same kits the server-side switch handles.
		switch (type_num) {
		case 1: // Pro Kit
		case 2: // Full Kit
			break;
		default:
			return Integer.MIN_VALUE;
		}

		return type_num;
	}
}
