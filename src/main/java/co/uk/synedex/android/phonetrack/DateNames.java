/*
 * Maps numeric day-of-week and month indexes to English names, shortened to three letters when
 * shortNames is true; any index outside the handled cases returns "???" instead of throwing.
 */
package co.uk.synedex.android.phonetrack;

public class DateNames
{
    public static final String dayName(int dayOfWeek, boolean shortNames)  // 0 or 7 = Sunday, 1 = Monday
    {
        switch (dayOfWeek)
        {
            case 1:  return(shortNames ? "Mon" : "Monday");
            case 2:  return(shortNames ? "Tue" : "Tuesday");
            case 3:  return(shortNames ? "Wed" : "Wednesday");
            case 4:  return(shortNames ? "Thu" : "Thursday");
            case 5:  return(shortNames ? "Fri" : "Friday");
            case 6:  return(shortNames ? "Sat" : "Saturday");
            // Both 0 and 7 give Sunday, so Sunday-first numbering (0..6) and Monday-first
            // numbering (1..7) produce the same names.
            case 0:
            case 7:  return(shortNames ? "Sun" : "Sunday");

            default: return("???");
        }
    }

    /**
     * Months are 1-based, so a zero-based month such as 0 falls through to "???".
     */
    public static final String monthName(int month, boolean shortNames)  // 1 = January
    {
        switch (month)
        {
            case 1:  return(shortNames ? "Jan" : "January");
            case 2:  return(shortNames ? "Feb" : "February");
            case 3:  return(shortNames ? "Mar" : "March");
            case 4:  return(shortNames ? "Apr" : "April");
            // May is already three letters, so shortNames does not change the result.
            case 5:  return("May");
            case 6:  return(shortNames ? "Jun" : "June");
            case 7:  return(shortNames ? "Jul" : "July");
            case 8:  return(shortNames ? "Aug" : "August");
            case 9:  return(shortNames ? "Sep" : "September");
            case 10: return(shortNames ? "Oct" : "October");
            case 11: return(shortNames ? "Nov" : "November");
            case 12: return(shortNames ? "Dec" : "December");

            default: return("???");
        }
    }
}
