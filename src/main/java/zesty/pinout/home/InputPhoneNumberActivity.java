/*
 * Shows an editable phone number for EditUserInfoActivity, prefilled from the "currentNumber"
 * extra. Done returns RESULT_OK with a "result" bundle whose "number" key holds the text, and
 * Cancel returns RESULT_CANCELED with no data, which the caller ignores.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import zesty.pinout.R;

public class InputPhoneNumberActivity extends Activity {

    private EditText phoneNumberText;
    private Button doneBtn;
    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_info_input_phone_number);
        cancelBtn = (Button) findViewById(R.id.input_cancel);
        doneBtn = (Button) findViewById(R.id.input_done);
        phoneNumberText = (EditText) findViewById(R.id.phone_number_edittext);
        // The phone input type offers digits and the symbols of a phone number, such as "+".
        phoneNumberText.setInputType(InputType.TYPE_CLASS_PHONE);

        String currentNumber = "";
        Intent intent = getIntent();
        if (intent != null) {
            currentNumber = intent.getStringExtra("currentNumber");
        }
        phoneNumberText.setText(currentNumber);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle data = new Bundle();
                data.putString("number", phoneNumberText.getText().toString());
                intent.putExtra("result", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                // The empty intent carries nothing, since the caller returns on RESULT_CANCELED
                // before reading any data.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
}
