/*
 * Generic tree node holding a data value and an ordered, mutable list of child nodes. Nothing
 * stops the same node from being added under two parents. nodeCount, parent and flatten recurse
 * depth-first in pre-order: a node comes before its children, and children follow list order.
 * visit uses a shared NodePosition counter to find the node at a given pre-order index, which is
 * the same order flatten produces. equals and hashCode compare data only.
 */
package co.uk.synedex.android.phonetrack;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <T> data type of your node
 */
public class TreeNode<T>
{
        public T data;
        /**
         * removeChildren assigns a new list rather than clearing this one, so a list obtained
         * earlier from getChildren keeps its old contents.
         */
        public List<TreeNode<T>> children;

        public TreeNode()
        {
                children = new ArrayList<TreeNode<T>>();
        }

        public TreeNode(T data)
        {
                this();
                setData(data);
        }

        /**
         * @return all children of current node
         */
        public List<TreeNode<T>> getChildren()
        {
                return this.children;
        }

        /**
         * @return number of children to current node
         */
        public int getNumberOfChildren()
        {
                return getChildren().size();
        }

        /**
         * Counts this node plus all of its descendants. A leaf gives 1, and a root with two leaf
         * children gives 3.
         */
        public int nodeCount()
        {
        	int count = 1;
        	for ( int i=0; i<getNumberOfChildren(); i++ )
        		count = count + getChildAt(i).nodeCount();
        	
        	return count;
        }
        
        /**
         * Searches the subtree below this node for the parent of node, matching by reference (==),
         * depth-first. It returns null when node is this node itself or is not found.
         */
        public TreeNode<T> parent( TreeNode<T> node )
        {
        	TreeNode<T> parent = null;
        	for ( int i=0; i<getNumberOfChildren(); i++ )
        	{
        		if ( getChildAt(i) == node )
        			return this;
     
        		parent = getChildAt(i).parent(node);
        		if ( parent != null )
        			return parent;
        	}
        	// Reached only when no child matched, so the value here is null.
        	return parent;
        }
        
        public boolean hasChildren() {
                return (getNumberOfChildren() > 0);
        }

        /**
         * Keeps the caller's list by reference, so later changes made through either side are
         * shared.
         */
        public void setChildren(List<TreeNode<T>> children)
        {
                this.children = children;
        }

        /**
         * Adds a child to the list of children for this node
         * 
         * @param child
         *            - a node that will be added as child
         */
        public void addChild(TreeNode<T> child)
        {
                this.children.add(child);
        }

        public void addChildAt(int index, TreeNode<T> child)
                        throws IndexOutOfBoundsException
        {
                children.add(index, child);
        }

        public void removeChildren()
        {
                this.children = new ArrayList<TreeNode<T>>();
        }

        public void removeChildAt(int index) throws IndexOutOfBoundsException
        {
                children.remove(index);
        }
        
        public TreeNode<T> getChildAt(int index) throws IndexOutOfBoundsException
        {
                return children.get(index);
        }

        /**
         * Appends nodes in pre-order, so a node's index in the list equals the position that visit
         * counts.
         */
        public void flatten( ArrayList<TreeNode<T>> nodes )
        {
        	nodes.add(this);
        	for ( int i=0; i<getNumberOfChildren(); i++ )
        		getChildAt(i).flatten( nodes );
        }
        
        /**
         * Each node compares the shared count with pos; if they differ, it increments the count
         * and recurses into its children. Starting from NodePosition(0) at a root A with children
         * B (which has child C) and D, the positions are A=0, B=1, C=2, D=3. It returns null when
         * pos is past the last node, and nodepos stays advanced, so reuse needs set.
         */
        public TreeNode<T> visit( int pos, NodePosition nodepos )
        {
              if ( nodepos.get() == pos )
              {
            	  return this;
              }
              else
              {
            	  nodepos.inc();
            	  for ( int i=0; i<getNumberOfChildren(); i++ )
            	  {
            		  TreeNode<T> rtn = getChildAt(i).visit(pos,nodepos); 
            		  if (  rtn != null )
            			  return rtn;
            	  }
            	  return null;
              }
        }
        
        public T getData()
        {
                return this.data;
        }

        public void setData(T data)
        {
                this.data = data;
        }

        @Override
        public String toString()
        {
                // Throws NullPointerException when data is null, as do equals, hashCode and
                // toStringVerbose.
                return getData().toString();
        }

        /**
         * Compares data only and ignores children. Because it takes a TreeNode parameter, it is an
         * overload of equals and is chosen only where the argument's static type is TreeNode.
         */
        public boolean equals( TreeNode<T> t )
        {
        	return t.getData().equals(getData());
        }
        
        public int hashCode()
        {
        	return getData().hashCode();
        }
        
        public String toStringVerbose() {
                String Rtn = getData().toString() + ":[";
                for (TreeNode<T> child : getChildren()) {
                        Rtn += child.getData().toString() + ", ";
                }
                // Removes the trailing ", " after the last child, for example "A:[B, D, " becomes
                // "A:[B, D" before "]" is added. A node with no children gives "A:[]".
                Rtn = Rtn.replaceFirst(", $", "");
                Rtn += "]";
                return Rtn;
        }
        
        
        /**
         * A mutable counter passed by reference through visit, so every level of the recursion
         * shares one count.
         */
        public static class NodePosition
        {
        	int _pos;
        	
        	public NodePosition( int pos )
        	{
        		_pos = pos;
        	}
        	
        	public int get()
        	{
        		return _pos;
        	}
        	
        	public void set( int pos )
        	{
        		_pos = pos;
        	}
        	
        	public void inc()
        	{
        		_pos++;
        	}
        }
}
