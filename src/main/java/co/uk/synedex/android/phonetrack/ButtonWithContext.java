package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.Button;

/*
 * Button that supplies its own context menu info, so a context menu can tell which button it was opened for
 */
public class ButtonWithContext extends Button {
	/**
	 * One info object per button. Identity comparison then tells which button opened the menu.
	 */
	protected ButtonContextMenuInfo _contextMenuInfo = null;

	public ButtonWithContext(Context context) {
		super(context);
		_contextMenuInfo = new ButtonContextMenuInfo(this);
	}

	public ButtonWithContext(Context context, AttributeSet attrs) {
		super(context, attrs);
		_contextMenuInfo = new ButtonContextMenuInfo(this);
	}
	
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return _contextMenuInfo;
	}
	
	/**
	 * Reference equality on purpose: each button owns exactly one info instance.
	 */
	public boolean isContextView(ContextMenu.ContextMenuInfo menuInfo) {
		return menuInfo == _contextMenuInfo;
	}
	
	protected class ButtonContextMenuInfo implements ContextMenu.ContextMenuInfo {
		protected Button _button = null;
		
		protected ButtonContextMenuInfo(Button button) {
			_button = button;
		}
	}
}
