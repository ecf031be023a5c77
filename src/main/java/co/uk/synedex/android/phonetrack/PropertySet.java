package co.uk.synedex.android.phonetrack;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class implements a collection of properties which are used
 * to set values against constraints, such as a filter.
 * 
 * PropertySet propertySet = new PropertySet();
 * propertySet.set("a", 52);
 * propertySet.set("b", 54);
 * ...
 * propertySet.get("a");
 * 
 */
public class PropertySet {
	
	// Members
	private Hashtable<String, Object> _hashTable = new Hashtable<String, Object>();
	
	/** Return the count of properties. */
	public int size(){
		return _hashTable.size();
	}
	
	/** Return the property keys. */
	public Enumeration<String> keys() {
		return _hashTable.keys();
	}
	
	/** Return the value of the named property. */
	public Object get(String name){
		// Returns null for an unknown name.
		return _hashTable.get(name);
	}
	
	/** Set the property.  */
	public void set(String name, Object value){
		// Hashtable rejects null names and values, so passing null to set throws
		// NullPointerException.
		_hashTable.put(name, value);
	}
	
	/** Unset the property. */
	public void unset(String name){
		_hashTable.remove(name);
	}	
	
	/** Return the properties as a map. */
	public Map<String, Object> asMap(){
		// Returns the live table, so changes made through the map also change this set.
		return _hashTable;
	}
}
