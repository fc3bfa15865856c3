/*
 * Checks that getDecodeUrl gives back a built URI with its query values decoded: the encoded space
 * in the name becomes a space again, while the plus in the time zone stays a plus.
 */
package com.selnenix.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.util.UriComponentsBuilder;

public class CommonUtilTest {

	@Test
	public void decodesTheQueryValuesButKeepsPlus() {
		assertEquals("https://api.shop.example/api/v1/services?timeZone=GMT+01:00&name=Soho Noodle",
				CommonUtil.getDecodeUrl(UriComponentsBuilder.fromHttpUrl("https://api.shop.example/api/v1/services")
						.queryParam("timeZone", "GMT+01:00").queryParam("name", "Soho Noodle").build().toUri()));
	}
}
