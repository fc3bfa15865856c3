// Stands in for the backend's company, branch, menu and rule endpoints: every answer is worked out
// from the seed, the request and the clock.
package backend;

import static backend.Backend.on;
import static backend.Backend.status;
import static backend.Data.blank;
import static backend.Data.cents;
import static backend.Data.money;
import static backend.Data.same;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Catalog {

	private Catalog() {
	}

	static void routes() {
		on("GET", "/api/v1/companies/(\\d+)", (r, m) -> {
			Data d = Backend.data;
			return d.company.path("id").asInt() == Integer.parseInt(m.group(1)) ? d.company : status(404);
		});
		on("POST", "/rest/postcodeanywhere/is-full-postcode", (r, m) -> {
			JsonNode body = r.json();
			return Backend.JSON.valueToTree(isFullPostCode(body.path("companyLocale").asText(), body.path("postCode").asText()));
		});
		on("GET", "/api/v1/branches/(\\d+)", (r, m) -> {
			ObjectNode b = Backend.data.branch(Integer.valueOf(m.group(1)));
			return b == null ? status(404) : branch(b);
		});
		on("GET", "/rest/branch/find-first-branch/(\\d+)", (r, m) -> {
			ArrayNode list = Backend.data.companyBranches(Integer.valueOf(m.group(1)));
			return list.isEmpty() ? status(404) : branch(list.get(0));
		});
		on("GET", "/rest/branch/company/(\\d+)", (r, m) -> branches(Backend.data.companyBranches(Integer.valueOf(m.group(1)))));
		on("GET", "/api/v1/branches", (r, m) -> Data.exclude(searchBranches(r), r.q("excludeFields")));
		on("GET", "/api/v1/menus", (r, m) -> {
			ArrayNode list = Backend.array();
			for (JsonNode menu : Backend.data.menus) {
				if (Integer.valueOf(menu.path("branchId").asInt()).equals(r.qInt("branchID")) && live(menu, r)) {
					ObjectNode copy = menu.deepCopy();
					for (JsonNode category : copy.withArray("categories")) {
						keepLive(category.withArray("products"), r);
					}
					keepLive(copy.withArray("categories"), r);
					list.add(copy);
				}
			}
			return Data.exclude(list, r.q("excludeFields"));
		});
		on("GET", "/api/v1/products/(\\d+)", (r, m) -> {
			ObjectNode product = Data.find(Backend.data.menus, "products", Integer.parseInt(m.group(1)));
			return product == null || !live(product, r) ? status(404) : Data.exclude(product, r.q("excludeFields"));
		});
		on("GET", "/api/v1/products", (r, m) -> Data.exclude(products(r), r.q("excludeFields")));
		on("GET", "/api/v1/options/(\\d+)", (r, m) -> {
			ObjectNode option = Data.find(Backend.data.menus, "options", Integer.parseInt(m.group(1)));
			return option == null ? status(404) : option;
		});
		on("GET", "/api/v1/deliveryzones", (r, m) -> {
			ObjectNode b = Backend.data.branch(r.qInt("branchID"));
			List<JsonNode> zones = new ArrayList<>();
			if (b != null) {
				for (JsonNode zone : b.path("deliveryZones")) {
					if (zoneMatches(b, zone, r)) {
						zones.add(zone);
					}
				}
			}
			return Data.page(zones, r.qInt("offset"), r.qInt("limit"));
		});
		on("GET", "/api/v1/cities", (r, m) -> {
			ArrayNode list = Backend.array();
			for (JsonNode city : Backend.data.cities) {
				Integer country = r.qInt("countryID");
				if ((country == null || city.path("countryId").asInt() == country) && served(r.qInt("companyID"), city, null)) {
					list.add(((ObjectNode) city.deepCopy()).without("areas"));
				}
			}
			return list;
		});
		on("GET", "/api/v1/areas", (r, m) -> {
			ArrayNode list = Backend.array();
			ObjectNode city = Data.byId(Backend.data.cities, r.qInt("cityID"));
			if (city != null) {
				for (JsonNode area : city.path("areas")) {
					if (served(r.qInt("companyID"), city, area)) {
						list.add(area);
					}
				}
			}
			return list;
		});
		on("GET", "/api/v1/services", (r, m) -> {
			List<JsonNode> list = new ArrayList<>();
			ObjectNode b = Backend.data.branch(r.qInt("branchID"));
			if (b != null) {
				for (JsonNode service : services(b, r.q("timeZone"))) {
					if (blank(r.q("orderType")) || service.path("orderType").asText().equals(r.q("orderType"))) {
						list.add(service);
					}
				}
			}
			return Data.page(list, r.qInt("offset"), r.qInt("limit"));
		});
		on("POST", "/api/v1/openingtimes/serving-now", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode b = Backend.data.branch(body.path("branchId").asInt());
			return b == null ? status(404)
					: Backend.JSON.valueToTree(servingNow(b, body.path("orderType").asText(), body.path("minsBeforeClose").asInt(),
							body.path("timeZoneId").asText(null)));
		});
		on("POST", "/rest/paymentmethod-rule/get-paymentmethods-by-ordertype", (r, m) -> {
			JsonNode body = r.json();
			ArrayNode list = Backend.array();
			for (JsonNode method : body.path("paymentMethods")) {
				if (method.path("orderType").asText().equals(body.path("orderType").asText()) && method.path("status").asText().equals("ENABLED")) {
					list.add(method);
				}
			}
			return list;
		});
		on("POST", "/rest/paymentmethod-rule/charge-surcharge", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode order = (ObjectNode) body.get("customerOrder");
			return chargeSurcharge(order, paymentMethod(Backend.data.branch(order.path("branchId").asInt()), body.path("paymentMethod").path("id").asInt()));
		});
		on("POST", "/rest/orderdiscount-rule/calculate-discounts", (r, m) -> discount(r.json(), "orderDiscountRules", "orderDiscount"));
		on("POST", "/rest/promocodediscount-rule/calculate-promocode-discount", (r, m) -> discount(r.json(), "promoCodeDiscountRules", "promoCodeDiscount"));
	}

	/** The branch as the backend shows it: review figures and serving state worked out now. */
	static ObjectNode branch(JsonNode seeded) {
		ObjectNode b = seeded.deepCopy();
		int count = 0;
		BigDecimal total = BigDecimal.ZERO;
		for (JsonNode review : Backend.data.reviews) {
			if (review.path("branchId").asInt() == b.path("id").asInt() && review.path("status").asText().equals("ENABLED")) {
				count++;
				total = total.add(Accounts.score(review));
			}
		}
		ArrayNode meta = b.putArray("locationMetaDatas");
		meta.addObject().put("paramName", "reviewCount").put("paramValue", String.valueOf(count));
		meta.addObject().put("paramName", "averageReviewScore")
				.put("paramValue", count == 0 ? "0" : total.divide(BigDecimal.valueOf(count), 1, RoundingMode.HALF_UP).toString());
		b.set("services", services(seeded, null));
		return b;
	}

	private static ArrayNode branches(Iterable<JsonNode> list) {
		ArrayNode out = Backend.array();
		for (JsonNode b : list) {
			out.add(branch(b));
		}
		return out;
	}

	private static ArrayNode searchBranches(Backend.Req r) {
		List<JsonNode> found = new ArrayList<>();
		String name = r.q("name"), cuisines = r.q("cuisinetype");
		for (JsonNode b : Backend.data.companyBranches(r.qInt("companyID"))) {
			boolean zone = blank(r.q("zipcode2")) && blank(r.q("zipcode")) && blank(r.q("latitude")) && blank(r.q("city")) && blank(r.q("area"));
			for (JsonNode z : b.path("deliveryZones")) {
				zone = zone || zoneMatches(b, z, r);
			}
			boolean cuisine = blank(cuisines);
			for (JsonNode c : b.path("cuisineTypes")) {
				cuisine = cuisine || Arrays.asList(cuisines.split(",")).contains(c.path("name").asText());
			}
			if (zone && cuisine && (blank(name) || b.path("name").asText().toLowerCase().contains(name.toLowerCase()))) {
				found.add(b);
			}
		}
		return branches(Data.page(found, r.qInt("offset"), r.qInt("limit")));
	}

	/**
	 * Whether the zone takes the place asked for: the post code (whole, or ZIPCODE2's outward code and
	 * first inward character), city and area, or a position within its radius of the branch. A query
	 * that names no place matches every zone.
	 */
	static boolean zoneMatches(JsonNode branch, JsonNode zone, Backend.Req r) {
		String zip2 = r.q("zipcode2"), zip = r.q("zipcode"), city = r.q("city"), area = r.q("area");
		if (!blank(zip2)) {
			String code = zip2.replaceAll("\\s", "").toUpperCase();
			String out = code.length() <= 4 ? code : code.substring(0, code.length() - 3);
			String in = code.length() <= 4 ? "" : code.substring(code.length() - 3, code.length() - 2);
			String second = zone.path("secondPartZipCode").asText();
			return same(zone, "firstPartZipCode", out) && (second.isEmpty() || second.equalsIgnoreCase(in));
		}
		if (!blank(zip)) {
			return same(zone, "zipCode", zip);
		}
		if (!blank(r.q("latitude")) && !blank(r.q("longitude"))) {
			double km = distanceKm(Double.parseDouble(branch.path("latitude").asText()), Double.parseDouble(branch.path("longitude").asText()),
					Double.parseDouble(r.q("latitude")), Double.parseDouble(r.q("longitude")));
			double radius = zone.path("radius").asDouble();
			return zone.has("radius") && km <= ("RADIUS_MILES".equals(r.q("type")) ? radius * 1.609344 : radius);
		}
		return (blank(city) || same(zone, "city", city)) && (blank(area) || same(zone, "area", area));
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Whether a branch of the company delivers to the city (and area, when given). */
	private static boolean served(Integer companyId, JsonNode city, JsonNode area) {
		for (JsonNode b : Backend.data.companyBranches(companyId)) {
			for (JsonNode zone : b.path("deliveryZones")) {
				if (same(zone, "city", city.path("city").asText()) && (area == null || same(zone, "area", area.path("area").asText()))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Active and archive filters of the query (1 or 0); a filter left out lets all through. */
	private static boolean live(JsonNode node, Backend.Req r) {
		Integer active = r.qInt("active"), archive = r.qInt("archive");
		return (active == null || node.path("active").asBoolean() == (active == 1))
				&& (archive == null || node.path("archive").asBoolean() == (archive == 1));
	}

	private static void keepLive(ArrayNode list, Backend.Req r) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (!live(list.get(i), r)) {
				list.remove(i);
			}
		}
	}

	private static ArrayNode products(Backend.Req r) {
		Integer branchId = r.qInt("branchID"), menuId = r.qInt("menuID"), categoryId = r.qInt("categoryID");
		String startsWith = r.q("startsWith");
		List<JsonNode> found = new ArrayList<>();
		for (JsonNode menu : Backend.data.menus) {
			if ((branchId == null || menu.path("branchId").asInt() == branchId) && (menuId == null || menu.path("id").asInt() == menuId)) {
				for (JsonNode category : menu.path("categories")) {
					if (categoryId == null || category.path("id").asInt() == categoryId) {
						for (JsonNode product : category.path("products")) {
							if (live(product, r) && (blank(startsWith)
									|| product.path("name").asText().toLowerCase().startsWith(startsWith.toLowerCase()))) {
								found.add(product);
							}
						}
					}
				}
			}
		}
		return Data.page(found, r.qInt("offset"), r.qInt("limit"));
	}

	/** The branch's services, each with servingNow worked out from its opening times and the clock. */
	static ArrayNode services(JsonNode branch, String timeZone) {
		ArrayNode list = Backend.array();
		for (JsonNode service : branch.path("services")) {
			ObjectNode copy = service.deepCopy();
			copy.put("servingNow", service.path("active").asBoolean()
					&& servingNow(branch, service.path("orderType").asText(), service.path("minsBeforeClose").asInt(), timeZone));
			list.add(copy);
		}
		return list;
	}

	/**
	 * Whether the branch takes orders of that type now: inside a slot of today's opening time (a date's
	 * own opening time before the weekday's), at least minsBeforeClose before it closes. A slot that
	 * closes at 24:00 runs on into the next day's slot that starts at 0:00.
	 */
	static boolean servingNow(JsonNode branch, String orderType, int minsBeforeClose, String timeZone) {
		ZonedDateTime now = ZonedDateTime.now(Backend.clock.withZone(Data.zone(blank(timeZone) ? branch.path("timeZone").asText() : timeZone)));
		int minute = now.getHour() * 60 + now.getMinute();
		for (JsonNode slot : slots(branch, orderType, now.toLocalDate())) {
			int start = slot.path("startHour").asInt() * 60 + slot.path("startMinute").asInt();
			int close = slot.path("closingHour").asInt() * 60 + slot.path("closingMinute").asInt();
			if (close == 24 * 60) {
				for (JsonNode next : slots(branch, orderType, now.toLocalDate().plusDays(1))) {
					if (next.path("startHour").asInt() == 0 && next.path("startMinute").asInt() == 0) {
						close += next.path("closingHour").asInt() * 60 + next.path("closingMinute").asInt();
					}
				}
			}
			if (minute >= start && minute < close - minsBeforeClose) {
				return true;
			}
		}
		return false;
	}

	private static JsonNode slots(JsonNode branch, String orderType, LocalDate date) {
		for (JsonNode opening : branch.path("dateOpeningTimes")) {
			if (opening.path("orderType").asText().equals(orderType) && opening.path("specificDate").asText().equals(date.toString())) {
				return opening.path("dateTimeSlots");
			}
		}
		int day = date.getDayOfWeek().getValue() % 7 + 1; // as java.util.Calendar: Sunday is 1
		for (JsonNode opening : branch.path("dayOpeningTimes")) {
			if (opening.path("orderType").asText().equals(orderType) && opening.path("day").asInt() == day) {
				return opening.path("dayTimeSlots");
			}
		}
		return Backend.array();
	}

	/** A whole post code of the locale's country: the UK's pattern for GB, five digits for US and DE. */
	static boolean isFullPostCode(String locale, String postCode) {
		String code = postCode.trim().toUpperCase(Locale.ROOT);
		String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "GB";
		switch (country) {
		case "GB":
			return code.matches("[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}");
		case "US":
		case "DE":
			return code.matches("[0-9]{5}");
		default:
			return !code.isEmpty();
		}
	}

	/** The seeded payment method of the branch with that id. */
	static JsonNode paymentMethod(JsonNode branch, int id) {
		return branch == null ? null : Data.byId((ArrayNode) branch.path("paymentMethods"), id);
	}

	/**
	 * The order with its surcharge for the payment method: none under the method's free amount, else
	 * the fixed charge (mode 1) or that share of the amount (mode 2); it is added to the subtotal.
	 */
	static ObjectNode chargeSurcharge(ObjectNode order, JsonNode method) {
		BigDecimal surcharge = BigDecimal.ZERO, subTotal = money(order.get("subTotal"));
		if (method != null && !(subTotal.compareTo(money(method.get("freeAmount"))) < 0
				&& money(method.get("freeAmount")).compareTo(money(method.get("minimumAmount"))) >= 0)) {
			int mode = method.path("chargeMode").asInt();
			if (mode == 1) {
				surcharge = money(method.get("charge"));
			} else if (mode == 2) {
				surcharge = money(order.get("amount")).multiply(money(method.get("charge")));
			}
		}
		order.put("surCharge", cents(surcharge));
		order.put("subTotal", cents(subTotal.add(surcharge)));
		return order;
	}

	private static Object discount(JsonNode body, String rules, String field) {
		ObjectNode branch = Backend.data.branch(body.path("branch").path("id").asInt());
		if (branch == null) {
			return status(404);
		}
		ObjectNode order = (ObjectNode) body.get("customerOrder");
		order.put(field, discount(branch, order, rules));
		return order;
	}

	/**
	 * The discount of the first of the branch's rules that is live (active, not archived, not past its
	 * expiry date), has the order's type and payment type, and whose subtotal the amount reaches: the
	 * fixed discount (mode 1) or that share of the amount (mode 2). Promo code rules also need the
	 * order's code, compared without spaces or case.
	 */
	static BigDecimal discount(JsonNode branch, JsonNode order, String rules) {
		BigDecimal amount = money(order.get("amount"));
		String today = LocalDate.now(Data.zone(branch.path("timeZone").asText())).toString();
		for (JsonNode rule : branch.path(rules)) {
			String code = rule.path("promoCode").textValue(), expiry = rule.path("expiryDate").textValue();
			String paymentType = rule.path("paymentType").textValue();
			boolean matches = rule.path("active").asBoolean() && !rule.path("archive").asBoolean()
					&& (expiry == null || expiry.compareTo(today) >= 0)
					&& rule.path("orderType").asText().equals(order.path("orderType").asText())
					&& (paymentType == null || paymentType.equals(order.path("paymentType").asText()))
					&& amount.compareTo(money(rule.get("subTotal"))) >= 0
					&& (!rules.startsWith("promo") || code != null && same(order, "promoCode", code));
			if (matches) {
				int mode = rule.path("chargeMode").asInt();
				return cents(mode == 1 ? money(rule.get("discount")) : mode == 2 ? amount.multiply(money(rule.get("discount"))) : BigDecimal.ZERO);
			}
		}
		return cents(BigDecimal.ZERO);
	}
}
