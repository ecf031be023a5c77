package co.uk.synedex.android.phonetrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks whether tags/places are to be synchronised with the website and sends the answer to the
 * service named by the "resultService" extra (Uploader by default) as SYNC_CONFIRMATION_RESULT
 * with the boolean extra "isConfirmed". Back counts as no.
 */
public class SyncConfirmationPage extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_confirmation_page);

		((Button)findViewById(R.id.SyncYesButton)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				sendResult(true);
			}
		});

		((Button)findViewById(R.id.SyncNoButton)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				sendResult(false);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// There is no super call: sendResult finishes the page, so Back sends exactly one "no" and
		// closes.
		sendResult(false);
	}

	private void sendResult(boolean isConfirmed)
	{
		// The extra lets another service take the answer. Without it, Uploader gets it.
		String resultService = getIntent().getStringExtra(Uploader.RESULT_SERVICE);
		if (resultService == null)
			resultService = Uploader.class.getName();
		Intent intent = new Intent(Uploader.SYNC_CONFIRMATION_RESULT);
		intent.putExtra("isConfirmed", isConfirmed);
		// setClassName makes the intent explicit, so only the named service in this package
		// receives it.
		intent.setClassName(this, resultService);
		startService(intent);
		finish();
	}
}
