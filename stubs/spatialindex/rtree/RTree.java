// Stand-in for the R-tree of a Java spatial-index library (spatialindex.*) that is not served by
// any repository. Written from the callers: a small R-tree kept in pages of a storage manager.
package spatialindex.rtree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import spatialindex.spatialindex.IData;
import spatialindex.spatialindex.INode;
import spatialindex.spatialindex.IShape;
import spatialindex.spatialindex.ISpatialIndex;
import spatialindex.spatialindex.IVisitor;
import spatialindex.spatialindex.Region;
import spatialindex.storagemanager.IStorageManager;
import spatialindex.storagemanager.PropertySet;

/**
 * <p>
 * An R-tree whose nodes are pages of a storage manager. A header page holds the dimension, the
 * node capacities and the root page id; its id is the tree's "IndexIdentifier".
 * </p><p>
 * Properties: "Dimension", "IndexCapacity" and "LeafCapacity" (Integer) for a new tree.
 * "IndexIdentifier" (Integer) reopens an existing tree; when it is absent a new tree is made and
 * its header page id is set there. A full node is split in two halves after sorting its entries
 * along the axis where their centres spread most. A node left empty by a deletion is removed.
 * "FillFactor" is not used, and the data bytes given to insertData are not kept: nothing reads
 * them back.
 * </p>
 */
public class RTree implements ISpatialIndex
{
	// A bounding box with a child page id (index node) or the data id (leaf)
	private static class Entry implements IData
	{
		double[] _low;
		double[] _high;
		int _id;

		Entry(double[] low, double[] high, int id)
		{
			_low = low;
			_high = high;
			_id = id;
		}

		public int getIdentifier()
		{
			return _id;
		}
	}

	private static class Node implements INode
	{
		int _page;
		// 0 for a leaf, one more for each level above
		int _level;
		ArrayList<Entry> _entries = new ArrayList<Entry>();

		Node(int page, int level)
		{
			_page = page;
			_level = level;
		}

		public boolean isLeaf()
		{
			return _level == 0;
		}
	}

	private IStorageManager _storageManager;
	private int _headerPage;
	private int _rootPage;
	private int _dimension;
	private int _indexCapacity;
	private int _leafCapacity;

	public RTree(PropertySet ps, IStorageManager sm)
	{
		_storageManager = sm;
		Integer identifier = (Integer) ps.getProperty("IndexIdentifier");
		if (identifier != null)
		{
			_headerPage = identifier;
			readHeader();
		}
		else
		{
			// This stub unboxes without a default, so a missing Dimension or capacity throws
			// NullPointerException; the library's R-tree keeps its defaults for properties left
			// out.
			_dimension = (Integer) ps.getProperty("Dimension");
			_indexCapacity = (Integer) ps.getProperty("IndexCapacity");
			// Capacities are not checked in this stub, unlike the library, which requires at least
			// 3. A capacity of 0 moves every entry of a split leaf away, and bounds then throws on
			// the empty node.
			_leafCapacity = (Integer) ps.getProperty("LeafCapacity");
			_rootPage = storeNode(new Node(IStorageManager.NewPage, 0));
			_headerPage = _storageManager.storeByteArray(IStorageManager.NewPage, headerBytes());
			ps.setProperty("IndexIdentifier", _headerPage);
		}
	}

	public void flush()
	{
		_storageManager.flush();
	}

	public void insertData(byte[] data, IShape shape, int id)
	{
		Node root = readNode(_rootPage);
		Entry[] result = insert(root, entry(shape, id));
		if (result[1] != null)
		{
			// The root was split: a new root above the two halves
			Node newRoot = new Node(IStorageManager.NewPage, root._level + 1);
			newRoot._entries.add(result[0]);
			newRoot._entries.add(result[1]);
			_rootPage = storeNode(newRoot);
			writeHeader();
		}
	}

	public boolean deleteData(IShape shape, int id)
	{
		Node root = readNode(_rootPage);
		if (!delete(root, entry(shape, id)))
		{
			return false;
		}
		// A root index node with a single child hands the root over to that child
		boolean rootChanged = false;
		while (!root.isLeaf() && root._entries.size() == 1)
		{
			_storageManager.deleteByteArray(root._page);
			_rootPage = root._entries.get(0)._id;
			root = readNode(_rootPage);
			rootChanged = true;
		}
		if (rootChanged)
		{
			writeHeader();
		}
		return true;
	}

	public void pointLocationQuery(IShape query, IVisitor v)
	{
		Entry target = entry(query, 0);
		ArrayList<Integer> pages = new ArrayList<Integer>();
		pages.add(_rootPage);
		while (!pages.isEmpty())
		{
			Node node = readNode(pages.remove(pages.size() - 1));
			v.visitNode(node);
			for (Entry e : node._entries)
			{
				if (contains(e, target))
				{
					if (node.isLeaf())
					{
						v.visitData(e);
					}
					else
					{
						pages.add(e._id);
					}
				}
			}
		}
	}

	/**
	 * Adds the entry below node and stores the node. Returns the node's entry for its parent and,
	 * if the node was split, the entry for the new sibling (else null).
	 */
	private Entry[] insert(Node node, Entry entry)
	{
		if (node.isLeaf())
		{
			node._entries.add(entry);
		}
		else
		{
			int i = chooseSubtree(node, entry);
			Entry[] result = insert(readNode(node._entries.get(i)._id), entry);
			node._entries.set(i, result[0]);
			if (result[1] != null)
			{
				node._entries.add(result[1]);
			}
		}
		Node sibling = null;
		if (node._entries.size() > (node.isLeaf() ? _leafCapacity : _indexCapacity))
		{
			sibling = split(node);
		}
		storeNode(node);
		return new Entry[] { bounds(node), (sibling != null) ? bounds(sibling) : null };
	}

	/**
	 * Removes the target (same box and id) from below node, storing the changed nodes and
	 * deleting emptied ones below node. Returns true if it was found.
	 */
	private boolean delete(Node node, Entry target)
	{
		for (int i = 0; i < node._entries.size(); i++)
		{
			Entry e = node._entries.get(i);
			if (node.isLeaf())
			{
				if (e._id == target._id && Arrays.equals(e._low, target._low) && Arrays.equals(e._high, target._high))
				{
					node._entries.remove(i);
					storeNode(node);
					return true;
				}
			}
			else if (contains(e, target))
			{
				Node child = readNode(e._id);
				if (delete(child, target))
				{
					if (child._entries.isEmpty())
					{
						_storageManager.deleteByteArray(child._page);
						node._entries.remove(i);
					}
					else
					{
						node._entries.set(i, bounds(child));
					}
					storeNode(node);
					return true;
				}
			}
		}
		return false;
	}

	// The child needing the least enlargement to take the entry; ties go to the smaller child
	private int chooseSubtree(Node node, Entry entry)
	{
		int best = 0;
		double bestEnlargement = Double.POSITIVE_INFINITY;
		double bestArea = Double.POSITIVE_INFINITY;
		for (int i = 0; i < node._entries.size(); i++)
		{
			Entry e = node._entries.get(i);
			double area = 1.0;
			double enlargedArea = 1.0;
			for (int d = 0; d < _dimension; d++)
			{
				area *= e._high[d] - e._low[d];
				enlargedArea *= Math.max(e._high[d], entry._high[d]) - Math.min(e._low[d], entry._low[d]);
			}
			double enlargement = enlargedArea - area;
			if (enlargement < bestEnlargement || (enlargement == bestEnlargement && area < bestArea))
			{
				best = i;
				bestEnlargement = enlargement;
				bestArea = area;
			}
		}
		return best;
	}

	// Moves the upper half of the node's entries, sorted along the axis of widest spread of their
	// centres, to a new stored node, which is returned
	private Node split(Node node)
	{
		int axis = 0;
		double widest = -1.0;
		for (int d = 0; d < _dimension; d++)
		{
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (Entry e : node._entries)
			{
				double centre = e._low[d] + e._high[d];
				min = Math.min(min, centre);
				max = Math.max(max, centre);
			}
			if (max - min > widest)
			{
				widest = max - min;
				axis = d;
			}
		}
		final int sortAxis = axis;
		Collections.sort(node._entries, new Comparator<Entry>()
		{
			public int compare(Entry a, Entry b)
			{
				return Double.compare(a._low[sortAxis] + a._high[sortAxis], b._low[sortAxis] + b._high[sortAxis]);
			}
		});
		Node sibling = new Node(IStorageManager.NewPage, node._level);
		int half = node._entries.size() / 2;
		sibling._entries.addAll(node._entries.subList(half, node._entries.size()));
		node._entries.subList(half, node._entries.size()).clear();
		storeNode(sibling);
		return sibling;
	}

	// The entry pointing at a node: the box around all the node's entries
	private Entry bounds(Node node)
	{
		double[] low = node._entries.get(0)._low.clone();
		double[] high = node._entries.get(0)._high.clone();
		for (Entry e : node._entries)
		{
			for (int d = 0; d < _dimension; d++)
			{
				low[d] = Math.min(low[d], e._low[d]);
				high[d] = Math.max(high[d], e._high[d]);
			}
		}
		return new Entry(low, high, node._page);
	}

	// True if the box of e contains the box of target, bounds included
	private boolean contains(Entry e, Entry target)
	{
		for (int d = 0; d < _dimension; d++)
		{
			if (target._low[d] < e._low[d] || target._high[d] > e._high[d])
			{
				return false;
			}
		}
		return true;
	}

	private Entry entry(IShape shape, int id)
	{
		// This stub does no dimension check: extra dimensions of the shape are ignored, and too
		// few throw from Region.getLow. The library's R-tree throws IllegalArgumentException for a
		// shape of another dimension.
		Region mbr = shape.getMBR();
		double[] low = new double[_dimension];
		double[] high = new double[_dimension];
		for (int d = 0; d < _dimension; d++)
		{
			low[d] = mbr.getLow(d);
			high[d] = mbr.getHigh(d);
		}
		return new Entry(low, high, id);
	}

	private byte[] headerBytes()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(_dimension);
			out.writeInt(_indexCapacity);
			out.writeInt(_leafCapacity);
			out.writeInt(_rootPage);
			out.flush();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void writeHeader()
	{
		_storageManager.storeByteArray(_headerPage, headerBytes());
	}

	private void readHeader()
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(_storageManager.loadByteArray(_headerPage)));
			_dimension = in.readInt();
			_indexCapacity = in.readInt();
			_leafCapacity = in.readInt();
			_rootPage = in.readInt();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Bad R-tree header page " + _headerPage, e);
		}
	}

	// Stores the node, on a new page if it has none yet, and returns its page id
	private int storeNode(Node node)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(node._level);
			out.writeInt(node._entries.size());
			for (Entry e : node._entries)
			{
				for (int d = 0; d < _dimension; d++)
				{
					out.writeDouble(e._low[d]);
				}
				for (int d = 0; d < _dimension; d++)
				{
					out.writeDouble(e._high[d]);
				}
				out.writeInt(e._id);
			}
			out.flush();
			node._page = _storageManager.storeByteArray(node._page, bytes.toByteArray());
			return node._page;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private Node readNode(int page)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(_storageManager.loadByteArray(page)));
			Node node = new Node(page, in.readInt());
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				double[] low = new double[_dimension];
				double[] high = new double[_dimension];
				for (int d = 0; d < _dimension; d++)
				{
					low[d] = in.readDouble();
				}
				for (int d = 0; d < _dimension; d++)
				{
					high[d] = in.readDouble();
				}
				node._entries.add(new Entry(low, high, in.readInt()));
			}
			return node;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Bad R-tree page " + page, e);
		}
	}
}
