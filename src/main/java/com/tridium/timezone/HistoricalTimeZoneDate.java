package com.tridium.timezone;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneException;

public final class HistoricalTimeZoneDate
{
	/***************************************************************************
	** HistoricalTimeZoneDate -- A date and time of day as used by time zone
	** rules.  No time zone conversion is done; the time of day is expressed
	** in one of:
	**
	**    0 -- Wall Time
	**    1 -- Standard Time
	**    2 -- Coordinated Universal Time
	**
	** A date either carries a year or is an annual date (year ANNUAL) that
	** repeats every year.  The Absolute comparisons (AfterAbsolute,
	** OnAbsolute, BeforeAbsolute) need at least one of the two dates to carry
	** a year.  The ForYear comparisons (AfterForYear, OnForYear,
	** BeforeForYear) place annual dates in the given year before comparing.
	**/

	/**
	** Loop iteration      Variable
	**        1             theMonth
	**        2             theDay
	**        3             theTimeOfDay
	*/

	/**
	   * Maps 0, 1, 2 into "Wall Time", "Standard Time", "Coordinated Universal Time"
	**/
	public final static String timePolicyToString(short tempTimePolicy)
	{
		// Values other than 0, 1 and 2 give "Unknown" rather than throwing.
		switch(tempTimePolicy)
		{
		  case 0:      return "Wall Time";
		  case 1:      return "Standard Time";
		  case 2:      return "Coordinated Universal Time";
		}

		return "Unknown";
	}

	/**
	 * Marker that indicates this date represents a repeating annual time and
	 * not an exact date.
	**/
	public static final short ANNUAL = -1;

	/**
	 * This table is indexed by month ordinal from 0. February's 28 is raised to 29 in leap years
	 * by the callers.
	 */
	private static final short[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	//
	// The actual data for when a date occurs.  theTimeOfDayIsExpressedIn is
	// 0 for wall time, 1 for standard time and 2 for UTC.
	//
	private short theYear;
	private short theTimeOfDayIsExpressedIn;
	private BMonth theMonth;
	private HistoricalTimeZoneDay theDay;
	private BTime theTimeOfDay;

	/**
	  * Only needed for internal use.
	**/
	private HistoricalTimeZoneDate() {}

	public HistoricalTimeZoneDate(HistoricalTimeZoneDate RHS)
	{
		theYear = RHS.theYear;
		// The month, time of day and day are rebuilt rather than shared, so later in-place changes
		// to this copy's day do not reach RHS.
		theMonth = BMonth.make(RHS.theMonth.getOrdinal());
		theDay = new HistoricalTimeZoneDay(RHS.getTheDay());
		theTimeOfDay = BTime.make(RHS.theTimeOfDay.getHour(), RHS.theTimeOfDay.getMinute(), RHS.theTimeOfDay.getSecond(), RHS.theTimeOfDay.getMillisecond());
		theTimeOfDayIsExpressedIn = RHS.theTimeOfDayIsExpressedIn;
	}

	public static HistoricalTimeZoneDate make()
	{
		return makeFromEpochMillis(System.currentTimeMillis());
	}

	public static HistoricalTimeZoneDate makeFromEpochMillis(long epochMillis)
	{
		HistoricalTimeZoneDate date = new HistoricalTimeZoneDate();

		// The fields are read in UTC, so the result is always marked as UTC (policy 2). clear() is
		// followed by setTimeInMillis, which sets every field again.
		Calendar desiredDate = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
		desiredDate.clear();
		desiredDate.setTimeInMillis(epochMillis);

		// The year is narrowed to short. This holds for years up to 32767.
		date.theYear = (short)(desiredDate.get(Calendar.YEAR));
		date.theMonth = BMonth.make((short)(desiredDate.get(Calendar.MONTH)));
		date.theDay = HistoricalTimeZoneDay.makeExactDay((short)(desiredDate.get(Calendar.DATE)));
		date.theTimeOfDay = BTime.make(desiredDate.get(Calendar.HOUR_OF_DAY), desiredDate.get(Calendar.MINUTE),
			desiredDate.get(Calendar.SECOND), desiredDate.get(Calendar.MILLISECOND));
		// 2 marks the time of day as UTC.
		date.theTimeOfDayIsExpressedIn = 2;

		return date;
	}

	/**
	 * Creates a date from its parts.
	**/
	public static HistoricalTimeZoneDate make(short tempTheYear, BMonth tempTheMonth, HistoricalTimeZoneDay tempTheDay, BTime tempTheTimeOfDay, short tempTheTimeOfDayIsExpressedIn)
	{
		// The arguments are stored as given, not copied. A HistoricalTimeZoneDay passed here may
		// later be changed in place by convertToExactDate.
		HistoricalTimeZoneDate date = new HistoricalTimeZoneDate();
		date.theYear = tempTheYear;
		date.theMonth = tempTheMonth;
		date.theDay = tempTheDay;
		date.theTimeOfDay = tempTheTimeOfDay;
		date.theTimeOfDayIsExpressedIn = tempTheTimeOfDayIsExpressedIn;

		return date;
	}

	/**
	 * The parts are stored by reference, like make(), so the day object becomes shared with the
	 * caller.
	 */
	public void update(short tempTheYear, BMonth tempTheMonth, HistoricalTimeZoneDay tempTheDay, BTime tempTheTimeOfDay, short tempTheTimeOfDayIsExpressedIn)
	{
		theYear = tempTheYear;
		theMonth = tempTheMonth;
		theDay = tempTheDay;
		theTimeOfDay = tempTheTimeOfDay;
		theTimeOfDayIsExpressedIn = tempTheTimeOfDayIsExpressedIn;
	}

	public void update(HistoricalTimeZoneDate tempTheDate)
	{
		update(tempTheDate.theYear, tempTheDate.theMonth, tempTheDate.theDay, tempTheDate.theTimeOfDay, tempTheDate.theTimeOfDayIsExpressedIn);
	}

	public static HistoricalTimeZoneDate makeYearStart(short desiredYear)
	{
		return make(desiredYear, BMonth.january, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT, (short)0);
	}

	public static HistoricalTimeZoneDate makeYearEnd(short desiredYear)
	{
		// The end of the year is given as 23:59:59.999 wall time on 31 December, not as the start
		// of the next year.
		return make(desiredYear, BMonth.december, HistoricalTimeZoneDay.LAST_DAY_OF_YEAR, BTime.make(23, 59, 59, 999), (short)0);
	}

	public static HistoricalTimeZoneDate makeYearMonthStart(short desiredYear, BMonth desiredMonth)
	{
		// This uses FIRST_DAY_OF_YEAR, which is simply exact day 1, so the date is the first of
		// the given month at midnight wall time.
		return make(desiredYear, desiredMonth, HistoricalTimeZoneDay.FIRST_DAY_OF_YEAR, BTime.MIDNIGHT, (short)0);
	}

	public static HistoricalTimeZoneDate makeYearMonthEnd(short desiredYear, BMonth desiredMonth)
	{
		// getOrdinal() indexes daysInMonth from 0 for January. February gets 29 days only when
		// isLeapYear holds for the given year.
		short numDays = daysInMonth[desiredMonth.getOrdinal()];
		if (desiredMonth.equals(BMonth.february) && isLeapYear(desiredYear))
			numDays++;

		return make(desiredYear, desiredMonth, HistoricalTimeZoneDay.makeExactDay(numDays), BTime.make(23, 59, 59, 999), (short)0);
	}

	public static HistoricalTimeZoneDate makeYearMonthDayStart(short desiredYear, BMonth desiredMonth, short desiredDay) throws TimeZoneException
	{
		short numDays = daysInMonth[desiredMonth.getOrdinal()];
		if (desiredMonth.equals(BMonth.february) && isLeapYear(desiredYear))
			numDays++;

		// Only the upper bound is checked. A day of zero or less is not rejected here.
		if (desiredDay > numDays)
			throw new TimeZoneException("ERROR: Requested an invalid day of the month.");

		return make(desiredYear, desiredMonth, HistoricalTimeZoneDay.makeExactDay(desiredDay), BTime.MIDNIGHT, (short)0);
	}

	public static HistoricalTimeZoneDate makeYearMonthDayEnd(short desiredYear, BMonth desiredMonth, short desiredDay) throws TimeZoneException
	{
		short numDays = daysInMonth[desiredMonth.getOrdinal()];
		if (desiredMonth.equals(BMonth.february) && isLeapYear(desiredYear))
			numDays++;

		if (desiredDay > numDays)
			throw new TimeZoneException("ERROR: Requested an invalid day of the month.");

		return make(desiredYear, desiredMonth, HistoricalTimeZoneDay.makeExactDay(desiredDay), BTime.make(23, 59, 59, 999), (short)0);
	}

	public static HistoricalTimeZoneDate makeAnnualDate(BMonth desiredMonth, HistoricalTimeZoneDay tempTheDay, BTime tempTheTimeOfDay, short tempTheTimeOfDayIsExpressedIn)
	{
		return make(ANNUAL, desiredMonth, tempTheDay, tempTheTimeOfDay, tempTheTimeOfDayIsExpressedIn);
	}

	public static HistoricalTimeZoneDate makeAnnualDate()
	{
		// January 1 at midnight wall time, repeating every year.
		return makeAnnualDate(BMonth.january, HistoricalTimeZoneDay.makeExactDay((short)(1)), BTime.MIDNIGHT, (short)0);
	}

	public final boolean equals( Object aRHS )
	{
		if( this == aRHS )
			return true;

		// If the right-hand side is a different type we don't
		// need compare it any further -- it is definitely not equal.

		if( !(aRHS instanceof HistoricalTimeZoneDate) )
			return false;

		HistoricalTimeZoneDate RHS = (HistoricalTimeZoneDate)aRHS;

		// Years, day policies and time policies must all match exactly. An annual date never
		// equals a dated one, even in the same year.
		return( (theYear == RHS.theYear)
				&& theMonth.equals(RHS.theMonth)
				&& theDay.equals(RHS.theDay)
				&& theTimeOfDay.equals(RHS.theTimeOfDay)
				&& theTimeOfDayIsExpressedIn == RHS.theTimeOfDayIsExpressedIn);
	}

	public final int hashCode()
	{
		return Objects.hash(theYear, theMonth, theDay, theTimeOfDay, theTimeOfDayIsExpressedIn);
	}

	/**
	   * Returns time date as a string
	**/
	public final String toString()
	{
		// An exact day reads "Month day, year"; week-based days read "Sunday on or after 8 in
		// Month".
		if (theDay.getDayExpressedAs() == 0
		&& theDay.getCalendarDay() != 0)
		{
			if (theYear == ANNUAL)
				return (new StringBuffer("Annually on the " + theMonth.toString() + " " + theDay.toString() + " at " +
										 theTimeOfDay.encodeToString() + " " + timePolicyToString(theTimeOfDayIsExpressedIn)).toString());

			else return (new StringBuffer(theMonth.toString() + " " + theDay.toString() + ", " + theYear + " at " +
										  theTimeOfDay.encodeToString() + " " + timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
		}

		else
		{
			if (theYear == ANNUAL)
				return (new StringBuffer("Annually on the " + theDay.toString() + " " + theMonth.toString() + " at " +
										 theTimeOfDay.encodeToString() + " " + timePolicyToString(theTimeOfDayIsExpressedIn)).toString());

			else return (new StringBuffer(theDay.toString() + " " + theMonth.toString() + ", " + theYear + " at " +
										  theTimeOfDay.encodeToString() + " " + timePolicyToString(theTimeOfDayIsExpressedIn)).toString());
		}
	}

	/**
	 * Sets HistoricalTimeZoneDate object to represent the time from a string
	 * No error or validation checking is done
	**/
	public StringTokenizer makeHistoricalTimeZoneDateFromString(StringTokenizer suspectTokens)
	{
		short loopIterations = (short)0;
		String token = null;
		long timeAsMillis = 0;

		// Defaults are set first so that a line with fewer than three fields still leaves January,
		// day 1, the default time and wall time.
		theMonth = BMonth.january;
		theTimeOfDay = BTime.DEFAULT;
		theDay = HistoricalTimeZoneDay.make();
		theTimeOfDayIsExpressedIn = 0;

		// At most three tokens are consumed: month, day, time of day. Reading stops early at a
		// token starting with "#", which is consumed; the tokenizer is returned positioned after
		// the last token read, so the caller can continue from there.
		while (suspectTokens.hasMoreTokens() && (++loopIterations < 4)
			   && !(token = suspectTokens.nextToken()).startsWith("#"))
		{
			switch(loopIterations)
			{
			  case 1:
				if (token.equalsIgnoreCase("Jan") || token.equalsIgnoreCase("January"))
					theMonth = BMonth.january;
				else if (token.equalsIgnoreCase("Feb") || token.equalsIgnoreCase("February"))
					theMonth = BMonth.february;
				else if (token.equalsIgnoreCase("Mar") || token.equalsIgnoreCase("March"))
					theMonth = BMonth.march;
				else if (token.equalsIgnoreCase("Apr") || token.equalsIgnoreCase("April"))
					theMonth = BMonth.april;
				else if (token.equalsIgnoreCase("May") || token.equalsIgnoreCase("May"))
					theMonth = BMonth.may;
				else if (token.equalsIgnoreCase("Jun") || token.equalsIgnoreCase("June"))
					theMonth = BMonth.june;
				else if (token.equalsIgnoreCase("Jul") || token.equalsIgnoreCase("July"))
					theMonth = BMonth.july;
				else if (token.equalsIgnoreCase("Aug") || token.equalsIgnoreCase("August"))
					theMonth = BMonth.august;
				else if (token.equalsIgnoreCase("Sep") || token.equalsIgnoreCase("September"))
					theMonth = BMonth.september;
				else if (token.equalsIgnoreCase("Oct") || token.equalsIgnoreCase("October"))
					theMonth = BMonth.october;
				else if (token.equalsIgnoreCase("Nov") || token.equalsIgnoreCase("November"))
					theMonth = BMonth.november;
				else if (token.equalsIgnoreCase("Dec") || token.equalsIgnoreCase("December"))
					theMonth = BMonth.december;
				else theMonth = BMonth.january;
				break;

			  case 2:
				// Now create the day

				theDay = HistoricalTimeZoneDay.decodeFromString(token);
				break;

			  case 3:
				// Now create a time of day
				// A trailing s means standard time; u, z or g mean UTC

				if (token.endsWith("s"))
				{
					theTimeOfDayIsExpressedIn = 1;
					token = token.substring(0, token.length() - 1);
				}

				else if (token.endsWith("u") || token.endsWith("z") || token.endsWith("g"))
				{
					theTimeOfDayIsExpressedIn = 2;
					token = token.substring(0, token.length() - 1);
				}

				else theTimeOfDayIsExpressedIn = 0;

				// Parse the time.

				timeAsMillis = parseTime(token);
				// A parsed "24:00" is 86400000 ms; one millisecond is taken off so it fits in a
				// BTime as 23:59:59.999 of the same day rather than rolling over to the next day.
				if (timeAsMillis == 86400000) // 24:00:00
				  timeAsMillis--;	// Hack to normalize as 23:59:59.999
				theTimeOfDay = BTime.make(BRelTime.make(timeAsMillis));
			}
		}

		return (suspectTokens);
	}

	/**
	 * Converts a day given as a weekday on or after / on or before a
	 * calendar day into the exact calendar day for this date's year.
	**/
	public final HistoricalTimeZoneDate convertToExactDate() throws TimeZoneException
	{
		// Only days given as a weekday relative to a calendar day (policies 1 and 2 with a
		// non-zero day) are resolved here. Exact days and week-of-month days are returned
		// unchanged.
		if (theDay.getDayExpressedAs() != 0
		&& theDay.getCalendarDay() != 0)
		{
			if (theYear == ANNUAL)
				throw new TimeZoneException("ERROR: Cannot convert annual date without year");

			Calendar newCal = toGregorianCalendar(theYear);

			// The year and month are read back from the calendar because the weekday search can
			// cross a month or year boundary. For example, Sun>=29 in December can land in January
			// of the next year.
			theYear = (short)(newCal.get(Calendar.YEAR));
			theMonth = BMonth.make(newCal.get(Calendar.MONTH));
			// The day object is changed in place. Any other date sharing this
			// HistoricalTimeZoneDay instance through make() or update() sees the change too.
			theDay.dayExpressedAs = 0;
			theDay.calendarDay = (short)newCal.get(Calendar.DATE);
			// Calendar.DAY_OF_WEEK is 1 to 7 starting at Sunday, so 1 is subtracted to get a
			// weekday ordinal.
			theDay.dayOfWeek = BWeekday.make(newCal.get(Calendar.DAY_OF_WEEK) - 1);

			theTimeOfDay = BTime.make(newCal.get(Calendar.HOUR_OF_DAY), newCal.get(Calendar.MINUTE), newCal.get(Calendar.SECOND), newCal.get(Calendar.MILLISECOND));
		}

		return (this);
	}

	/**
	 * Takes a string of the syntax 00:00:00.000 and returns a time value in
	 * miliseconds since the start of the same day.
	**/
	public static final long parseTime(String timeAsString)
	{
		short utilIndex = 0;
		String currentHour = "0";
		String currentMinute = "0";
		String currentSecond = "0";
		String currentMillis = "0";
		long timeInMillis;

		// The index is cast to short. This holds for any time string shorter than 32768
		// characters.
		if ((utilIndex = (short)timeAsString.indexOf(":")) != -1)
		{
			currentHour = timeAsString.substring(0, utilIndex);
			timeAsString = timeAsString.substring(utilIndex + 1, timeAsString.length());

			if ((utilIndex = (short)timeAsString.indexOf(":")) != -1)
			{
				currentMinute = timeAsString.substring(0, utilIndex);
				timeAsString = timeAsString.substring(utilIndex + 1, timeAsString.length());

				if ((utilIndex = (short)timeAsString.indexOf(".")) != -1)
				{
					currentSecond = timeAsString.substring(0, utilIndex);
					currentMillis = timeAsString.substring(utilIndex + 1, timeAsString.length());
				}

				else currentSecond = timeAsString;
			}

			else currentMinute = timeAsString;
		}

		else if (!timeAsString.equals("-"))
			currentHour = timeAsString;

		// Fields that are absent stay "0". For example, "2" gives 7200000 and "1:30:15.5" gives
		// 3600000 + 1800000 + 15000 + 5 = 5415005. The millisecond digits are read as a plain
		// integer, not as a fraction. A lone "-" means zero. Non-numeric parts throw
		// NumberFormatException.
		timeInMillis = Integer.parseInt(currentHour) * 3600000L;
		timeInMillis += Integer.parseInt(currentMinute) * 60000L;
		timeInMillis += Integer.parseInt(currentSecond) * 1000L;
		timeInMillis += Integer.parseInt(currentMillis);

		return (timeInMillis);
	}

	private static final boolean isLeapYear(short suspectYear)
	{
		// Gregorian rule: divisible by 4 and not by 100, unless divisible by 400. So 2000 and 2024
		// are leap years and 1900 is not. The year ANNUAL (-1) is not a leap year.
		boolean isLeapYear = (suspectYear % 4 == 0);
		isLeapYear = isLeapYear && (suspectYear % 100 != 0);
		isLeapYear = isLeapYear || (suspectYear % 400 == 0);
		return isLeapYear;
	}

	/**
	   * If this date is an annual date a copy placed in the passed year is
	   * returned, after being run through convertToExactDate().
	**/
	public final HistoricalTimeZoneDate convertAnnualDateForYear(short theYear) throws TimeZoneException
	{
		boolean thisIsAnnual = (this.theYear == ANNUAL)?true:false;

		if (thisIsAnnual == true)
		{
			// The copy constructor gives the result its own day object, so convertToExactDate does
			// not change this annual date's day.
			HistoricalTimeZoneDate returnValue = new HistoricalTimeZoneDate(this);
			returnValue.setTheYear(theYear);
			returnValue.convertToExactDate();
			return (returnValue);
		}

		else throw new TimeZoneException("ERROR: convertAnnualDateForYear cannot convert NON-ANNUAL dates");
	}

	/**
	   * Converts this date to a gregorian calendar in the target year.
	**/
	public final Calendar toGregorianCalendar(short targetYear)
	{
		Calendar newCal = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
		newCal.clear();
		newCal.set(Calendar.YEAR, targetYear);
		newCal.set(Calendar.MONTH, theMonth.getOrdinal());
		// Leniency is turned off after YEAR and MONTH are set and before DATE is set, so an exact
		// day beyond the month's length throws when the fields are next computed instead of
		// rolling into the next month.
		newCal.setLenient(false);

		int dayExpressedAs = theDay.getDayExpressedAs();
		int calendarDay = theDay.getCalendarDay();
		// exact
		if (dayExpressedAs == 0
		&& calendarDay != 0)
		{
			newCal.set(Calendar.DATE, theDay.getCalendarDay());
		}

			// afterOn or beforeOn
		else if ((dayExpressedAs == 1
		|| dayExpressedAs == 2)
		&& calendarDay != 0)
		{
			newCal.set(Calendar.DATE, theDay.getCalendarDay());
			// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, while the weekday ordinal is taken to run
			// from 0, hence the +1. Policy 1 steps forward and policy 2 steps back until the
			// weekday matches; at most six steps are needed. A step may cross into the next or
			// previous month, which changes the month and can change the year.
			while (newCal.get(Calendar.DAY_OF_WEEK) != (theDay.getDayOfWeek().getOrdinal() + 1))
				if (dayExpressedAs == 1)
					newCal.add(Calendar.DATE, 1);
				else newCal.add(Calendar.DATE, -1);
		}

			// fifth or last: search back from the end of the month
		else if (dayExpressedAs == 4
		|| dayExpressedAs == 5)
		{
			// Policies 4 and 5 both search back from the month's last day, so "fifth" resolves to
			// the last such weekday even in a month with only four of them.
			newCal.set(Calendar.DATE, newCal.getActualMaximum(Calendar.DATE));
			while (newCal.get(Calendar.DAY_OF_WEEK) != (theDay.getDayOfWeek().getOrdinal() + 1))
				newCal.add(Calendar.DATE, -1);
		}

			//
			// This is for "first", "second"... special days
			//
		else
		{
			// Days 1, 8, 15 and 22 start the first to fourth weeks; searching forward at most six
			// days from them finds the Nth weekday. For example, if the 1st is a Wednesday, the
			// first Sunday is the 5th and the second Sunday is the 12th.
			int day = 0;
			if (dayExpressedAs == 0)
				day = 1;
			else if (dayExpressedAs == 1)
				day = 8;
			else if (dayExpressedAs == 2)
				day = 15;
			else if (dayExpressedAs == 3)
				day = 22;

			newCal.set(Calendar.DATE, day);
			while (newCal.get(Calendar.DAY_OF_WEEK) != (theDay.getDayOfWeek().getOrdinal() + 1))
				newCal.add(Calendar.DATE, 1);
		}

		// The time fields are set only after the day search. Reading DAY_OF_WEEK during the search
		// forces a recompute, and the time fields set here do not alter the day already found.
		newCal.set(Calendar.HOUR_OF_DAY, theTimeOfDay.getHour());
		newCal.set(Calendar.MINUTE, theTimeOfDay.getMinute());
		newCal.set(Calendar.SECOND, theTimeOfDay.getSecond());
		newCal.set(Calendar.MILLISECOND, theTimeOfDay.getMillisecond());

		return(newCal);
	}

	/**
	   * Returns true when the two dates differ in year, month or calendar
	   * day in a way that can be seen without a calendar; false otherwise.
	**/
	public final static boolean canBeCompared(HistoricalTimeZoneDate LHS, HistoricalTimeZoneDate RHS)
	{
		// Both dates carry a year and the years differ.

		if ((LHS.theYear != ANNUAL && RHS.theYear != ANNUAL)
		&& LHS.theYear != RHS.theYear)
			return (true);

			// The months differ.

		else if (LHS.theMonth != RHS.theMonth)
			return (true);

			// LHS is an exact day while RHS is "weekday on or after a day".

		else if (LHS.theDay.dayExpressedAs == 0
		&& LHS.theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 1)
		{
			// The exact day lies outside the seven days that can follow RHS's day.

			if (LHS.theDay.calendarDay < RHS.theDay.calendarDay)
				return (true);
			else if (LHS.theDay.calendarDay > (RHS.theDay.calendarDay + 7))
				return (true);
		}

			// LHS is an exact day while RHS is "weekday on or before a day".

		else if (LHS.theDay.dayExpressedAs == 0
		&& LHS.theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 2)
		{
			// The exact day lies outside the seven days that can precede RHS's day.

			if (LHS.theDay.calendarDay < RHS.theDay.calendarDay - 7)
				return (true);
			else if (LHS.theDay.calendarDay > RHS.theDay.calendarDay)
				return (true);
		}

		// Both dates are on different exact days

		else if (RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0
		&& LHS.theDay.dayExpressedAs == 0
		&& LHS.theDay.calendarDay != 0
		&& LHS.theDay.calendarDay != RHS.theDay.calendarDay)

			return (true);

		// If the expression of time doesn't match there isn't anything much
		// we can accurately do with the date.

		if (LHS.theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			return (false);

		return (false);
	}

	/**
	 * Determines if the lefthandside occurs after the righthandside.  At
	 * least one of the two dates must carry a year.
	**/
	public final boolean occursAfterAbsolute(HistoricalTimeZoneDate RHS) throws TimeZoneException
	{
		// Two annual dates have no year to place them in, so this throws. When only one date has a
		// year, the months and days are compared as if the annual date fell in that year.
		if (theYear == ANNUAL && RHS.theYear == ANNUAL)
			throw new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 annual dates, use occursAfterForYear instead");
		else if (theYear != ANNUAL && RHS.theYear != ANNUAL)
		{
			if (theYear < RHS.theYear)
				return (false);
			else if (theYear > RHS.theYear)
				return (true);
		}

		// Compare the months

		if (theMonth.getMonthOfYear() < RHS.theMonth.getMonthOfYear())
			return (false);
		else if (theMonth.getMonthOfYear() > RHS.theMonth.getMonthOfYear())
			return (true);

			// Compare the days-of-the-month and the times of the day

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay)
				return (false);

			else if (theDay.calendarDay > RHS.theDay.calendarDay)
				return (true);

			else
			{
				// Just compare the times of the day itself if the
				// timezone that the dates are expressed in differ we
				// don't know how to directly compare them and have to throw
				// an exception.

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently"));
				}

				return (theTimeOfDay.isAfter(RHS.theTimeOfDay));
			}
		}

			// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 2)
		{

			// For Sun<=25 the real day lies between 18 and 25, so an exact day above 25 is surely
			// after it and one below 18 is surely before it. Otherwise RHS is placed in a calendar
			// to decide.
			if (theDay.calendarDay > RHS.theDay.calendarDay)
				return (true);
			else if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
				return (false);
		}

			// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 1)
		{

			// For Sun>=8 the real day lies between 8 and 15, so an exact day above 15 is surely
			// after it and one below 8 is surely before it.
			if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
				return (true);
			else if (theDay.calendarDay < RHS.theDay.calendarDay)
				return (false);
		}

		// At least one year is present here; it is used to place the week-based day in that year.
		short targetYear = (theYear == ANNUAL)?RHS.theYear:theYear;
		boolean thisIsExact = (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0)?
			true:false;

		boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)?
			true:false;

		// A calendar is built only for a non-exact day; for the exact side the calendar stays null
		// and its stored fields are used instead.
		Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
		Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

		// Just compare the times of the day itself if the
		// timezone that the dates are expressed in differ we
		// don't know how to directly compare them and have to throw
		// an exception.

		if (thisIsExact == false && RHSIsExact == false)
		{
			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently"));
			}

			return (thisCal.after(RHSCal));
		}

		else if (thisIsExact == false)
		{
			// This compares only DATE. The months were found equal above, and a search that
			// crosses into another month is not seen here.
			if (thisCal.get(Calendar.DATE) < RHS.theDay.calendarDay)
				return (false);

			else if (thisCal.get(Calendar.DATE) > RHS.theDay.calendarDay)
				return (true);

			// The days of the month match compare the "times of the day"

			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursAfterAbsolute comparing 2 times expressed differently"));
			}

			else
			{
				// Compare each field in order Hour, Minute, Second, Millisecond

				if (thisCal.get(Calendar.HOUR_OF_DAY) < RHS.theTimeOfDay.getHour())
					return (false);
				else if (thisCal.get(Calendar.HOUR_OF_DAY) > RHS.theTimeOfDay.getHour())
					return (true);

				else
				{
					if (thisCal.get(Calendar.MINUTE) < RHS.theTimeOfDay.getMinute())
						return (false);
					else if (thisCal.get(Calendar.MINUTE) > RHS.theTimeOfDay.getMinute())
						return (true);
					else
					{
						if (thisCal.get(Calendar.SECOND) < RHS.theTimeOfDay.getSecond())
							return (false);
						else if (thisCal.get(Calendar.SECOND) > RHS.theTimeOfDay.getSecond())
							return (true);
						else
						{
							// When all time fields are equal, the result is false: "after" is
							// strict.
							if (thisCal.get(Calendar.MILLISECOND) > RHS.theTimeOfDay.getMillisecond())
								return (true);
							else return (false);
						}
					}
				}
			}
		}

		// Compare the days of the month.

		else
		{
			if (theDay.calendarDay < RHSCal.get(Calendar.DATE))
				return (false);

			else if (theDay.calendarDay > RHSCal.get(Calendar.DATE))
				return (true);

			// The days of the month match compare the "times of the day"

			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursAfteAbsolute comparing 2 times expressed differently"));
			}

			else
			{
				// Compare each field in order Hour, Minute, Second, Millisecond

				if (theTimeOfDay.getHour() < RHSCal.get(Calendar.HOUR_OF_DAY))
					return (false);
				else if (theTimeOfDay.getHour() > RHSCal.get(Calendar.HOUR_OF_DAY))
					return (true);

				else
				{
					if (theTimeOfDay.getMinute() < RHSCal.get(Calendar.MINUTE))
						return (false);
					else if (theTimeOfDay.getMinute() > RHSCal.get(Calendar.MINUTE))
						return (true);
					else
					{
						if (theTimeOfDay.getSecond() < RHSCal.get(Calendar.SECOND))
							return (false);
						else if (theTimeOfDay.getSecond() > RHSCal.get(Calendar.SECOND))
							return (true);
						else
						{
							if (theTimeOfDay.getMillisecond() > RHSCal.get(Calendar.MILLISECOND))
								return (true);
							else return (false);
						}
					}
				}
			}
		}
	}

	/**
	 * Determines if the lefthandside occurs before the righthandside.  At
	 * least one of the two dates must carry a year.
	**/
	public final boolean occursBeforeAbsolute(HistoricalTimeZoneDate RHS) throws TimeZoneException
	{
		if (theYear == ANNUAL && RHS.theYear == ANNUAL)
			throw new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 annual dates, use occursAfterForYear instead");
		else if (theYear != ANNUAL && RHS.theYear != ANNUAL)
		{
			if (theYear < RHS.theYear)
				return (true);
			else if (theYear > RHS.theYear)
				return (false);
		}

		// Compare the months

		if (theMonth.getMonthOfYear() < RHS.theMonth.getMonthOfYear())
			return (true);
		else if (theMonth.getMonthOfYear() > RHS.theMonth.getMonthOfYear())
			return (false);

			// Compare the days-of-the-month and the times of the day

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay)
				return (true);

			else if (theDay.calendarDay > RHS.theDay.calendarDay)
				return (false);

			else
			{
				// Just compare the times of the day itself if the
				// timezone that the dates are expressed in differ we
				// don't know how to directly compare them and have to throw
				// an exception.

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently"));
				}

				return (theTimeOfDay.isBefore(RHS.theTimeOfDay));
			}
		}

			// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 1)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay)
				return (true);
			else if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
				return (false);
		}

			// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 2)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
				return (true);
			else if (theDay.calendarDay > RHS.theDay.calendarDay)
				return (false);
		}

		short targetYear = (theYear == ANNUAL)?RHS.theYear:theYear;
		boolean thisIsExact = (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0)?
			true:false;

		boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)?
			true:false;

		Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
		Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

		// Just compare the times of the day itself if the
		// timezone that the dates are expressed in differ we
		// don't know how to directly compare them and have to throw
		// an exception.

		if (thisIsExact == false && RHSIsExact == false)
		{
			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently"));
			}

			return (thisCal.before(RHSCal));
		}

		else if (thisIsExact == false)
		{
			if (thisCal.get(Calendar.DATE) < RHS.theDay.calendarDay)
				return (true);

			else if (thisCal.get(Calendar.DATE) > RHS.theDay.calendarDay)
				return (false);

			// The days of the month match compare the "times of the day"

			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently"));
			}

			else
			{
				// Compare each field in order Hour, Minute, Second, Millisecond

				if (thisCal.get(Calendar.HOUR_OF_DAY) < RHS.theTimeOfDay.getHour())
					return (true);
				else if (thisCal.get(Calendar.HOUR_OF_DAY) > RHS.theTimeOfDay.getHour())
					return (false);

				else
				{
					if (thisCal.get(Calendar.MINUTE) < RHS.theTimeOfDay.getMinute())
						return (true);
					else if (thisCal.get(Calendar.MINUTE) > RHS.theTimeOfDay.getMinute())
						return (false);
					else
					{
						if (thisCal.get(Calendar.SECOND) < RHS.theTimeOfDay.getSecond())
							return (true);
						else if (thisCal.get(Calendar.SECOND) > RHS.theTimeOfDay.getSecond())
							return (false);
						else
						{
							if (thisCal.get(Calendar.MILLISECOND) < RHS.theTimeOfDay.getMillisecond())
								return (true);
							else return (false);
						}
					}
				}
			}
		}

		// Compare the days of the month.

		else
		{
			if (theDay.calendarDay < RHSCal.get(Calendar.DATE))
				return (true);

			else if (theDay.calendarDay > RHSCal.get(Calendar.DATE))
				return (false);

			// The days of the month match compare the "times of the day"

			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursBeforeAbsolute comparing 2 times expressed differently"));
			}

			else
			{
				// Compare each field in order Hour, Minute, Second, Millisecond

				if (theTimeOfDay.getHour() < RHSCal.get(Calendar.HOUR_OF_DAY))
					return (true);
				else if (theTimeOfDay.getHour() > RHSCal.get(Calendar.HOUR_OF_DAY))
					return (false);

				else
				{
					if (theTimeOfDay.getMinute() < RHSCal.get(Calendar.MINUTE))
						return (true);
					else if (theTimeOfDay.getMinute() > RHSCal.get(Calendar.MINUTE))
						return (false);
					else
					{
						if (theTimeOfDay.getSecond() < RHSCal.get(Calendar.SECOND))
							return (true);
						else if (theTimeOfDay.getSecond() > RHSCal.get(Calendar.SECOND))
							return (false);
						else
						{
							if (theTimeOfDay.getMillisecond() < RHSCal.get(Calendar.MILLISECOND))
								return (true);
							else return (false);
						}
					}
				}
			}
		}
	}

	/**
	 * Determines if two dates are identical in an absolute time frame.
	 * Same time zone, hour and all.
	**/
	public final boolean occursOnAbsolute(HistoricalTimeZoneDate RHS) throws TimeZoneException
	{
		if (theYear == ANNUAL && RHS.theYear == ANNUAL)
			throw new TimeZoneException("ERROR: occursOnAbsolute comparing 2 annual dates, use occursOnForYear instead");
		else if (theYear != ANNUAL && RHS.theYear != ANNUAL)
		{
			if (theYear != RHS.theYear)
				return (false);
		}

		// Compare the months

		if (theMonth.getMonthOfYear() != RHS.theMonth.getMonthOfYear())
			return (false);

			// Compare the days-of-the-month and the times of the day

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)
		{
			if (theDay.calendarDay != RHS.theDay.calendarDay)
				return (false);

			else
			{
				// Just compare the times of the day itself if the
				// timezone that the dates are expressed in differ we
				// don't know how to directly compare them and have to throw
				// an exception.

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently"));
				}

				// equivalent() on BTime is used for the time of day only; the day and policy were
				// already checked to match.
				return (theTimeOfDay.equivalent(RHS.theTimeOfDay));
			}
		}

			// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 1)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay)
				return (false);
			else if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
				return (false);
		}

			// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

		else if (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0
		&& RHS.theDay.dayExpressedAs == 2)
		{
			if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
				return (false);
			else if (theDay.calendarDay > RHS.theDay.calendarDay)
				return (false);
		}

		short targetYear = (theYear == ANNUAL)?RHS.theYear:theYear;
		boolean thisIsExact = (theDay.dayExpressedAs == 0
		&& theDay.calendarDay != 0)?
			true:false;

		boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
		&& RHS.theDay.calendarDay != 0)?
			true:false;

		Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
		Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

		// Just compare the times of the day itself if the
		// timezone that the dates are expressed in differ we
		// don't know how to directly compare them and have to throw
		// an exception.

		if (thisIsExact == false && RHSIsExact == false)
		{
			if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
			{
				System.out.println("Can't compare: " + this + " to " + RHS);
				throw (new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently"));
			}

			// Both sides were placed in the same year with the same time policy. Equality holds
			// only when the two resolved instants match to the millisecond.
			return (thisCal.equals(RHSCal));
		}

		else if (thisIsExact == false)
		{
			if (thisCal.get(Calendar.DATE) != RHS.theDay.calendarDay)
				return (false);

			// The days of the month match compare the "times of the day"

			else
			{
				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently"));
				}

				else
				{
					// All four time fields must match for the dates to be on the same instant.
					if (thisCal.get(Calendar.HOUR_OF_DAY) != RHS.theTimeOfDay.getHour()
					|| thisCal.get(Calendar.MINUTE) != RHS.theTimeOfDay.getMinute()
					|| thisCal.get(Calendar.SECOND) != RHS.theTimeOfDay.getSecond()
					|| thisCal.get(Calendar.MILLISECOND) != RHS.theTimeOfDay.getMillisecond())
						return (false);
					else return (true);
				}
			}
		}

		// Compare the (calendar) days of the month.

		else
		{
			if (theDay.calendarDay != RHSCal.get(Calendar.DATE))
				return (false);

			// The days of the month match compare the "times of the day"

			else
			{
				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursOnAbsolute comparing 2 times expressed differently"));
				}

				else
				{
					if (theTimeOfDay.getHour() != RHSCal.get(Calendar.HOUR_OF_DAY)
					|| theTimeOfDay.getMinute() != RHSCal.get(Calendar.MINUTE)
					|| theTimeOfDay.getSecond() != RHSCal.get(Calendar.SECOND)
					|| theTimeOfDay.getMillisecond() != RHSCal.get(Calendar.MILLISECOND))
						return (false);
					else return (true);
				}
			}
		}
	}

	/**
	 * Determines if the lefthandside occurs on or after the righthandside
	 * by combining occursOnAbsolute() and occursAfterAbsolute().
	**/
	public final boolean occursAfterOrOnAbsolute(HistoricalTimeZoneDate RHS) throws TimeZoneException
	{
		try
		{
			// "On" is tried first so that equal dates return true. Both calls may throw for two
			// annual dates or mixed time policies.
			return((this.occursOnAbsolute(RHS) || this.occursAfterAbsolute(RHS)));
		}

		catch (TimeZoneException someExcp)
		{
			// Every exception thrown by the shown comparisons starts with "ERROR", so they are
			// rethrown as they are. The other branch rewraps any other message.
			if (someExcp.getMessage().startsWith("ERROR"))
				throw (someExcp);
			else throw (new TimeZoneException("ERROR: occursAfterOrOnAbsolute comparing 2 annual dates, use occursAfterOrOnForYear instead"));
		}
	}

	/**
	 * Determines if the lefthandside occurs on or before the righthandside
	 * by combining occursOnAbsolute() and occursBeforeAbsolute().
	**/
	public final boolean occursBeforeOrOnAbsolute(HistoricalTimeZoneDate RHS) throws TimeZoneException
	{
		try
		{
			return(this.occursOnAbsolute(RHS) || this.occursBeforeAbsolute(RHS));
		}

		catch (TimeZoneException someExcp)
		{
			if (someExcp.getMessage().startsWith("ERROR"))
				throw (someExcp);
			else throw (new TimeZoneException("ERROR: occursBeforeOrOnAbsolute comparing 2 annual dates, use occursBeforeOrOnForYear instead"));
		}
	}

	public final boolean occursAfterForYear(HistoricalTimeZoneDate RHS, short targetYear) throws TimeZoneException
	{
		boolean thisIsAnnual = (theYear == ANNUAL)?true:false;
		boolean RHSIsAnnual = (RHS.theYear == ANNUAL)?true:false;

		// A date with a year must fall in targetYear. Two such dates must also share that year, or
		// the comparison throws.
		if (thisIsAnnual == false && RHSIsAnnual == false)
		{
			if (theYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
			else if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursAfterForYear comparing 2 absolute dates for a different year than their own");
		}

		else if (thisIsAnnual == true && RHSIsAnnual == false)
		{
			if (targetYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
		}

		else if (thisIsAnnual == false && RHSIsAnnual == true)
		{
			if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursAfterForYear comparing absolute date for a different year than its own");
		}

		// Two annual dates are compared here in the target year, all other
		// combinations go through the absolute comparison.

		if (thisIsAnnual == true && RHSIsAnnual == true)
		{
			// Compare the months

			if (theMonth.getMonthOfYear() < RHS.theMonth.getMonthOfYear())
				return (false);
			else if (theMonth.getMonthOfYear() > RHS.theMonth.getMonthOfYear())
				return (true);

				// Compare the days-of-the-month and the times of the day

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay)
					return (false);

				else if (theDay.calendarDay > RHS.theDay.calendarDay)
					return (true);

				else
				{
					// Just compare the times of the day itself if the
					// timezone that the dates are expressed in differ we
					// don't know how to directly compare them and have to throw
					// an exception.

					if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
					{
						System.out.println("Can't compare: " + this + " to " + RHS);
						throw (new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently"));
					}

					return (theTimeOfDay.isAfter(RHS.theTimeOfDay));
				}
			}

				// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 2)
			{

				if (theDay.calendarDay > RHS.theDay.calendarDay)
					return (true);
				else if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
					return (false);
			}

				// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 1)
			{

				if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
					return (true);
				else if (theDay.calendarDay < RHS.theDay.calendarDay)
					return (false);
			}

			boolean thisIsExact = (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0)?
				true:false;

			boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)?
				true:false;

			// targetYear places week-based annual days, such as lastSun in March, in the year
			// being asked about.
			Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
			Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

			// Just compare the times of the day itself if the
			// timezone that the dates are expressed in differ we
			// don't know how to directly compare them and have to throw
			// an exception.

			if (thisIsExact == false && RHSIsExact == false)
			{
				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently"));
				}

				return (thisCal.after(RHSCal));
			}

			else if (thisIsExact == false)
			{
				if (thisCal.get(Calendar.DATE) < RHS.theDay.calendarDay)
					return (false);

				else if (thisCal.get(Calendar.DATE) > RHS.theDay.calendarDay)
					return (true);

				// The days of the month match compare the "times of the day"

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently"));
				}

				else
				{
					// Compare each field in order Hour, Minute, Second, Millisecond

					if (thisCal.get(Calendar.HOUR_OF_DAY) < RHS.theTimeOfDay.getHour())
						return (false);
					else if (thisCal.get(Calendar.HOUR_OF_DAY) > RHS.theTimeOfDay.getHour())
						return (true);

					else
					{
						if (thisCal.get(Calendar.MINUTE) < RHS.theTimeOfDay.getMinute())
							return (false);
						else if (thisCal.get(Calendar.MINUTE) > RHS.theTimeOfDay.getMinute())
							return (true);
						else
						{
							if (thisCal.get(Calendar.SECOND) < RHS.theTimeOfDay.getSecond())
								return (false);
							else if (thisCal.get(Calendar.SECOND) > RHS.theTimeOfDay.getSecond())
								return (true);
							else
							{
								if (thisCal.get(Calendar.MILLISECOND) > RHS.theTimeOfDay.getMillisecond())
									return (true);
								else return (false);
							}
						}
					}
				}
			}

			// Compare the days of the month.

			else
			{
				if (theDay.calendarDay < RHSCal.get(Calendar.DATE))
					return (false);

				else if (theDay.calendarDay > RHSCal.get(Calendar.DATE))
					return (true);

				// The days of the month match compare the "times of the day"

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursAfterForYear comparing 2 times expressed differently"));
				}

				else
				{
					// Compare each field in order Hour, Minute, Second, Millisecond

					if (theTimeOfDay.getHour() < RHSCal.get(Calendar.HOUR_OF_DAY))
						return (false);
					else if (theTimeOfDay.getHour() > RHSCal.get(Calendar.HOUR_OF_DAY))
						return (true);

					else
					{
						if (theTimeOfDay.getMinute() < RHSCal.get(Calendar.MINUTE))
							return (false);
						else if (theTimeOfDay.getMinute() > RHSCal.get(Calendar.MINUTE))
							return (true);
						else
						{
							if (theTimeOfDay.getSecond() < RHSCal.get(Calendar.SECOND))
								return (false);
							else if (theTimeOfDay.getSecond() > RHSCal.get(Calendar.SECOND))
								return (true);
							else
							{
								if (theTimeOfDay.getMillisecond() > RHSCal.get(Calendar.MILLISECOND))
									return (true);
								else return (false);
							}
						}
					}
				}
			}
		}

			// At least one of the dates is NOT annual, those go through
			// our other comparison method.

		else return (this.occursAfterAbsolute(RHS));
	}

	public final boolean occursBeforeForYear(HistoricalTimeZoneDate RHS, short targetYear) throws TimeZoneException
	{
		boolean thisIsAnnual = (theYear == ANNUAL)?true:false;
		boolean RHSIsAnnual = (RHS.theYear == ANNUAL)?true:false;

		if (thisIsAnnual == false && RHSIsAnnual == false)
		{
			if (theYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
			else if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursBeforeForYear comparing 2 absolute dates for a different year than their own");
		}

		else if (thisIsAnnual == true && RHSIsAnnual == false)
		{
			if (targetYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
		}

		else if (thisIsAnnual == false && RHSIsAnnual == true)
		{
			if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursBeforeForYear comparing absolute date for a different year than its own");
		}

		// Two annual dates are compared here in the target year, all other
		// combinations go through the absolute comparison.

		if (thisIsAnnual == true && RHSIsAnnual == true)
		{
			// Compare the months

			if (theMonth.getMonthOfYear() < RHS.theMonth.getMonthOfYear())
				return (true);
			else if (theMonth.getMonthOfYear() > RHS.theMonth.getMonthOfYear())
				return (false);

				// Compare the days-of-the-month and the times of the day

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay)
					return (true);

				else if (theDay.calendarDay > RHS.theDay.calendarDay)
					return (false);

				else
				{
					// Just compare the times of the day itself if the
					// timezone that the dates are expressed in differ we
					// don't know how to directly compare them and have to throw
					// an exception.

					if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
					{
						System.out.println("Can't compare: " + this + " to " + RHS);
						throw (new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently"));
					}

					return (theTimeOfDay.isBefore(RHS.theTimeOfDay));
				}
			}

				// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 1)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay)
					return (true);
				else if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
					return (false);
			}

				// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 2)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
					return (true);
				else if (theDay.calendarDay > RHS.theDay.calendarDay)
					return (false);
			}

			boolean thisIsExact = (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0)?
				true:false;

			boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)?
				true:false;

			Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
			Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

			// Just compare the times of the day itself if the
			// timezone that the dates are expressed in differ we
			// don't know how to directly compare them and have to throw
			// an exception.

			if (thisIsExact == false && RHSIsExact == false)
			{
				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently"));
				}

				return (thisCal.before(RHSCal));
			}

			else if (thisIsExact == false)
			{
				if (thisCal.get(Calendar.DATE) < RHS.theDay.calendarDay)
					return (true);

				else if (thisCal.get(Calendar.DATE) > RHS.theDay.calendarDay)
					return (false);

				// The days of the month match compare the "times of the day"

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently"));
				}

				else
				{
					// Compare each field in order Hour, Minute, Second, Millisecond

					if (thisCal.get(Calendar.HOUR_OF_DAY) < RHS.theTimeOfDay.getHour())
						return (true);
					else if (thisCal.get(Calendar.HOUR_OF_DAY) > RHS.theTimeOfDay.getHour())
						return (false);

					else
					{
						if (thisCal.get(Calendar.MINUTE) < RHS.theTimeOfDay.getMinute())
							return (true);
						else if (thisCal.get(Calendar.MINUTE) > RHS.theTimeOfDay.getMinute())
							return (false);
						else
						{
							if (thisCal.get(Calendar.SECOND) < RHS.theTimeOfDay.getSecond())
								return (true);
							else if (thisCal.get(Calendar.SECOND) > RHS.theTimeOfDay.getSecond())
								return (false);
							else
							{
								if (thisCal.get(Calendar.MILLISECOND) < RHS.theTimeOfDay.getMillisecond())
									return (true);
								else return (false);
							}
						}
					}
				}
			}

			// Compare the days of the month.

			else
			{
				if (theDay.calendarDay < RHSCal.get(Calendar.DATE))
					return (true);

				else if (theDay.calendarDay > RHSCal.get(Calendar.DATE))
					return (false);

				// The days of the month match compare the "times of the day"

				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursBeforeForYear comparing 2 times expressed differently"));
				}

				else
				{
					// Compare each field in order Hour, Minute, Second, Millisecond

					if (theTimeOfDay.getHour() < RHSCal.get(Calendar.HOUR_OF_DAY))
						return (true);
					else if (theTimeOfDay.getHour() > RHSCal.get(Calendar.HOUR_OF_DAY))
						return (false);

					else
					{
						if (theTimeOfDay.getMinute() < RHSCal.get(Calendar.MINUTE))
							return (true);
						else if (theTimeOfDay.getMinute() > RHSCal.get(Calendar.MINUTE))
							return (false);
						else
						{
							if (theTimeOfDay.getSecond() < RHSCal.get(Calendar.SECOND))
								return (true);
							else if (theTimeOfDay.getSecond() > RHSCal.get(Calendar.SECOND))
								return (false);
							else
							{
								if (theTimeOfDay.getMillisecond() < RHSCal.get(Calendar.MILLISECOND))
									return (true);
								else return (false);
							}
						}
					}
				}
			}
		}

			// At least one of the dates is NOT annual, those go through
			// our other comparison method.

		else return (this.occursBeforeAbsolute(RHS));
	}

	public final boolean occursOnForYear(HistoricalTimeZoneDate RHS, short targetYear) throws TimeZoneException
	{
		boolean thisIsAnnual = (theYear == ANNUAL)?true:false;
		boolean RHSIsAnnual = (RHS.theYear == ANNUAL)?true:false;

		if (thisIsAnnual == false && RHSIsAnnual == false)
		{
			if (theYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterAbsolute instead");
			else if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursOnForYear comparing 2 absolute dates for a different year than their own");
		}

		else if (thisIsAnnual == true && RHSIsAnnual == false)
		{
			if (targetYear != RHS.theYear)
				throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");
		}

		else if (thisIsAnnual == false && RHSIsAnnual == true)
		{
			if (targetYear != theYear)
				throw new TimeZoneException("ERROR: occursOnForYear comparing absolute date for a different year than its own");
		}

		// Two annual dates are compared here in the target year, all other
		// combinations go through the absolute comparison.

		if (thisIsAnnual == true && RHSIsAnnual == true)
		{
			// Compare the months

			if (theMonth.getMonthOfYear() != RHS.theMonth.getMonthOfYear())
				return (false);

				// Compare the days-of-the-month and the times of the day

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)
			{
				if (theDay.calendarDay != RHS.theDay.calendarDay)
					return (false);

				else
				{
					// Just compare the times of the day itself if the
					// timezone that the dates are expressed in differ we
					// don't know how to directly compare them and have to throw
					// an exception.

					if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
					{
						System.out.println("Can't compare: " + this + " to " + RHS);
						throw (new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently"));
					}

					return (theTimeOfDay.equivalent(RHS.theTimeOfDay));
				}
			}

				// Compare an exact day to a "weekday on or after a day" such as Sun>=8.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 1)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay)
					return (false);
				else if (theDay.calendarDay > RHS.theDay.calendarDay + 7)
					return (false);
			}

				// Compare an exact day to a "weekday on or before a day" such as Sun<=25.

			else if (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0
			&& RHS.theDay.dayExpressedAs == 2)
			{
				if (theDay.calendarDay < RHS.theDay.calendarDay - 7)
					return (false);
				else if (theDay.calendarDay > RHS.theDay.calendarDay)
					return (false);
			}

			boolean thisIsExact = (theDay.dayExpressedAs == 0
			&& theDay.calendarDay != 0)?
				true:false;

			boolean RHSIsExact = (RHS.theDay.dayExpressedAs == 0
			&& RHS.theDay.calendarDay != 0)?
				true:false;

			Calendar thisCal = (thisIsExact != true)?toGregorianCalendar(targetYear):null;
			Calendar RHSCal = (RHSIsExact != true)?RHS.toGregorianCalendar(targetYear):null;

			// Just compare the times of the day itself if the
			// timezone that the dates are expressed in differ we
			// don't know how to directly compare them and have to throw
			// an exception.

			if (thisIsExact == false && RHSIsExact == false)
			{
				if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
				{
					System.out.println("Can't compare: " + this + " to " + RHS);
					throw (new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently"));
				}

				// Calendar.equals also compares calendar settings, not only time. Both calendars
				// are built the same way by toGregorianCalendar, so only the instant differs.
				return (thisCal.equals(RHSCal));
			}

			else if (thisIsExact == false)
			{
				if (thisCal.get(Calendar.DATE) != RHS.theDay.calendarDay)
					return (false);

				// The days of the month match compare the "times of the day"

				else
				{
					if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
					{
						System.out.println("Can't compare: " + this + " to " + RHS);
						throw (new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently"));
					}

					else
					{
						if (thisCal.get(Calendar.HOUR_OF_DAY) != RHS.theTimeOfDay.getHour()
						|| thisCal.get(Calendar.MINUTE) != RHS.theTimeOfDay.getMinute()
						|| thisCal.get(Calendar.SECOND) != RHS.theTimeOfDay.getSecond()
						|| thisCal.get(Calendar.MILLISECOND) != RHS.theTimeOfDay.getMillisecond())
							return (false);
						else return (true);
					}
				}
			}

			// Compare the days of the month.

			else
			{
				if (theDay.calendarDay != RHSCal.get(Calendar.DATE))
					return (false);

				// The days of the month match compare the "times of the day"

				else
				{
					if (theTimeOfDayIsExpressedIn != RHS.theTimeOfDayIsExpressedIn)
					{
						System.out.println("Can't compare: " + this + " to " + RHS);
						throw (new TimeZoneException("ERROR: occursOnForYear comparing 2 times expressed differently"));
					}

					else
					{
						if (theTimeOfDay.getHour() != RHSCal.get(Calendar.HOUR_OF_DAY)
						|| theTimeOfDay.getMinute() != RHSCal.get(Calendar.MINUTE)
						|| theTimeOfDay.getSecond() != RHSCal.get(Calendar.SECOND)
						|| theTimeOfDay.getMillisecond() != RHSCal.get(Calendar.MILLISECOND))
							return (false);
						else return (true);
					}
				}
			}
		}

			// At least one of the dates is NOT annual, those go through
			// our other comparison method.

		else return (this.occursOnAbsolute(RHS));
	}

	public final boolean occursAfterOrOnForYear(HistoricalTimeZoneDate RHS, short targetYear) throws TimeZoneException
	{
		try
		{
			// "On" is tried first so that equal dates count. Errors from either call start with
			// "ERROR" and are rethrown unchanged.
			return(this.occursOnForYear(RHS, targetYear) || this.occursAfterForYear(RHS, targetYear));
		}

		catch(TimeZoneException someExcp)
		{
			if (someExcp.getMessage().startsWith("ERROR"))
				throw (someExcp);
			else throw (new TimeZoneException("ERROR: occursAfterOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursAfterOrOnAbsolute instead"));
		}
	}

	public final boolean occursBeforeOrOnForYear(HistoricalTimeZoneDate RHS, short targetYear) throws TimeZoneException
	{
		try
		{
			return(this.occursOnForYear(RHS, targetYear) || this.occursBeforeForYear(RHS, targetYear));
		}

		catch(TimeZoneException someExcp)
		{
			if (someExcp.getMessage().startsWith("ERROR"))
				throw (someExcp);
			else throw (new TimeZoneException("ERROR: occursBeforeOrOnForYear comparing 2 absolute dates that don't fall on the same year, use OccursBeforeOrOnAbsolute instead"));
		}
	}

	//
	// Instance accessor methods below.
	//

	public final HistoricalTimeZoneDay getTheDay()
	{
		return (theDay);
	}

	public final BMonth getTheMonth()
	{
		return (theMonth);
	}

	public final short getTheTimeOfDayIsExpressedAs()
	{
		return (theTimeOfDayIsExpressedIn);
	}

	public final BTime getTheTimeOfDay()
	{
		return (theTimeOfDay);
	}

	public final short getTheYear()
	{
		return (theYear);
	}


	/**
	 * This is private so a year can only be set through make, update or convertAnnualDateForYear.
	 */
	private void setTheYear(short theYear)
	{
		this.theYear = theYear;
	}


	/**
	 * This returns this so calls can be chained.
	 */
	public HistoricalTimeZoneDate setTheTimeOfDayIsExpressedAs(short tempExpressedAs)
	{
		theTimeOfDayIsExpressedIn = tempExpressedAs;
		return (this);
	}

	/**
	************************************************************************
	**  HistoricalTimeZoneDay -- The day within a month on which a date
	**  occurs.
	**
	** The day is held as (calendarDay, dayExpressedAs, dayOfWeek):
	**
	**   (d, 0, any)        --> exactly day d of the month (d != 0)
	**   (d, 1, weekday)    --> first weekday on or after day d
	**   (d, 2, weekday)    --> first weekday on or before day d
	**   (0, 0, weekday)    --> first weekday of the month
	**   (0, 1, weekday)    --> second weekday of the month
	**   (0, 2, weekday)    --> third weekday of the month
	**   (0, 3, weekday)    --> fourth weekday of the month
	**   (0, 4, weekday)    --> fifth weekday of the month
	**   (0, 5, weekday)    --> last weekday of the month
	**/
	public static final class HistoricalTimeZoneDay
	{
		/**
		   * Exact days 1 and 31, used for the start and end of a year.
		**/
		public static final HistoricalTimeZoneDay FIRST_DAY_OF_YEAR = HistoricalTimeZoneDay.makeExactDay((short)(1));
		/**
		 * Exact day 31 is correct as the end of a year only when paired with December, as
		 * makeYearEnd does.
		 */
		public static final HistoricalTimeZoneDay LAST_DAY_OF_YEAR = HistoricalTimeZoneDay.makeExactDay((short)(31));

		private short dayExpressedAs;
		private short calendarDay;
		private BWeekday dayOfWeek;

		/**
		** Maps a static int describing a policy into a string.
		** Just Reverses the decode procedure to generate a pretty
		** string that can be presented to users.
		**/
		public final static String encodePolicy(short tempPolicy, short day)
		{
			// With a calendar day set, policies 1 and 2 name the first weekday
			// on or after / on or before it and policy 0 names an exact day.

			if (tempPolicy == 2
			&& day != 0)
				return "First";

			else if (tempPolicy == 1
			&& day != 0)
				return "First";

			else if (tempPolicy == 0
			&& day != 0)
				return "Exact";

			if (tempPolicy == 0)
				return "First";
			else if (tempPolicy == 1)
				return "Second";
			else if (tempPolicy == 2)
				return "Third";
			else if (tempPolicy == 3)
				return "Fourth";
			else if (tempPolicy == 4)
				return "Fifth";
			else if (tempPolicy == 5)
				return "Last";
			else return "Undefined";
		}

		/**
		   * Converts an int that represents any one of the seven days of the
		   * week into a String.
		**/
		public final static String encodeDay(short tempDay)
		{
			switch(tempDay)
			{
			  case BWeekday.SUNDAY:             return "Sunday";
			  case BWeekday.MONDAY:             return "Monday";
			  case BWeekday.TUESDAY:            return "Tuesday";
			  case BWeekday.WEDNESDAY:          return "Wednesday";
			  case BWeekday.THURSDAY:           return "Thursday";
			  case BWeekday.FRIDAY:             return "Friday";
			  case BWeekday.SATURDAY:           return "Saturday";
			}

			return "Undefined";
		}

		private HistoricalTimeZoneDay() {}

		public HistoricalTimeZoneDay(HistoricalTimeZoneDay RHS)
		{
			calendarDay = RHS.calendarDay;
			dayExpressedAs = RHS.dayExpressedAs;
			// A null weekday becomes Sunday in the copy, so a copy may not equal its source.
			dayOfWeek = (RHS.dayOfWeek != null ? BWeekday.make(RHS.dayOfWeek.getOrdinal()) : BWeekday.sunday);
		}

		/**
		   * Description is expected to be a day number such as "8", a
		   * weekday with "<=x" or ">=x" such as "Sun>=8", or a week code
		   * with a weekday such as "lastSun".
		**/
		public static HistoricalTimeZoneDay decodeFromString(String dayAsString)
		{
			short bufCalendarDay = 0;
			short bufDayExpressedAs = 0;
			BWeekday bufWeekday = BWeekday.sunday;

			// A string of at most two characters is taken as a plain day number such as "8". For
			// example, "Sun" has three characters, so it takes the weekday path, and "31" is day
			// 31.
			if (dayAsString.length() <= 2)
				return (makeExactDay((short)(Integer.parseInt(dayAsString))));
			else
			{
				short utilIndex;
				String utilToken;

				// The day number after "<=" or ">=" is parsed as the calendar day. The weekday is
				// found by name below.
				if ((utilIndex = (short)dayAsString.indexOf("<=")) != -1)
				{
					utilToken = dayAsString.substring(utilIndex + 2, dayAsString.length());
					bufDayExpressedAs = 2;
					bufCalendarDay = (short)(Integer.parseInt(utilToken));
				}

				else if ((utilIndex = (short)dayAsString.indexOf(">=")) != -1)
				{
					utilToken = dayAsString.substring(utilIndex + 2, dayAsString.length());
					bufDayExpressedAs = 1;
					bufCalendarDay = (short)(Integer.parseInt(utilToken));
				}

				else
				{
					// The week code is matched with case-sensitive prefixes. Anything unmatched
					// keeps policy 0, which means the first such weekday.
					if (dayAsString.startsWith("first"))
						bufDayExpressedAs = 0;
					else if (dayAsString.startsWith("second"))
						bufDayExpressedAs = 1;
					else if (dayAsString.startsWith("third"))
						bufDayExpressedAs = 2;
					else if (dayAsString.startsWith("fourth"))
						bufDayExpressedAs = 3;
					else if (dayAsString.startsWith("fifth"))
						bufDayExpressedAs = 4;
					else if (dayAsString.startsWith("last"))
						bufDayExpressedAs = 5;

					bufCalendarDay = 0; // Always zero because the week code gives the day
				}

				// The weekday is found by a case-sensitive three-letter search anywhere in the
				// string. With no match it stays Sunday.
				if (dayAsString.indexOf("Sun") != -1)
					bufWeekday = BWeekday.sunday;
				else if (dayAsString.indexOf("Mon") != -1)
					bufWeekday = BWeekday.monday;
				else if (dayAsString.indexOf("Tue") != -1)
					bufWeekday = BWeekday.tuesday;
				else if (dayAsString.indexOf("Wed") != -1)
					bufWeekday = BWeekday.wednesday;
				else if (dayAsString.indexOf("Thu") != -1)
					bufWeekday = BWeekday.thursday;
				else if (dayAsString.indexOf("Fri") != -1)
					bufWeekday = BWeekday.friday;
				else if (dayAsString.indexOf("Sat") != -1)
					bufWeekday = BWeekday.saturday;
			}

			return(make(bufCalendarDay, bufDayExpressedAs, bufWeekday));
		}

		public static final HistoricalTimeZoneDay make()
		{
			return makeExactDay((short)(1));
		}

		public static final HistoricalTimeZoneDay make(short tempCalendarDay, short tempDayExpressedAs, BWeekday tempDayOfWeek)
		{
			HistoricalTimeZoneDay day = new HistoricalTimeZoneDay();
			day.calendarDay = tempCalendarDay;
			day.dayExpressedAs = tempDayExpressedAs;
			day.dayOfWeek = tempDayOfWeek;

			return day;
		}

		public void update(short tempCalendarDay, short tempDayExpressedAs, BWeekday tempDayOfWeek)
		{
			calendarDay = tempCalendarDay;
			dayExpressedAs = tempDayExpressedAs;
			dayOfWeek = tempDayOfWeek;
		}

		public void update(HistoricalTimeZoneDay tempTheDay)
		{
			update(tempTheDay.calendarDay, tempTheDay.dayExpressedAs, tempTheDay.dayOfWeek);
		}

		public static final HistoricalTimeZoneDay makeExactDay(short theDesiredDay)
		{
			// An exact day always carries Sunday as its weekday, so equals and hashCode treat
			// exact days alike regardless of weekday.
			return (make(theDesiredDay, (short)0, BWeekday.sunday));
		}

		public static final HistoricalTimeZoneDay makeOnOrAfter(BWeekday theDesiredWeekday, short theDesiredDay)
		{
			return (make(theDesiredDay, (short)1, theDesiredWeekday));
		}

		public static final HistoricalTimeZoneDay makeOnOrBefore(BWeekday theDesiredWeekday, short theDesiredDay)
		{
			return (make(theDesiredDay, (short)2, theDesiredWeekday));
		}

		/**
		   * Makes a day for a given week of the month, for example
		   * the last Sunday of February.  theWeek is 0 for the first week
		   * through 3 for the fourth, 4 for the fifth and 5 for the last.
		**/
		public static final HistoricalTimeZoneDay makeNthWeekday(short theWeek, BWeekday theDesiredWeekday)
		{
			// The calendar day is zero, so theWeek is read as a week code: 0 to 3 for the first to
			// fourth week, 4 for the fifth and 5 for the last.
			return (make((short)0, theWeek, theDesiredWeekday));
		}

		public final boolean equals( Object aRHS )
		{
			if( this == aRHS )
				return true;

			// If the right-hand side is a different type we don't
			// need compare it any further -- it is definitely not equal.

			if( !(aRHS instanceof HistoricalTimeZoneDay) )
				return false;

			HistoricalTimeZoneDay RHS = (HistoricalTimeZoneDay)aRHS;
			// Weekdays are compared by reference, which relies on BWeekday instances being shared
			// per day.
			return( (dayExpressedAs == RHS.dayExpressedAs) && (dayOfWeek == RHS.dayOfWeek) && (calendarDay == RHS.calendarDay) );
		}

		public final int hashCode()
		{
			return Objects.hash(dayExpressedAs, dayOfWeek, calendarDay);
		}

		public final String toString()
		{
			// exact day
			if (dayExpressedAs == 0
			&& calendarDay != 0)
			{
				// An exact day prints as just its number; the month is added by the enclosing
				// date's toString.
				return (new String("" + calendarDay + ""));
			}
			// on or before
			else if ((dayExpressedAs == 2)
			&& calendarDay != 0)
			{
				return (new String(encodePolicy(dayExpressedAs, calendarDay)
								   + " " + encodeDay((short)(dayOfWeek.getOrdinal())) +
								   " on or before " + calendarDay + " in"));
			}

				// on or after
			else if (dayExpressedAs == 1
			&& calendarDay != 0)
			{
				return (new String(encodePolicy(dayExpressedAs, calendarDay)
								   + " " + encodeDay((short)(dayOfWeek.getOrdinal())) +
								   " on or after " + calendarDay + " in"));
			}

				// All other possibilities
			else if (dayExpressedAs == 0
				|| dayExpressedAs == 1
				|| dayExpressedAs == 2
				|| dayExpressedAs == 3
				|| dayExpressedAs == 4
				|| dayExpressedAs == 5)
			{
				return (new String(encodePolicy(dayExpressedAs, calendarDay)
								   + " " + encodeDay((short)(dayOfWeek.getOrdinal())) +
								   " in"));
			}

			else return ("Invalid Policy");
		}

		/**
		   * Returns the calendar day within the month, or zero when the day
		   * is given only by week and weekday.
		**/
		public final short getCalendarDay()
		{
			return calendarDay;
		}

		public final short getDayExpressedAs()
		{
			return dayExpressedAs;
		}

		public final BWeekday getDayOfWeek()
		{
			return dayOfWeek;
		}
	}
}
