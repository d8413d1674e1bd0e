/*
 * Shows an editable name for EditUserInfoActivity, prefilled from the "currentName" extra. Done
 * returns RESULT_OK with a "result" bundle whose "name" key holds the text, and Cancel returns
 * RESULT_CANCELED with no data.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import zesty.pinout.R;

public class InputUserNameActivity extends Activity {

    private EditText nameText;
    private Button doneBtn;
    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_info_input_name);
        cancelBtn = (Button) findViewById(R.id.input_user_name_cancel);
        doneBtn = (Button) findViewById(R.id.input_user_name_done);
        nameText = (EditText) findViewById(R.id.user_name_edittext);

        String currentName = "";
        Intent intent = getIntent();
        if (intent != null) {
            currentName = intent.getStringExtra("currentName");
        }
        nameText.setText(currentName);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // The name is returned as typed, an empty string included, with no check on its
                // length or content.
                data.putString("name", nameText.getText().toString());
                intent.putExtra("result", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller returns on RESULT_CANCELED, so the name it shows stays as it was.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
}
