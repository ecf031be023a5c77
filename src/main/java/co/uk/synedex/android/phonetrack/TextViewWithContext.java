/*
 * A text view that hands out one fixed context-menu info object, so a menu handler can tell by
 * identity whether a menu came from this view.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.TextView;

public class TextViewWithContext extends TextView
{
	protected TextViewContextMenuInfo _contextMenuInfo = null;
	
	public TextViewWithContext(Context context)
	{
		super(context);
		_contextMenuInfo = new TextViewContextMenuInfo(this);
	}
	
	public TextViewWithContext(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		_contextMenuInfo = new TextViewContextMenuInfo(this);
	}
	
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		return _contextMenuInfo;
	}
	
	public boolean isContextView(ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		// A reference comparison is enough because getContextMenuInfo always returns the single
		// instance made in the constructor.
		return contextMenuInfo == _contextMenuInfo;
	}
	
	protected class TextViewContextMenuInfo implements ContextMenu.ContextMenuInfo
	{
		protected TextView _textView = null;
		
		protected TextViewContextMenuInfo(TextView textView)
		{
			_textView = textView;
		}
	}
}
