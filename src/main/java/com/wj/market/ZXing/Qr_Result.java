/*
 * Shows the result of a QR scan that arrives in the launching Intent's extras, labelling it as a
 * link, a contact or plain text based on the "Type" extra. onCreate sets the title and the action
 * button label, and onClick chooses its action by comparing that label text again. For a link the
 * action opens the scanned text as a URI with ACTION_VIEW; every other action just closes the
 * screen.
 */
package com.wj.market.ZXing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.wj.market.R;

public class Qr_Result extends Activity implements View.OnClickListener {
	TextView txtContent, txtTitle, btnFun, btnCancel;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qr_result);

		txtContent = (TextView) findViewById(R.id.result_content);
		txtTitle = (TextView) findViewById(R.id.result_title);
		btnFun = (TextView) findViewById(R.id.result_btn_fun);
		btnCancel = (TextView) findViewById(R.id.result_btn_cancel);

		btnFun.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		Bundle b = getIntent().getExtras();
		// The "Format" extra is read and discarded.
		b.getString("Format");
		String String_Type = b.getString("Type");
		CharSequence String_Contents = b.getCharSequence("Contents");

		
		Log.d("content", String_Contents.toString());
		txtContent.setText(String_Contents);

		Log.d("result Type", String_Type);

		// Type values other than "URI" and "ADDRESSBOOK" fall through to the plain-text labels.
		if (String_Type.equals("URI")) {
			txtTitle.setText("超链接");
			btnFun.setText("打开");
		} else if (String_Type.equals("ADDRESSBOOK")) {
			txtTitle.setText("联系人");
			btnFun.setText("保存");
		} else {
			txtTitle.setText("文本");
			btnFun.setText("确定");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_btn_fun:
			// The label strings compared here must match those set in onCreate, because the label
			// is the only record of the result type.
			if ("打开".equals(btnFun.getText().toString())) {
				Uri contentUri = Uri.parse(txtContent.getText().toString());
				Intent it = new Intent(Intent.ACTION_VIEW, contentUri);
				startActivity(it);
				finish();
			} else if ("保存".equals(btnFun.getText().toString())) {						
				finish();
			} else if ("确定".equals(btnFun.getText().toString())) {
				finish();
			}
			break;
		case R.id.result_btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

}
