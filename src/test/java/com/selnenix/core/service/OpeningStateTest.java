/*
 * Runs the core service classes with a plain RestTemplate against the stub backend and checks the
 * seeded data they return. The service lookup must yield service 123 first. Branch 101 must be
 * open for delivery both by the backend's answer and by the local computation.
 */
package com.selnenix.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.Branch;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.ServiceService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import backend.Backend;

/** The opening state the backend gives agrees with the one worked out from the branch's own times. */
public class OpeningStateTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	@Test
	public void servicesGetTheSeededBranchAndItsOpeningState() throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		ServiceService serviceService = new ServiceService();
		serviceService.setRestTemplate(restTemplate);
		assertEquals(123, serviceService.findServices(0, 10, 102, "DELIVERY", "Europe/London").iterator().next().getId().intValue());

		BranchService branchService = new BranchService();
		branchService.setRestTemplate(restTemplate);
		OpeningTimeService openingTimeService = new OpeningTimeService();
		openingTimeService.setRestTemplate(restTemplate);
		Branch soho = branchService.findBranchByID(false, 101);
		assertTrue(openingTimeService.isBranchOpen(soho, 15, "DELIVERY"));
		assertTrue(openingTimeService.isBranchOpenLocal(soho, 15, "DELIVERY"));
		Branch camden = branchService.findBranchByID(false, 102);
		// The test fixes no state for branch 102, whatever the time of the run; it asks only that
		// both answers match for each order type.
		for (String orderType : new String[] { "DELIVERY", "COLLECTION" }) {
			assertEquals(openingTimeService.isBranchOpen(camden, 30, orderType), openingTimeService.isBranchOpenLocal(camden, 30, orderType));
		}
	}
}
