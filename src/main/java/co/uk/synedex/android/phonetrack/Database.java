package co.uk.synedex.android.phonetrack;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Details of the database file. */
public class Database {

	/** Get the database file name. Default is an internal file.
	 * @return Database name.
	 */
	public static String filename(Context context) {
		return context.getDatabasePath("syneDex_dataset.db").getPath();
	}

	/** Get the temporary database file name.
	 * @return Temporary database name.
	 */
	public static String tempFilename(Context context) {
		return context.getDatabasePath("syneDex_dataset.tmp").getPath();
	}

	/** Get the backup file name. 
	 * @return Backup filename.
	 */
	public static String backUpFilename(Context context) {
		return FileUtils.applicationDirectory(context) + "/backup/database.db"; 
	}
	
	/** Encrypt or decrypt a file.
	 * @param source Source file.
	 * @param target Target file.
	 * @param keyString Key string.
	 * @param decrypt True to decrypt, false to encrypt.
	 * @throws IOException If an I/O error occurs.
	 */
	protected final static void copy(String source, String target, String keyString,
			boolean decrypt) throws IOException {		
		Encryption e = new Encryption(keyString);
		// The target is opened with append set to false, so any earlier contents are replaced.
		if (!FileUtils.ensureFileExists(target)) {
			throw new IOException();
		}
		InputStream sourceFile = new FileInputStream(source);		
		OutputStream targetFile = new FileOutputStream(target, false);
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];			
		int bytesRead = 0;
		do {
			bytesRead = sourceFile.read(buffer, 0, BUFFER_SIZE); 				
			// Limit the write to the number of bytes read.
			if (bytesRead > 0) {						
				// The whole buffer is processed even after a short read; only the first bytesRead
				// bytes are written.
				byte[] processed = e.encrypt(buffer, decrypt);
				targetFile.write(processed, 0, bytesRead);				
			}
		} while (bytesRead > 0);
		sourceFile.close();
		sourceFile.close();
		targetFile.flush();
		targetFile.close();
	}
	
	/** Encrypts the database and saves to the back up location.
	 * @param keyString Encryption key.
	 * @param context The application context.
	 * @throws IOException If an I/O error occurs.
	 */
	public final static void backUp(String keyString, Context context) throws IOException {		
		copy(Database.filename(context), Database.backUpFilename(context), keyString, false);
	}
	
	/** Restore a backup.
	 * @param keyString Key string.
	 * @param context The application context.
	 * @return True if the restore worked OK, otherwise false.
	 * @throws IOException If an I/O error occurs. 
	 */
	public final static boolean restore(String keyString, Context context) throws IOException {
		String tempFileName = Database.tempFilename(context);		
		// The backup is decrypted into a temporary file so the live database is replaced only
		// after the check passes.
		copy(backUpFilename(context), tempFileName, keyString, true);
		// Check format.
		InputStream backUp = new FileInputStream(tempFileName);
		byte[] buffer = new byte[6];
		int bytesRead = backUp.read(buffer, 0, buffer.length);
		backUp.close();
		// A decrypted file shorter than 6 bytes is rejected before the header check.
		if (bytesRead != buffer.length) {
			return false;
		}				
		// A valid SQLite file starts with "SQLite", so a match shows the key decrypted the file
		// correctly; on any other header the temp file is deleted and the live database is left
		// alone. A failed rename leaves the live database as it was and reports failure.
		if (new String(buffer).equals("SQLite")) {
			if (!(new File(tempFileName)).renameTo(new File(Database.filename(context)))) {
				return false;
			}
		} else {
			(new File(tempFileName)).delete();
			return false;
		}
		return true;
	}		
}
