// Stand-in for the PropertySet of a Java spatial-index library (spatialindex.*) that is not
// served by any repository. Written from the callers; asMap() is used by the app.
package spatialindex.storagemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Named properties. Values may be null.
 */
public class PropertySet
{
	private HashMap<String, Object> _properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value)
	{
		_properties.put(name, value);
	}

	/** Returns null for an unknown name. */
	public Object getProperty(String name)
	{
		return _properties.get(name);
	}

	/** The properties themselves, not a copy. */
	public Map<String, Object> asMap()
	{
		return _properties;
	}
}
