// Stand-in for the page buffer of a Java spatial-index library (spatialindex.*) that is not
// served by any repository. Written from the callers.
package spatialindex.storagemanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Caches up to capacity pages of another storage manager. When full, a page chosen at random is
 * evicted, and written back first if it is dirty. Without write-through, stored pages stay dirty
 * until they are evicted or flushed.
 */
public class RandomEvictionsBuffer implements IStorageManager
{
	private static class Entry
	{
		byte[] _data;
		boolean _dirty;

		Entry(byte[] data, boolean dirty)
		{
			_data = data;
			_dirty = dirty;
		}
	}

	private IStorageManager _storageManager;
	private int _capacity;
	private boolean _writeThrough;
	private HashMap<Integer, Entry> _pages = new HashMap<Integer, Entry>();
	private Random _random = new Random();

	public RandomEvictionsBuffer(IStorageManager storageManager, int capacity, boolean writeThrough)
	{
		_storageManager = storageManager;
		_capacity = capacity;
		_writeThrough = writeThrough;
	}

	public void flush()
	{
		for (Integer id : _pages.keySet())
		{
			Entry entry = _pages.get(id);
			if (entry._dirty)
			{
				_storageManager.storeByteArray(id, entry._data);
				entry._dirty = false;
			}
		}
		_storageManager.flush();
	}

	public byte[] loadByteArray(int id)
	{
		Entry entry = _pages.get(id);
		if (entry == null)
		{
			byte[] data = _storageManager.loadByteArray(id);
			entry = new Entry(data, false);
			add(id, entry);
		}
		return entry._data;
	}

	public int storeByteArray(int id, byte[] data)
	{
		// A new page gets its id from the underlying store, so it is written at once.
		if (id == NewPage)
		{
			id = _storageManager.storeByteArray(NewPage, data);
			add(id, new Entry(data, false));
		}
		else if (_writeThrough)
		{
			_storageManager.storeByteArray(id, data);
			add(id, new Entry(data, false));
		}
		else
		{
			add(id, new Entry(data, true));
		}
		return id;
	}

	public void deleteByteArray(int id)
	{
		_pages.remove(id);
		_storageManager.deleteByteArray(id);
	}

	private void add(int id, Entry entry)
	{
		if (!_pages.containsKey(id) && _pages.size() >= _capacity)
		{
			ArrayList<Integer> ids = new ArrayList<Integer>(_pages.keySet());
			Integer victim = ids.get(_random.nextInt(ids.size()));
			Entry evicted = _pages.remove(victim);
			if (evicted._dirty)
			{
				_storageManager.storeByteArray(victim, evicted._data);
			}
		}
		_pages.put(id, entry);
	}
}
