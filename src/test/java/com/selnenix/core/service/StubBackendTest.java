package com.selnenix.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selnenix.core.model.Branch;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.ServiceService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import backend.Backend;

/** The app's calls reach the stub backend through stubs/hosts and its certificate, and get seeded data. */
public class StubBackendTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	@Test
	public void callsGetAnswersFromTheSeed() throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		// As CompanyService.findById(21) and v1.BranchService.getBranchesWithDeliveryZoneType build them.
		JsonNode company = restTemplate.getForObject("https://api.foodplatform.example/api/v1/companies" + "/" + String.valueOf(21), JsonNode.class);
		assertEquals("ZIPCODE2", company.get("deliveryZoneType").asText());
		JsonNode[] branches = restTemplate.getForObject("https://api.shopsample.example/api/v1/branches" + "?zipcode2=" + "NW5 2AA"
				+ "&type=ZIPCODE2" + "&companyID=" + 21 + "&limit=" + 15 + "&offset=" + 0, JsonNode[].class);
		assertEquals(1, branches.length);
		assertEquals("Xiongmao Camden", branches[0].get("name").asText());

		TransIDService transIDService = new TransIDService();
		transIDService.setRestTemplate(restTemplate);
		assertNotEquals(transIDService.insertNewTransaction("Europe/London"), transIDService.insertNewTransaction("Europe/London"));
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
		for (String orderType : new String[] { "DELIVERY", "COLLECTION" }) {
			assertEquals(openingTimeService.isBranchOpen(camden, 30, orderType), openingTimeService.isBranchOpenLocal(camden, 30, orderType));
		}
	}
}
