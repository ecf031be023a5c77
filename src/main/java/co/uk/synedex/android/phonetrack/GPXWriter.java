/*
 * Writes GPX 1.1 XML as text to an output stream through a PrintWriter. Callers write header, then
 * trkpt once per point, then footer, and then call flush, since text held in the PrintWriter may
 * not reach the stream before that. Each element is built from openTag, attribute writers such as
 * lat and lon, endOpenTag, its content and closeTag.
 */
package co.uk.synedex.android.phonetrack;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**************************************************************************
 * GPXWriter
 * 
 * This is for export of tracker points only
 **************************************************************************/
public class GPXWriter
{
	private PrintWriter _writer;
	
	public GPXWriter(OutputStream out)
	{
		_writer = new PrintWriter(out);
	}
	
	public void flush()
	{
		_writer.flush();
	}
	public void openTag(String tag)
	{
		_writer.format("<%s", tag);
	}
	/**
	 * The newline flag only adds a newline after ">"; the element is still closed later by
	 * closeTag.
	 */
	public void endOpenTag(Boolean newline)
	{
		_writer.write(">");
		if(newline)
			_writer.write("\n");		
	}	
	public void closeTag(String tag)
	{
		_writer.format("</%s>\n", tag);
	}	
	
	public void header()
	{
		_writer.write("<?xml version=\"1.0\"?>\n");
		openTag("gpx");
		_writer.format(" version=\"1.1\" creator=\"https://www.app-maker.example\" xmlns=\"http://www.topografix.com/GPX/1/1\"");
		_writer.write(">\n");
	}	
	public void footer()
	{
		closeTag("gpx");
	}
	
	/*
	 * Write a tracker point
	 */
	public void trkpt(String time, double latitude, double longitude, Float altitude, Float bearing, Float speed, int satellites)
	{
		openTag("trkpt");
		lat(latitude);
		lon(longitude);
		// Attributes must come before endOpenTag closes the start tag; child elements follow in
		// the order time, ele, course, speed, sat, with null optional values left out.
		endOpenTag(true);
		time(time);
		if(altitude != null) 
			elevation(altitude);
		if(bearing != null) 
			course(bearing);
		if(speed != null) 
			speed(speed);
		satellites(satellites);
		closeTag("trkpt");
	}
	public void lat(double latitude)
	{
		// %f gives six decimals; Locale.US keeps the point as the decimal separator that GPX needs.
		_writer.format(Locale.US, " lat=\"%f\"", latitude);
	}	
	public void lon(double longitude)
	{
		_writer.format(Locale.US, " lon=\"%f\"", longitude);
	}
	public void time(String time)
	{
		openTag("time");
		endOpenTag(false);
		// The passed time must already be UTC with no zone suffix, since Z is appended to whatever
		// text is given.
		_writer.write(time + "Z"); // ISO 8601 UTC
		closeTag("time");		
	}
	public void elevation(float altitude)
	{
		openTag("ele");
		endOpenTag(false);
		// The pattern 0.# keeps at most one decimal: 123.46 becomes 123.5 and 12.0 becomes 12; the
		// US symbols keep a point as the separator.
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		_writer.write((format.format(altitude)));
		closeTag("ele");
	}
	public void course(float bearing)
	{
		openTag("course");
		endOpenTag(false);
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		_writer.write((format.format(bearing)));
		closeTag("course");
	}
	public void speed(float speed)
	{
		openTag("speed");
		endOpenTag(false);
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		_writer.write((format.format(speed)));
		closeTag("speed");		
	}
	public void satellites(int satellites)
	{
		openTag("sat");
		endOpenTag(false);
		_writer.format("%d", satellites);
		closeTag("sat");		
	}	
}
