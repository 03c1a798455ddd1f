/*
 * Describes a daily time window, limited to chosen weekdays, and tests dates against it. Start and
 * end are kept as HH:mm strings and parsed to milliseconds since midnight on every check, so a
 * malformed string fails with ParseException only when used. While alwaysRun is true (the
 * default), within passes without parsing. A start later than the end means the window crosses
 * midnight.
 */
package com.renrilin.backup;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.Weekday;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public class RunWindow implements Serializable {
    private static final long serialVersionUID = 47625260017371511L;
    
    /**
     * A new instance runs at all times on all days; the time strings stay null until set.
     */
    private boolean alwaysRun = true;
    private String startTimeOfDay;
    private String endTimeOfDay;
    private EnumSet<Weekday> days = Weekday.ALL;

    public RunWindow() {
    }

    public RunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay, EnumSet<Weekday> days) {
        this.alwaysRun = alwaysRun;
        this.startTimeOfDay = startTimeOfDay;
        this.endTimeOfDay = endTimeOfDay;
        this.days = days;
    }
    
    public EnumSet<Weekday> getDays() {
        return days;
    }
    
    public void setDays(EnumSet<Weekday> days) {
        this.days = days;
    }
    
    public boolean isAlwaysRun() {
        return alwaysRun;
    }
    
    public void setAlwaysRun(boolean alwaysRun) {
        this.alwaysRun = alwaysRun;
    }
    
    public int getEndTimeOfDayInMillis() throws ParseException {
        return RunWindow.timeOfDayInMillis(this.endTimeOfDay);
    }

    public String getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public void setEndTimeOfDay(String endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }

    public int getStartTimeOfDayInMillis() throws ParseException {
        return RunWindow.timeOfDayInMillis(this.startTimeOfDay);
    }

    public String getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(String startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }
    
    /**
     * Get the duration in milliseconds.
     */
    public long getDuration() throws ParseException {
        int startTime = getStartTimeOfDayInMillis();
        int endTime = getEndTimeOfDayInMillis();
        // Example: 22:00 to 06:00 gives start 79,200,000 and end 21,600,000, so the wrap branch
        // returns 86,400,000 - 79,200,000 + 21,600,000 = 28,800,000 ms, eight hours. Equal start
        // and end give zero.
        if (startTime <= endTime) {
            return endTime - startTime;
        }
        
        // window wraps past midnight
        return 86400000L - startTime + endTime;
    }
    

    /**
     * Checks if <code>now</code> is within this window.
     * @see #within(Date) 
     * @throws ParseException 
     */
    public boolean within() throws ParseException {
        return within(Time.getNow());
    }
    
    public boolean within(Date date) throws ParseException {
        return within(date, true);
    }

    public boolean withinStartAndEndTime(Date date) throws ParseException {
        return within(date, false);
    }

    private boolean within(Date date, boolean checkDayOfWeek) throws ParseException {
        if (alwaysRun) {
            return true;
        }

        // The weekday filter runs first, and a day missing from days rejects the date before any
        // time string is parsed; withinStartAndEndTime skips it.
        if (checkDayOfWeek) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            if (!days.contains(Weekday.getDay(dayOfWeek))) {
                return false;
            }
        }

        // Start is inclusive and end exclusive. For 22:00 to 06:00, 23:30 passes because it is at
        // or after the start, 05:59 passes because it is before the end, and 12:00 fails both
        // tests. Equal start and end admit nothing.
        int current = timeOfDayInMillis(date);
        int startTime = getStartTimeOfDayInMillis();
        int endTime = getEndTimeOfDayInMillis();
        if (startTime <= endTime) {
            return current >= startTime && current < endTime;
        }
        return current >= startTime || current < endTime;
    }

    /**
     * FIXME: optimize storage of start and end time.
     * Returns the number of millis from 00:00 in <code>time</code>.
     */
    private static int timeOfDayInMillis(String time) throws ParseException {
        Date d = Time.parseDateFromString("HH:mm", time);
        return RunWindow.timeOfDayInMillis(d);
    }
    
    /**
     * Returns the number of millis from 00:00 in <code>date</code>.
     */
    private static int timeOfDayInMillis(Date d) {
        // Measures d from Time.getDatePart(d); a same-day offset of at most 86,400,000 fits an
        // int.
        return (int) (d.getTime() - Time.getDatePart(d).getTime());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RunWindow[");
        sb.append("alwaysRun=").append(alwaysRun);
        if (!alwaysRun) {
            sb.append(", days=").append(Weekday.toWeekString(days));
            sb.append(", from=").append(startTimeOfDay);
            sb.append(", to=").append(endTimeOfDay);
        }
        sb.append("]");
        return sb.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // All four fields are compared even when alwaysRun is true, so two always-run windows with
        // different times are unequal; hashCode uses the same four fields.
        if (obj instanceof RunWindow) {
            RunWindow other = (RunWindow) obj;

            if (alwaysRun != other.alwaysRun) {
                return false;
            }
            
            if (!LangUtils.equals(days, other.days)) {
                return false;
            }
            
            if (!LangUtils.equals(startTimeOfDay, other.startTimeOfDay)) {
                return false;
            }
            
            if (!LangUtils.equals(endTimeOfDay, other.endTimeOfDay)) {
                return false;
            }
            
            return true;
        }

        // obj is not a RunWindow here, so Object identity always yields false.
        return super.equals(obj);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (alwaysRun ? 1231 : 1237);
        result = prime * result + ((days == null) ? 0 : days.hashCode());
        result = prime * result + ((endTimeOfDay == null) ? 0 : endTimeOfDay.hashCode());
        result = prime * result + ((startTimeOfDay == null) ? 0 : startTimeOfDay.hashCode());
        return result;
    }

}
