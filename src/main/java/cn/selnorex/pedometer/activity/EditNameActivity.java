/*
 * Lets the user type a name and hands it back to the calling activity: onCreate sets the title and
 * wires the button, and onClick puts the text under the "regName" extra with RESULT_OK before
 * finishing. The return handler finishes without setting a result, so the caller receives the
 * default cancelled result.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prilavik.w03.R;

public class EditNameActivity extends Activity implements View.OnClickListener {


    private TextView mTitleTv;

    private EditText mEditNameEt;

    private Button mEditNameBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);

        mTitleTv = (TextView) findViewById(R.id.title);
        mTitleTv.setText(getString(R.string.reg_name));

        mEditNameEt = (EditText) findViewById(R.id.et_edit_name);
        mEditNameBt = (Button) findViewById(R.id.bt_edit_name);
        mEditNameBt.setOnClickListener(this);
    }

    public void btn_return_clicked(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // The text is returned untrimmed, so an empty or space-only entry reaches the caller as
        // is.
        intent.putExtra("regName", mEditNameEt.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
