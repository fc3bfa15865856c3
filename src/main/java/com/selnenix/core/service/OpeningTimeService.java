package com.selnenix.core.service;

import com.selnenix.core.model.AbstractTimeSlot;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DateOpeningTime;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.util.DateUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

import org.springframework.web.client.RestTemplate;

public class OpeningTimeService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/** Asks the backend whether the branch takes orders of this type now, minsBeforeClose before closing. */
	public Boolean isBranchOpen(Branch branch, int minsBeforeClose, String orderType) throws Exception {
		com.selnenix.core.service.api.v1.OpeningTimeService openingTimeService = new com.selnenix.core.service.api.v1.OpeningTimeService();
		openingTimeService.setRestTemplate(restTemplate);
		return openingTimeService.isBranchServingNow(branch.getId(), orderType, minsBeforeClose, branch.getTimeZone());
	}

	/**
	 * The same answer worked out from the branch's own opening times, in its time zone: now lies in a
	 * slot of today's opening time of that order type and at least minsBeforeClose before it closes.
	 * A slot that closes at 24:00 runs on into tomorrow's slot that starts at 0:00.
	 */
	public boolean isBranchOpenLocal(Branch branch, int minsBeforeClose, String orderType) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(branch.getTimeZone()));
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int day = now.get(Calendar.DAY_OF_WEEK);
		for (AbstractTimeSlot slot : getTimeSlots(branch, orderType, 0, day)) {
			int start = slot.getStartHour() * 60 + slot.getStartMinute();
			int close = slot.getClosingHour() * 60 + slot.getClosingMinute();
			if (close == 24 * 60) {
				for (AbstractTimeSlot next : getTimeSlots(branch, orderType, 1, day % 7 + 1)) {
					if (next.getStartHour() == 0 && next.getStartMinute() == 0)
						close += next.getClosingHour() * 60 + next.getClosingMinute();
				}
			}
			if (minute >= start && minute < close - minsBeforeClose)
				return true;
		}
		return false;
	}

	/**
	 * The slots of the day daysFromToday after today (day of week as Calendar numbers it, Sunday 1):
	 * that date's own opening time if it has one, else the weekday's.
	 */
	private Collection<? extends AbstractTimeSlot> getTimeSlots(Branch branch, String orderType, int daysFromToday, int day) {
		if (branch.getDateOpeningTimes() != null) {
			for (DateOpeningTime dateOpeningTime : branch.getDateOpeningTimes()) {
				try {
					if (orderType.equals(dateOpeningTime.getOrderType())
							&& DateUtil.isSameDayMonthYear(dateOpeningTime.getSpecificDate(), daysFromToday, branch.getTimeZone()))
						return dateOpeningTime.getDateTimeSlots();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		if (branch.getDayOpeningTimes() != null) {
			for (DayOpeningTime dayOpeningTime : branch.getDayOpeningTimes()) {
				if (orderType.equals(dayOpeningTime.getOrderType()) && dayOpeningTime.getDay() == day)
					return dayOpeningTime.getDayTimeSlots();
			}
		}
		return Collections.emptyList();
	}
}
