/*
 * A FrameLayout that hands out one context-menu info object, created in each constructor, so a
 * menu handler can tell by reference through isContextView whether a menu came from this layout,
 * and can reach the layout and attach properties through that object.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.FrameLayout;

public class FrameLayoutWithContext extends FrameLayout {
	
public static class FrameLayoutContextMenuInfo implements ContextMenu.ContextMenuInfo {
		
		protected FrameLayout _frameLayout = null;
		PropertySet _properties = null;
		
		protected FrameLayoutContextMenuInfo(FrameLayout frameLayout) {
			_frameLayout = frameLayout;			
			_properties = new PropertySet();	
		}
		
		public FrameLayout frameLayout() {
			return _frameLayout;
		}
		
		public PropertySet properties() {
			return _properties;
		}	
	}

	protected FrameLayoutContextMenuInfo _contextMenuInfo = null;

	public FrameLayoutWithContext(Context context, AttributeSet attrs) {
		super(context, attrs);
		_contextMenuInfo = new FrameLayoutContextMenuInfo(this);
	}
	
	public FrameLayoutWithContext(Context context) {
		super(context);	
		_contextMenuInfo = new FrameLayoutContextMenuInfo(this);		
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return _contextMenuInfo;
	}
	
    public boolean isContextView(ContextMenu.ContextMenuInfo info) {
        // Reference comparison: only the object this instance returns from getContextMenuInfo
        // matches.
        return (info == _contextMenuInfo);
    }
    
}
