/*
 * Turns each index from getEnabledAccounts into an account id, parses that account's XML for its
 * title, and adds one button per account to the table. Each button's listener carries its own id
 * through IndexClickListener, so one anonymous class sets the right default for every row.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Lists the enabled accounts; the one picked becomes the default. The dialer shows it on resume.
 */
public class ProvidersDialogActivity extends SoftphoneActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.providers_dialog);
		setTitle(R.string.select_account);

		LinearLayout table = (LinearLayout) findViewById(R.id.providers_dialog_table);
		int[] enabled = JNI.getEnabledAccounts();
		// With no enabled accounts the table stays empty and only the title shows.
		for (int i = 0; i < enabled.length; i++)
		{
			String id = JNI.getAccountId(enabled[i]);
			Button row = new Button(this);
			row.setText(new Account(JNI.getAccount(id)).mMap.get("title"));
			row.setOnClickListener(new IndexClickListener(id)
			{
				@Override
				public void onClick(View v)
				{
					JNI.setDefaultAccountId(mId);
					finish();
				}
			});
			table.addView(row);
		}
	}
}
