/*
 * Sends branch opening-hours data to the order backend over a shared RestTemplate, which must be
 * injected with setRestTemplate first. Single time slots are posted one at a time and the saved
 * slot is returned. The plural methods post a whole collection and return the backend's array as a
 * fixed-size list.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class DayOpeningTimeService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public DayTimeSlot insertDayTimeSlot(DayTimeSlot dayTimeSlot) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/insert-daytimeslot";

		return this.restTemplate.postForObject(url, dayTimeSlot, DayTimeSlot.class);
	}

	/**
	 * Posts a single DayOpeningTime but reads an array, so one request can yield several opening
	 * times. The find method at the end of the class sends the same body shape to a different
	 * path.
	 */
	public Collection<DayOpeningTime> insertDayOpeningTimesByBranchIdAndOrderType(DayOpeningTime dayOpeningTime) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/insert-dayopeningtimes-by-branchid-and-ordertype";

		DayOpeningTime[] dayOpeningTimes = this.restTemplate.postForObject(url, dayOpeningTime, DayOpeningTime[].class);

		return Arrays.asList(dayOpeningTimes);
	}

	public Collection<DayTimeSlot> insertDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/insert-daytimeslots";

		DayTimeSlot[] newDayTimeSlots = this.restTemplate.postForObject(url, dayTimeSlots, DayTimeSlot[].class);

		return Arrays.asList(newDayTimeSlots);
	}

	public DayTimeSlot updateDayTimeSlot(DayTimeSlot dayTimeSlot) {
		final String url = "https://api.orders-backend.example/rest/dayopeningtime/update-daytimeslot";

		return this.restTemplate.postForObject(url, dayTimeSlot, DayTimeSlot.class);

	}

	public Collection<DayTimeSlot> updateDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/update-daytimeslots";

		DayTimeSlot[] retDayTimeSlots = this.restTemplate.postForObject(url, dayTimeSlots, DayTimeSlot[].class);

		return Arrays.asList(retDayTimeSlots);
	}

	/**
	 * Deletes through a GET request. The Boolean body is unboxed on return, so a null response
	 * throws NullPointerException rather than reading as false.
	 */
	public boolean deleteDayTimeSlot(Integer dayTimeSlotId) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/delete-timeslot/" + dayTimeSlotId;

		return this.restTemplate.getForObject(url, Boolean.class);

	}

	public Collection<DayOpeningTime> findDayOpeningTimesByBranchIdAndOrderType(DayOpeningTime dayOpeningTime) {

		final String url = "https://api.orders-backend.example/rest/dayopeningtime/find-dayopeningtimes-by-branchid-and-ordertype";

		DayOpeningTime[] dayOpeningTimes = this.restTemplate.postForObject(url, dayOpeningTime, DayOpeningTime[].class);

		return Arrays.asList(dayOpeningTimes);
	}
}
