package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Picks a cursor position in the SIP log: a seek bar over the log's length, starting at the
 * current position. OK returns the position under INTENT_EXTRA_POS_CHARACTERS.
 */
public class SipLogMoverDialog extends SoftphoneActivity
{
	public static final String INTENT_EXTRA_ALL_CHARACTERS = "INTENT_EXTRA_ALL_CHARACTERS";
	public static final String INTENT_EXTRA_POS_CHARACTERS = "INTENT_EXTRA_POS_CHARACTERS";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_log_mover);
		setTitle(R.string.select_cursor);

		final SeekBar seekBar = (SeekBar) findViewById(R.id.sip_log_mover_seek_bar);
		seekBar.setMax(getIntent().getIntExtra(INTENT_EXTRA_ALL_CHARACTERS, 0));
		seekBar.setProgress(getIntent().getIntExtra(INTENT_EXTRA_POS_CHARACTERS, 0));

		Button ok = (Button) findViewById(R.id.sip_log_mover_ok);
		ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				data.putExtra(INTENT_EXTRA_POS_CHARACTERS, seekBar.getProgress());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
