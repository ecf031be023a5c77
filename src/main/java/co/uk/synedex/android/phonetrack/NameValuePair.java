/*
 * A name and a value, where toString gives only the name, so anything that displays it through
 * toString shows the name.
 */
package co.uk.synedex.android.phonetrack;

public class NameValuePair {
    String _name = null;
    String _value = null;
    public NameValuePair(String name, String value) {
        _name = name;
        _value = value;
    }
    public String name() { return _name; }
    public String value() { return _value; }
    public String toString() { return _name; }
}
