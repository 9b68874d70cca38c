/*
 * Static date helpers: getConvertDate turns a timestamp into an elapsed-time phrase measured
 * against now, and getDate turns a year-month-day string into a weekday name.
 */
package tow.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TowUtils {
		
	public static String getConvertDate(String str_date) {
		DateFormat dF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d = new Date();		
		
		// Dashes become slashes to fit the parse pattern, then a "/00/" month becomes "/06/"; only
		// the month can match, since the day is followed by a space.
		str_date = str_date.replace("-", "/");
		str_date = str_date.replace("/00/", "/06/");
		
		
		// Now is formatted and then parsed with the same pattern, so both ends drop milliseconds.
		String str_d = dF.format(d);
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
		
		String result = "ข้อมูลผิดพลาด";
		
		try {
			
			DateTime start = formatter.parseDateTime(str_date);
			DateTime end = formatter.parseDateTime(str_d);
			
			Period p = new Period(start, end);
			
			int y = Years.yearsBetween(start, end).getYears();	
			
			int mo = Months.monthsBetween(start, end).getMonths();
			
			int dd = Days.daysBetween(start, end).getDays();
			
			// The largest nonzero unit wins. A start of 10:00:00 with now at 12:30:00 on the same
			// day gives 0 for y, mo and dd and a Period hours of 2, so the hour phrase with 2 is
			// returned.
			if(y != 0) {
				result = ""+y+" ปีที่ผ่านมา";
			}
			else if(mo != 0) {
				result = ""+mo+" เดือนที่ผ่านมา";
			}
			else if(dd != 0) {
				result = ""+dd+" วันที่ผ่านมา";	
			}
			else if(p.getHours() != 0) {
				result = ""+p.getHours()+" ชั่วโมงที่ผ่านมา"; 
			}
			else if(p.getMinutes() != 0) {
				result = ""+p.getMinutes()+" นาทีที่ผ่านมา"; 
			}
			else if(p.getSeconds() != 0) {
				result = ""+p.getSeconds()+" วินาทีที่แล้ว"; 
			}
			else {
				// Identical times yield an empty string, while a parse failure keeps the text set
				// before the try.
				result = "";
			}
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	public static String getDate(String str_date) throws ParseException	{
		
		String f = String.format(str_date);		
        Date d;
        // The parse ignores trailing text, so "2014-6-15" and "2014-06-15 08:00:00" both parse;
        // unparseable input throws ParseException.
        d = new SimpleDateFormat("yyyy-M-d").parse(f);
        // The English locale keeps the names matching the comparisons below on any device
        // language.
        String str_day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(d);
        
        if(str_day.equals("Monday")) str_day = "จันทร์";
        else if(str_day.equals("Tuesday")) str_day = "อังคาร";
        else if(str_day.equals("Wednesday")) str_day = "พุธ";
        else if(str_day.equals("Thursday")) str_day = "พฤหัสบดี";
        else if(str_day.equals("Friday")) str_day = "ศุกร์";
        else if(str_day.equals("Saturday")) str_day = "เสาร์";
        else if(str_day.equals("Sunday")) str_day = "อาทิตย์";       
        
        return str_day;
        
	}
	
	
}
