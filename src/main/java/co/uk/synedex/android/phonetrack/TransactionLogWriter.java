/*
 * Writes a database transaction log as a small XML document through a PrintWriter that wraps the
 * caller's Writer. export writes the XML declaration and the root element, then walks the cursor
 * obtained from the database accessor. It hands each row to transaction, which writes one child
 * element per column through intElement and stringElement. It then closes the cursor and the root
 * element and flushes. Progress goes to the Callbacks object given to the constructor.
 */
package co.uk.synedex.android.phonetrack;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.Writer;

public class TransactionLogWriter 
{
	private static final String TRANSACTION_LOG_TAG  = "TransactionLog";
	private static final String TRANSACTION_TAG      = "Transaction";
	private static final String AFTER_TAG            = "after";
	private static final String BEFORE_TAG           = "before";
	private static final String DATE_TIME_TAG		 = "dateTime";
	private static final String ID_TAG			     = "id";
	private static final String OBJECT_TYPE_TAG		 = "objectType";
	private static final String TYPE_TAG			 = "type";

	/**
	 * Char-array forms of the tag names; openTag, closeTag and the element helpers write them
	 * whole.
	 */
	private static final char[] _transactionLogTag = TRANSACTION_LOG_TAG.toCharArray();
	private static final char[] _transactionTag    = TRANSACTION_TAG.toCharArray();
	private static final char[] _afterTag          = AFTER_TAG.toCharArray();
	private static final char[] _beforeTag         = BEFORE_TAG.toCharArray();
	private static final char[] _dateTimeTag       = DATE_TIME_TAG.toCharArray();
	private static final char[] _idTag        	   = ID_TAG.toCharArray();
	private static final char[] _objectTypeTag     = OBJECT_TYPE_TAG.toCharArray();
	private static final char[] _typeTag     	   = TYPE_TAG.toCharArray();
	private static final char[] _closeTagPrefix    = "</".toCharArray();
	/**
	 * Every closing tag ends with a newline, so each element, leaf or container, finishes its own
	 * line.
	 */
	private static final char[] _closeTagSuffix    = ">\n".toCharArray();
	
	private PrintWriter _writer;
	private TransactionLogWriter.Callbacks _callbacks;
	
    public TransactionLogWriter( Writer writer, TransactionLogWriter.Callbacks callbacks )
    {
    	_writer = new PrintWriter( writer );
    	_callbacks = callbacks;
    }
    
    public void flush()
    {
    	_writer.flush();
    }
    
    /**
     * Writes only "<tag" and leaves the start tag open; every caller here follows it with
     * endOpenTag.
     */
    public void openTag( char[] tag )
    {
    	_writer.write('<');
    	_writer.write( tag );
    }
    
    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed. Container elements pass true so their children start on a new line; leaf elements
     * pass false so the value sits between the tags.
     */
    public void endOpenTag( Boolean newline )
    {
    	_writer.write('>');
    	if ( newline )
    		_writer.write('\n');
    }
    
    public void closeTag( char[] tag )
    {
    	_writer.write( _closeTagPrefix );
    	_writer.write( tag );
    	_writer.write( _closeTagSuffix );
    }
        
    public void intElement( int i, char[] tag )
    {
    	openTag( tag );
    	endOpenTag( false );
    	_writer.print( i );
    	closeTag( tag );
    }
    
    public void stringElement( String s, char[] tag )
    {
    	openTag( tag );
    	endOpenTag( false );
    	// htmlEncode escapes markup characters in the value so the text cannot break the XML
    	// structure.
    	_writer.print( TextUtils.htmlEncode(s) );
    	closeTag( tag );
    }
	    
    /**
     * Reads the current row by column position: 0 id, 1 date-time, 2 type, 3 object type, 4
     * before, 5 after, so the cursor's column order must match. Before and after are written only
     * when they are not SQL NULL, so those elements may be absent.
     */
    public void transaction( Cursor transactionCursor )
    {   
    	openTag( _transactionTag );
    	endOpenTag( true );
		
    	intElement( transactionCursor.getInt(0), _idTag );
    	stringElement( transactionCursor.getString(1), _dateTimeTag );
    	stringElement( transactionCursor.getString(2), _typeTag );
    	stringElement( transactionCursor.getString(3), _objectTypeTag );
    	if ( ! transactionCursor.isNull(4) )
    		 stringElement( transactionCursor.getString(4), _beforeTag );
    	if ( ! transactionCursor.isNull(5) )
    		 stringElement( transactionCursor.getString(5), _afterTag );
    	
    	closeTag( _transactionTag );
    }
         
    public int export( DatabaseAccessor dbAccessor )
    {
 		_writer.write( "<?xml version=\"1.0\"?>\n" );
		openTag( _transactionLogTag );
    	endOpenTag( true );
    	Cursor transactionLogCursor = dbAccessor.getTransactionLogCursor();
    	// count is the divisor in the progress percentage; it is only used inside the moveToFirst
    	// branch, so an empty log never divides by zero.
    	int count = transactionLogCursor.getCount();
    	if ( transactionLogCursor.moveToFirst() )
        {  
        	int cur = 0;
        	int counter = 0;
        	do 
        	{
        		transaction( transactionLogCursor );
        		// Worked case for count 250: count/100 is 2, so the check first passes on the
        		// third row (cur 2), reporting 2*100/250 = 0, and then passes on every third row
        		// after that. With fewer than 100 rows count/100 is 0, so every row reports.
        		if (counter++ >= count/100 )
        		{
        			counter = 0;
        			// The percentage counts the rows written before this one, so it never reaches
        			// 100; the highest value is (count-1)*100/count.
        			_callbacks.notifyProgress( cur*100/count );
        		}
        		cur++;
        	}
        	while ( transactionLogCursor.moveToNext() );  
        }
    	dbAccessor.closeCursor( transactionLogCursor );
    	
    	closeTag( _transactionLogTag );
    	_writer.flush();
    	// Returns the cursor's row count, which equals the number of Transaction elements written.
    	return count;
    }
    
	/**
	 * Receives percentages from export on the thread that called export.
	 */
	public interface Callbacks
	{
		void notifyProgress( int progress );
	}	
}
