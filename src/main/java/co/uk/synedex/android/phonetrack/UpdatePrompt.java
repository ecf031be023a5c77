/*
 * Shows a prompt whose two buttons set a result code, UPDATE_NOW_RESULT or UPDATE_LATER_RESULT,
 * and then finish the activity. Leaving any other way, such as with the back key, returns the
 * platform's default result. The codes 2 and 3 differ from the platform's RESULT_OK (-1) and
 * RESULT_CANCELED (0).
 */
package co.uk.synedex.android.phonetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class UpdatePrompt extends AppCompatActivity 
{

    public static final int UPDATE_NOW_RESULT   = 2;
    public static final int UPDATE_LATER_RESULT = 3;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_prompt);
        initLayout();
    }

    public void initLayout()
    {	
    	// Both buttons are found by the Register ids in the update_prompt layout; if an id is
    	// absent, findViewById returns null and setting the listener throws NullPointerException.
    	Button updateNowButton   = (Button) findViewById(R.id.RegisterNowButton);
     	Button updateLaterButton = (Button) findViewById(R.id.RegisterLaterButton);
    	
    	updateNowButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setResult(UPDATE_NOW_RESULT);
                finish();
            }
        });
    	
    	updateLaterButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setResult(UPDATE_LATER_RESULT);
                finish();
            }
        });
    }

}
