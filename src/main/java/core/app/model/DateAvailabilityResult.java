package core.app.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The days on which a delivery location or pickup store can be booked, each at midnight.
 */
public class DateAvailabilityResult {
    public List<Calendar> availableDates = new ArrayList<>();
}
