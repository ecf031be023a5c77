/*
 * Writes an XML export of tracking and expense data through one PrintWriter shared by every
 * method. Small helpers emit tags and typed elements, and each per-row method reads fixed column
 * positions from a Cursor the caller has already moved to a row. exportDatabase drives the whole
 * export: it writes the root element and the locale and device details, then the rows of each
 * table in turn. It reports progress through Callbacks and finally closes the root and flushes.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Locale;

public class SyneDexDataWriter {

  /**
   * Receives percentages during the record loops of exportDatabase, so it must be non-null
   * whenever an exported log has rows.
   */
  private Callbacks _callbacks;
  /**
   * PrintWriter reports write failures only through checkError, so no IOException reaches the
   * callers of these methods.
   */
  private PrintWriter _writer;

  public interface Callbacks {
    public void notifyProgress(int percent);
  }

  public SyneDexDataWriter(Writer writer, Callbacks callbacks) {
    _writer = new PrintWriter(writer);
    _callbacks = callbacks;
  }

  public void flush() {
    _writer.flush();
  }

  /**
   * Leaves the start tag open so attributes can follow, as header does with version. It must be
   * paired with endOpenTag or a literal '>'.
   */
  public void openTag(char[] tag) {
    _writer.write('<');
    _writer.write(tag);
  }

  /**
   * Container elements pass true so their children start on the next line. Single-value elements
   * pass false so the value sits right after the tag.
   */
  public void endOpenTag(Boolean newline) {
    _writer.write('>');
    if (newline) {
      _writer.write('\n');
    }
  }

  /**
   * The suffix includes a newline, so every closed element ends its own line.
   */
  public void closeTag(char[] tag) {
    _writer.write(_closeTagPrefix);
    _writer.write(tag);
    _writer.write(_closeTagSuffix);
  }

  /**
   * Writes a declaration naming utf-8 and a root carrying a version attribute, and is paired with
   * footer. exportDatabase writes its own declaration and root and uses neither.
   */
  public void header() {
    _writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    openTag(_syneDexDataTag);
    _writer.format(" version=\"1.1\"");
    _writer.write('>');
    _writer.write('\n');
  }

  public void footer() {
    closeTag(_syneDexDataTag);
  }

  public void intElement(int val, char[] tag) {
    openTag(tag);
    endOpenTag(false);
    _writer.print(val);
    closeTag(tag);
  }

  /**
   * Locale.US keeps '.' as the decimal separator whatever the device locale is. For example,
   * 12.345f with 1 decimal place prints "12.3".
   */
  public void floatElement(float val, int decimalPlaces, char[] tag) {
    openTag(tag);
    endOpenTag(false);
    _writer.print(String.format(Locale.US, "%." + decimalPlaces + "f", val));
    closeTag(tag);
  }

  /**
   * htmlEncode escapes markup characters such as <, > and &, so free text cannot break the element
   * structure.
   */
  public void stringElement(String val, char[] tag) {
    openTag(tag);
    endOpenTag(false);
    _writer.print(TextUtils.htmlEncode(val));
    closeTag(tag);
  }

  /**
   * Each value is escaped, and then its commas become "[comma]", so the single comma written
   * between them is the only separator. For example, "a,b" and "c" give "a[comma]b,c".
   */
  public void attrPairElement(String val1, String val2, char[] tag) {
    openTag(tag);
    endOpenTag(false);
    _writer.print(TextUtils.htmlEncode(val1).replaceAll(",", "[comma]")
        + ","
        + TextUtils.htmlEncode(val2).replaceAll(",", "[comma]"));
    closeTag(tag);
  }

  /**
   * Five decimal places. For example, 51.501234 prints "51.50123".
   */
  public void latLong(Double val) {
    _writer.print(String.format(Locale.US, "%.5f", val));
  }

  /**
   * Reads column 0 as the id, 1 as the date-time, 2 and 3 as coordinates, and 4 to 7 as
   * one-decimal floats. Columns 8 and 9 are optional and are written only when not null.
   */
  public void positionRecord(Integer logId, Cursor rec) {
    openTag(_positionRecordTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _idTag);
    intElement(logId, _logIdTag);
    stringElement(rec.getString(1), _dateTimeTag);
    openTag(_coordsTag);
    endOpenTag(false);
    latLong(rec.getDouble(2));
    _writer.print(',');
    latLong(rec.getDouble(3));
    closeTag(_coordsTag);
    floatElement(rec.getFloat(4), 1, _elevationTag);
    floatElement(rec.getFloat(5), 1, _distanceTag);
    floatElement(rec.getFloat(6), 1, _speedTag);
    floatElement(rec.getFloat(7), 1, _headingTag);
    if (!rec.isNull(8)) {
      intElement(rec.getInt(8), _nSatellitesTag);
    }
    if (!rec.isNull(9)) {
      stringElement(rec.getString(9), _tagTag);
    }
    closeTag(_positionRecordTag);
  }

  public void journeyLeg(Integer logId, Cursor rec) {
    openTag(_journeyLegTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _idTag);
    // A start record in the exported log is written by id. A record from another log is written as
    // a date-time, because exportDatabase writes position records for posLogId only, so that id
    // would not appear in the file.
    if (rec.getInt(2) == logId) {
      intElement(rec.getInt(1), _startPosRecIdTag);
    } else {
      stringElement(rec.getString(3), _startDateTimeTag);
    }
    // The end record follows the same rule, using columns 4 to 6.
    if (rec.getInt(5) == logId) {
      intElement(rec.getInt(4), _endPosRecIdTag);
    } else {
      stringElement(rec.getString(6), _endDateTimeTag);
    }
    floatElement(rec.getFloat(7), 1, _distanceTag);
    floatElement(rec.getFloat(8), 1, _averageSpeedTag);
    if (!rec.isNull(9)) {
      stringElement(rec.getString(9), _typeTag);
    }
    if (!rec.isNull(10)) {
      stringElement(rec.getString(10), _useTag);
    }
    if (!rec.isNull(11)) {
      stringElement(rec.getString(11), _descriptionTag);
    }
    // The rate pair is written only when both of its columns are non-null, and the same holds for
    // the time rate below.
    if (!rec.isNull(12) && !rec.isNull(13)) {
      attrPairElement(rec.getString(12), rec.getString(13), _distanceRateTag);
    }
    if (!rec.isNull(14) && !rec.isNull(15)) {
      attrPairElement(rec.getString(14), rec.getString(15), _timeRateTag);
    }
    if (!rec.isNull(16)) {
      stringElement(rec.getString(16), _timeZoneTag);
    }
    closeTag(_journeyLegTag);
  }

  /**
   * Uses the same id-or-date-time rule as journeyLeg for its start and end records, but with no
   * distance or speed columns. Its optional fields are in columns 7 to 11.
   */
  public void journeyStop(Integer logId, Cursor rec) {
    openTag(_journeyStopTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _idTag);
    if (rec.getInt(2) == logId) {
      intElement(rec.getInt(1), _startPosRecIdTag);
    } else {
      stringElement(rec.getString(3), _startDateTimeTag);
    }
    if (rec.getInt(5) == logId) {
      intElement(rec.getInt(4), _endPosRecIdTag);
    } else {
      stringElement(rec.getString(6), _endDateTimeTag);
    }
    if (!rec.isNull(7)) {
      stringElement(rec.getString(7), _typeTag);
    }
    if (!rec.isNull(8)) {
      stringElement(rec.getString(8), _descriptionTag);
    }
    if (!rec.isNull(9) && !rec.isNull(10)) {
      attrPairElement(rec.getString(9), rec.getString(10), _timeRateTag);
    }
    if (!rec.isNull(11)) {
      stringElement(rec.getString(11), _timeZoneTag);
    }
    closeTag(_journeyStopTag);
  }

  public void journey(Cursor rec) {
    openTag(_journeyTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _idTag);
    if (!rec.isNull(1)) {
      stringElement(rec.getString(1), _descriptionTag);
    }
    closeTag(_journeyTag);
  }

  /**
   * Links the exported position log to the journey in column 0 of the current row.
   */
  public void positionLogJourney(Integer logId, Cursor rec) {
    openTag(_positionLogJourneyTag);
    endOpenTag(true);
    intElement(logId, _posLogIdTag);
    intElement(rec.getInt(0), _journeyIdTag);
    closeTag(_positionLogJourneyTag);
  }

  /**
   * Columns 0 and 1 are the journey id and the leg id, and journeyJourneyStop reads the journey id
   * and stop id the same way.
   */
  public void journeyJourneyLeg(Cursor rec) {
    openTag(_journeyJourneyLegTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _journeyIdTag);
    intElement(rec.getInt(1), _journeyLegIdTag);
    closeTag(_journeyJourneyLegTag);
  }

  public void journeyJourneyStop(Cursor rec) {
    openTag(_journeyJourneyStopTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _journeyIdTag);
    intElement(rec.getInt(1), _journeyStopIdTag);
    closeTag(_journeyJourneyStopTag);
  }

  /**
   * The amount is written with two decimals, and coordinates only when both columns 4 and 5 are
   * non-null.
   */
  public void expenseRecord(Cursor rec) {
    openTag(_expenseRecordTag);
    endOpenTag(true);
    intElement(rec.getInt(0), _idTag);
    stringElement(rec.getString(1), _dateTimeTag);
    stringElement(rec.getString(2), _currencyCodeTag);
    floatElement(rec.getFloat(3), 2, _amountTag);
    if (!rec.isNull(4) && !rec.isNull(5)) {
      openTag(_coordsTag);
      endOpenTag(false);
      latLong(rec.getDouble(4));
      _writer.print(',');
      latLong(rec.getDouble(5));
      closeTag(_coordsTag);
    }
    if (!rec.isNull(6)) {
      stringElement(rec.getString(6), _positionTagTag);
    }
    if (!rec.isNull(7)) {
      stringElement(rec.getString(7), _typeTag);
    }
    if (!rec.isNull(8)) {
      stringElement(rec.getString(8), _descriptionTag);
    }
    if (!rec.isNull(9)) {
      stringElement(rec.getString(9), _timeZoneTag);
    }
    closeTag(_expenseRecordTag);
  }

  public void expenseLogRecord(Integer logId, Cursor rec) {
    openTag(_expenseLogRecordTag);
    endOpenTag(true);
    intElement(logId, _expenseLogIdTag);
    intElement(rec.getInt(0), _expenseRecIdTag);
    closeTag(_expenseLogRecordTag);
  }

  /**
   * Writes one position log and its journeys, legs and stops when posLogId is non-null, and one
   * expense log when expenseLogId is non-null. The log elements come before the rows that refer to
   * them.
   */
  public void exportDatabase(Integer posLogId, Integer expenseLogId, DatabaseAccessor db, Context ctx) {
    //FIXME: Proper encoding for header.
    _writer.write("<?xml version=\"1.0\"?>\n");
    openTag(_syneDexDataTag);
    endOpenTag(true);
    // The preferences are read here only for the distance unit.
    PreferencesAccessor props = new PreferencesAccessor(ctx);
    // Device details are written only when Info reports valid values. The locale elements below
    // are always written.
    if (Info.isValid()) {
      stringElement(Info.packageVersion, _packageVersionTag);
      stringElement(Info.androidVersion, _androidVersionTag);
      stringElement(Info.deviceManufacturer, _deviceManufacturerTag);
      stringElement(Info.deviceModel, _deviceModelTag);
    }
    Locale loc = Locale.getDefault();
    stringElement(loc.toString(), _localeTag);
    stringElement(loc.getISO3Country(), _countryCodeTag);
    stringElement(loc.getISO3Language(), _languageCodeTag);
    String currencyCode = LocaleSpecific.getCurrencyCode();
    stringElement(currencyCode, _currencyCodeTag);
    stringElement(props.getDistanceUnits(false), _distanceUnitTag);
    if (posLogId != null) {
      openTag(_positionLogTag);
      endOpenTag(true);
      intElement(posLogId, _idTag);
      String src = db.getStringFieldById("source", posLogId, "PositionLog");
      stringElement(src, _sourceTag);
      closeTag(_positionLogTag);
      Cursor rec = db.getPositionRecordCursor(posLogId);
      // The total row count is the basis for the progress percentages.
      int nRec = rec.getCount();
      if (rec.moveToFirst()) {
        int progBatchCnt = 0;
        int i = 0;
        do {
          positionRecord(posLogId, rec);
          // With nRec = 250, nRec / 100 is 2, so progress is reported at i = 0, 3, 6 and so on.
          // With fewer than 100 rows the threshold is 0, so every row reports.
          if (progBatchCnt >= nRec / 100) {
            _callbacks.notifyProgress(i * 100 / nRec);
            progBatchCnt = 0;
          } else {
            progBatchCnt++;
          }
          i++;
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
      // The journey cursor is walked twice, rewound by moveToFirst, so all Journey elements come
      // before any PositionLogJourney link.
      rec = db.getJourneyCursor(posLogId);
      if (rec.moveToFirst()) {
        do {
          journey(rec);
        } while (rec.moveToNext());
      }
      if (rec.moveToFirst()) {
        do {
          positionLogJourney(posLogId, rec);
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
      // Legs, stops and then their journey links each use a fresh cursor, and each cursor is
      // closed before the next query replaces rec.
      rec = db.getJourneyLegCursor(posLogId);
      if (rec.moveToFirst()) {
        do {
          journeyLeg(posLogId, rec);
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
      rec = db.getJourneyStopCursor(posLogId);
      if (rec.moveToFirst()) {
        do {
          journeyStop(posLogId, rec);
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
      rec = db.getJourneyJourneyLegCursor(posLogId);
      if (rec.moveToFirst()) {
        do {
          journeyJourneyLeg(rec);
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
      rec = db.getJourneyJourneyStopCursor(posLogId);
      if (rec.moveToFirst()) {
        do {
          journeyJourneyStop(rec);
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
    }
    if (expenseLogId != null) {
      openTag(_expenseLogTag);
      endOpenTag(true);
      intElement(expenseLogId, _idTag);
      closeTag(_expenseLogTag);
      // Expense progress uses the same batching as the position records above.
      Cursor rec = db.getExpenseRecordCursor(expenseLogId);
      int nRec = rec.getCount();
      if (rec.moveToFirst()) {
        int progBatchCnt = 0;
        int i = 0;
        do {
          expenseRecord(rec);
          // Each expense record is followed straight away by its link to the expense log.
          expenseLogRecord(expenseLogId, rec);
          if (progBatchCnt >= nRec / 100) {
            _callbacks.notifyProgress(i * 100 / nRec);
            progBatchCnt = 0;
          } else {
            progBatchCnt++;
          }
          i++;
        } while (rec.moveToNext());
      }
      db.closeCursor(rec);
    }
    // Closing the root and flushing push all the output to the underlying Writer.
    closeTag(_syneDexDataTag);
    _writer.flush();
  }

  // Constant strings containing tag names.
  private static final char[] _expenseLogTag = "ExpenseLog".toCharArray();
  private static final char[] _expenseLogRecordTag = "ExpenseLogRecord".toCharArray();
  private static final char[] _expenseRecordTag = "ExpenseRecord".toCharArray();
  private static final char[] _journeyTag = "Journey".toCharArray();
  private static final char[] _journeyJourneyLegTag = "JourneyJourneyLeg".toCharArray();
  private static final char[] _journeyJourneyStopTag = "JourneyJourneyStop".toCharArray();
  private static final char[] _journeyLegTag = "JourneyLeg".toCharArray();
  private static final char[] _syneDexDataTag = "SyneDexData".toCharArray();
  private static final char[] _journeyStopTag = "JourneyStop".toCharArray();
  private static final char[] _positionLogJourneyTag = "PositionLogJourney".toCharArray();
  private static final char[] _positionLogTag = "PositionLog".toCharArray();
  private static final char[] _positionRecordTag = "PositionRecord".toCharArray();
  // Constant strings containing tag attribute names.
  private static final char[] _amountTag = "amount".toCharArray();
  private static final char[] _androidVersionTag = "androidVersion".toCharArray();
  private static final char[] _averageSpeedTag = "averageSpeed".toCharArray();
  private static final char[] _coordsTag = "coords".toCharArray();
  private static final char[] _countryCodeTag = "countryCode".toCharArray();
  private static final char[] _currencyCodeTag = "currencyCode".toCharArray();
  private static final char[] _dateTimeTag = "dateTime".toCharArray();
  private static final char[] _descriptionTag = "description".toCharArray();
  private static final char[] _deviceManufacturerTag = "deviceManufacturer".toCharArray();
  private static final char[] _deviceModelTag = "deviceModel".toCharArray();
  private static final char[] _distanceTag = "distance".toCharArray();
  private static final char[] _distanceRateTag = "distanceRate".toCharArray();
  private static final char[] _distanceUnitTag = "distanceUnit".toCharArray();
  private static final char[] _elevationTag = "elevation".toCharArray();
  private static final char[] _endDateTimeTag = "endDateTime".toCharArray();
  private static final char[] _endPosRecIdTag = "endPosRecId".toCharArray();
  private static final char[] _expenseLogIdTag = "expenseLogId".toCharArray();
  private static final char[] _expenseRecIdTag = "expenseRecId".toCharArray();
  private static final char[] _headingTag = "heading".toCharArray();
  private static final char[] _idTag = "id".toCharArray();
  private static final char[] _languageCodeTag = "languageCode".toCharArray();
  private static final char[] _localeTag = "locale".toCharArray();
  private static final char[] _logIdTag = "logId".toCharArray();
  private static final char[] _packageVersionTag = "packageVersion".toCharArray();
  private static final char[] _posLogIdTag = "posLogId".toCharArray();
  private static final char[] _positionTagTag = "positionTag".toCharArray();
  private static final char[] _journeyIdTag = "journeyId".toCharArray();
  private static final char[] _journeyLegIdTag = "journeyLegId".toCharArray();
  private static final char[] _journeyStopIdTag = "journeyStopId".toCharArray();
  private static final char[] _nSatellitesTag = "nSatellites".toCharArray();
  private static final char[] _sourceTag = "source".toCharArray();
  private static final char[] _speedTag = "speed".toCharArray();
  private static final char[] _startDateTimeTag = "startDateTime".toCharArray();
  private static final char[] _startPosRecIdTag = "startPosRecId".toCharArray();
  private static final char[] _tagTag = "tag".toCharArray();
  private static final char[] _timeRateTag = "timeRate".toCharArray();
  private static final char[] _timeZoneTag = "timeZone".toCharArray();
  private static final char[] _typeTag = "type".toCharArray();
  private static final char[] _useTag = "use".toCharArray();
  /**
   * These are shared by closeTag for every element.
   */
  private static final char[] _closeTagPrefix = "</".toCharArray();
  private static final char[] _closeTagSuffix = ">\n".toCharArray();

}
