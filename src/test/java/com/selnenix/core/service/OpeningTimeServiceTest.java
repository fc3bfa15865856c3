/*
 * Checks isBranchOpenLocal on branches built in memory, with no backend. branchAt picks a time
 * zone that puts the branch's clock at a chosen hour and records now in that zone. day then adds
 * weekly delivery slots counted from that local day, so branchAt must run first. open asks about
 * delivery with a margin of minutes before closing.
 */
package com.selnenix.core.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.AbstractTimeSlot;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DateOpeningTime;
import com.selnenix.core.model.DateTimeSlot;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class OpeningTimeServiceTest {

	private final OpeningTimeService service = new OpeningTimeService();
	private Branch branch;
	private Calendar now;

	/** A branch whose time zone puts now at hour o'clock (and the current minute) local time. */
	private void branchAt(int hour) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		branch = new Branch();
		// Offsets stay between 0 and 23 hours: for hour 12 at 20:00 UTC, (12 - 20) % 24 = -8, and
		// adding 24 then taking % 24 gives GMT+16:00, whose local time is 12:00 the next day; the
		// minute stays the current one.
		branch.setTimeZone(String.format("GMT+%02d:00", ((hour - utcHour) % 24 + 24) % 24));
		branch.setDayOpeningTimes(new ArrayList<DayOpeningTime>());
		branch.setDateOpeningTimes(new ArrayList<DateOpeningTime>());
		now = Calendar.getInstance(TimeZone.getTimeZone(branch.getTimeZone()));
	}

	private static <T extends AbstractTimeSlot> T slot(T slot, int startHour, int closingHour) {
		slot.setStartHour(startHour);
		slot.setClosingHour(closingHour);
		return slot;
	}

	/** Opens the day daysFromToday after today for delivery, in slots from and to the hours given. */
	private void day(int daysFromToday, int... hours) {
		DayOpeningTime opening = new DayOpeningTime();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday): from Saturday, one day on gives (7 - 1
		// + 1) % 7 + 1 = 1, which is Sunday.
		opening.setDay((now.get(Calendar.DAY_OF_WEEK) - 1 + daysFromToday) % 7 + 1);
		opening.setOrderType("DELIVERY");
		opening.setDayTimeSlots(new ArrayList<DayTimeSlot>());
		for (int i = 0; i < hours.length; i += 2)
			opening.getDayTimeSlots().add(slot(new DayTimeSlot(), hours[i], hours[i + 1]));
		branch.getDayOpeningTimes().add(opening);
	}

	private boolean open(int minsBeforeClose) {
		return service.isBranchOpenLocal(branch, minsBeforeClose, "DELIVERY");
	}

	@Test
	public void openInTodaysSlotOfTheOrderTypeUntilMinsBeforeClose() {
		branchAt(12);
		day(1, 0, 24);
		assertFalse(open(0));
		day(0, 11, 14);
		assertTrue(open(0));
		// Now is 12:mm and the slot closes at 14:00, so at most 120 minutes remain, fewer than
		// 121.
		assertFalse(open(121));
		assertFalse(service.isBranchOpenLocal(branch, 0, "COLLECTION"));
	}

	@Test
	public void closedBetweenSlotsUnlessTodaysDateHasItsOwn() {
		branchAt(12);
		day(0, 0, 11, 13, 24);
		assertFalse(open(0));
		DateOpeningTime date = new DateOpeningTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(now.getTimeZone());
		// The date is formatted in the branch's zone, whose day can differ from the UTC day.
		date.setSpecificDate(format.format(now.getTime()));
		date.setOrderType("DELIVERY");
		date.setDateTimeSlots(Arrays.asList(slot(new DateTimeSlot(), 11, 14)));
		branch.getDateOpeningTimes().add(date);
		assertTrue(open(0));
	}

	@Test
	public void aSlotClosingAtMidnightRunsOnIntoTomorrowsFirstSlot() {
		branchAt(23);
		day(0, 20, 24);
		// From 23:mm only 60 - mm minutes are left before midnight; once tomorrow opens at 0, the
		// slots join up to 02:00, which leaves at least 121 minutes.
		assertFalse(open(90));
		day(1, 0, 2);
		assertTrue(open(90));
	}
}
