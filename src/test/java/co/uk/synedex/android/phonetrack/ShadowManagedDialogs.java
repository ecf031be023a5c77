package co.uk.synedex.android.phonetrack;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as Android runs them: Activity.showDialog creates the dialog (onCreateDialog, then
 * the dialog's own onCreate, which installs its content view) before every onPrepareDialog. Robolectric's
 * ShadowActivity calls onPrepareDialog before the dialog's onCreate and only once, so the pages'
 * findViewById calls in onPrepareDialog would find nothing. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	/**
	 * Holds one dialog per id for this activity, kept until removeDialog. onCreateDialog therefore
	 * runs only the first time an id is shown.
	 */
	private final Map<Integer, Dialog> _dialogs = new HashMap<>();

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		Dialog dialog = _dialogs.get(id);
		if (dialog == null)
		{
			// Reflection is used because onCreateDialog and onPrepareDialog are protected on
			// Activity.
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			// With no dialog for the id, nothing is cached and showDialog reports false.
			if (dialog == null)
				return false;
			// create() runs before onPrepareDialog so the content view exists for its findViewById
			// calls. It runs once per cached dialog, as Android does.
			dialog.create();
			_dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
				ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		// Dismissing keeps the dialog for the next showDialog. Only removeDialog drops it.
		if (_dialogs.containsKey(id))
			_dialogs.get(id).dismiss();
	}

	@Implementation
	protected void removeDialog(int id)
	{
		Dialog dialog = _dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public Dialog getDialogById(int id)
	{
		return _dialogs.get(id);
	}
}
