/*
 * Shows a three-button screen and reports the choice to the activity that started it by setting
 * one of three result codes and finishing. The caller must start it for a result to read the
 * choice.
 */
package co.uk.synedex.android.phonetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class RegistrationPrompt extends AppCompatActivity
{
	/**
	 * The codes start at 2, so none equals RESULT_OK or RESULT_CANCELED; leaving with the back
	 * button returns RESULT_CANCELED instead.
	 */
	public static final int REGISTER_NOW_RESULT = 2;
	public static final int ALREADY_REGISTERED_RESULT = 3;
	public static final int REGISTER_LATER_RESULT = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_prompt);

		initLayout();
	}
	
	public void initLayout()
	{
		Button registerNowButton = (Button)findViewById(R.id.RegisterNowButton);
		Button alreadyRegisteredButton = (Button)findViewById(R.id.AlreadyRegisteredButton);
		Button registerLaterButton = (Button)findViewById(R.id.RegisterLaterButton);
		
		// Each listener sets its code before finish() so that the code is the result delivered to
		// the caller.
		registerNowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setResult(REGISTER_NOW_RESULT);
				finish();
			}
		});

		alreadyRegisteredButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setResult(ALREADY_REGISTERED_RESULT);
				finish();
			}
		});

		registerLaterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setResult(REGISTER_LATER_RESULT);
				finish();
			}
		});
	}
}
