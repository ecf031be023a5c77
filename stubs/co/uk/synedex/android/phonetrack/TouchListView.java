// Stand-in for a discontinued third-party drag-and-drop ListView that is not served by any
// repository. Small own version: no floating drag image and no remove gesture.
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * <p>
 * A ListView whose rows can be reordered by dragging. A touch that starts on a row and moves
 * further than the touch slop drags that row; releasing it over another row calls
 * DropListener.drop(from, to) with the adapter positions. Releasing outside the rows drops
 * nothing.
 * </p><p>
 * While a row is dragged the list does not scroll with the finger; it scrolls by itself when
 * the finger is near its top or bottom edge.
 * </p>
 */
public class TouchListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	public interface RemoveListener
	{
		void remove(int which);
	}

	private DropListener _dropListener = null;
	// No gesture removes a row, so this is never called
	private RemoveListener _removeListener = null;
	private int _touchSlop;
	private int _dragFrom = INVALID_POSITION;
	private float _downY;
	private boolean _dragging = false;

	public TouchListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l)
	{
		_dropListener = l;
	}

	public void setRemoveListener(RemoveListener l)
	{
		_removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (_dropListener != null)
		{
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				_dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
				_downY = ev.getY();
				_dragging = false;
			}
			else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsDrag(ev))
			{
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (_dropListener != null && _dragFrom != INVALID_POSITION)
		{
			switch (ev.getActionMasked())
			{
				case MotionEvent.ACTION_MOVE:
					if (_dragging || startsDrag(ev))
					{
						int edge = getHeight() / 8;
						if (ev.getY() < edge)
						{
							smoothScrollBy(-edge, 50);
						}
						else if (ev.getY() > getHeight() - edge)
						{
							smoothScrollBy(edge, 50);
						}
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (_dragging)
					{
						int from = _dragFrom;
						int to = pointToPosition((int) ev.getX(), (int) ev.getY());
						_dragging = false;
						_dragFrom = INVALID_POSITION;
						if (to != INVALID_POSITION && to != from)
						{
							_dropListener.drop(from, to);
						}
						return true;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					_dragging = false;
					_dragFrom = INVALID_POSITION;
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	// Starts the drag once the touch has moved past the slop; the list then forgets the touch
	private boolean startsDrag(MotionEvent ev)
	{
		if (_dragFrom == INVALID_POSITION || Math.abs(ev.getY() - _downY) <= _touchSlop)
		{
			return false;
		}
		_dragging = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
