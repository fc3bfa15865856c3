// Stands in for the backend's customer, address, review, push-credential and e-mail endpoints; the
// e-mails are kept in Backend.emails, not sent.
package backend;

import static backend.Backend.on;
import static backend.Backend.status;
import static backend.Data.blank;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

final class Accounts {

	private Accounts() {
	}

	static void routes() {
		on("POST", "/api/v1/customers/authenticate", (r, m) -> {
			JsonNode body = r.json();
			for (JsonNode c : Backend.data.customers) {
				if (c.path("email").asText().equalsIgnoreCase(body.path("userName").asText().trim())
						&& c.path("password").asText().equals(body.path("password").asText())
						&& c.path("companyId").asInt() == body.path("companyId").asInt()) {
					return customer(c);
				}
			}
			return status(401);
		});
		on("GET", "/api/v1/customers", (r, m) -> {
			List<JsonNode> found = new ArrayList<>();
			for (JsonNode c : Backend.data.customers) {
				if ((blank(r.q("email")) || c.path("email").asText().equalsIgnoreCase(r.q("email")))
						&& (blank(r.q("customerType")) || c.path("customerType").asText().equals(r.q("customerType")))
						&& (r.qInt("companyID") == null || c.path("companyId").asInt() == r.qInt("companyID"))
						&& (r.qInt("branchID") == null || c.path("branchId").asInt() == r.qInt("branchID"))) {
					found.add(customer(c));
				}
			}
			return Data.page(found, r.qInt("offset"), r.qInt("limit"));
		});
		on("GET", "/api/v1/customers/(\\d+)", (r, m) -> {
			ObjectNode c = Data.byId(Backend.data.customers, Integer.valueOf(m.group(1)));
			return c == null ? status(404) : customer(c);
		});
		on("POST", "/api/v1/customers", (r, m) -> {
			ObjectNode sent = (ObjectNode) r.json().path("customer");
			if (blank(sent.path("email").asText(null)) || blank(sent.path("password").asText(null))) {
				return status(422);
			}
			for (JsonNode c : Backend.data.customers) {
				if (c.path("email").asText().equalsIgnoreCase(sent.path("email").asText()) && c.path("companyId").asInt() == sent.path("companyId").asInt()
						&& c.path("customerType").asText().equals(sent.path("customerType").asText())) {
					return status(409);
				}
			}
			ObjectNode c = Backend.JSON.createObjectNode().put("id", Backend.data.newId()).put("password", sent.path("password").asText());
			Backend.data.customers.add(c);
			return customer(update(c, sent));
		});
		on("PUT", "/api/v1/customers", (r, m) -> update(r.json().path("customer")));
		on("POST", "/rest/customer/update", (r, m) -> update(r.json()));
		on("PATCH", "/api/v1/customers", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode c = Data.byId(Backend.data.customers, body.path("customerId").asInt());
			if (c == null) {
				return status(404);
			}
			if (!c.path("password").asText().equals(body.path("oldPassword").asText()) || blank(body.path("newPassword").asText(null))) {
				return status(422);
			}
			c.put("password", body.path("newPassword").asText());
			return status(204);
		});
		on("DELETE", "/api/v1/customers", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode c = Data.byId(Backend.data.customers, body.path("customerId").asInt());
			if (c == null) {
				return status(404);
			}
			if (!c.path("password").asText().equals(body.path("password").asText())) {
				return status(422);
			}
			Backend.data.customers.remove(index(Backend.data.customers, c));
			for (int i = Backend.data.addresses.size() - 1; i >= 0; i--) {
				if (Backend.data.addresses.get(i).path("customerId").asInt() == c.path("id").asInt()) {
					Backend.data.addresses.remove(i);
				}
			}
			return status(204);
		});
		on("GET", "/api/v1/addresses", (r, m) -> Data.page(addresses(r.qInt("customerID")), r.qInt("offset"), r.qInt("limit")));
		on("POST", "/api/v1/addresses", (r, m) -> {
			ObjectNode a = (ObjectNode) r.json().path("address");
			if (Data.byId(Backend.data.customers, a.path("customerId").asInt()) == null) {
				return status(422);
			}
			return saveAddress(a, a.path("customerId").asInt());
		});
		on("PUT", "/api/v1/addresses", (r, m) -> {
			ObjectNode a = (ObjectNode) r.json().path("address");
			ObjectNode kept = Data.byId(Backend.data.addresses, a.path("id").asInt());
			return kept == null ? status(404) : saveAddress(a, kept.path("customerId").asInt());
		});
		on("DELETE", "/api/v1/addresses/(\\d+)", (r, m) -> {
			ObjectNode a = Data.byId(Backend.data.addresses, Integer.valueOf(m.group(1)));
			if (a == null) {
				return status(404);
			}
			Backend.data.addresses.remove(index(Backend.data.addresses, a));
			return status(204);
		});
		on("PUT", "/rest/email-sender/send-registrationdetails", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode c = byEmail(body.path("customer").path("email").asText());
			if (c == null) {
				return status(404);
			}
			String company = body.path("company").path("name").asText(Backend.data.company.path("name").asText());
			mail("REGISTRATION", c, body, "Welcome to " + company, "Dear " + c.path("firstName").asText() + ", your account at " + company
					+ " is ready. Your user name is " + c.path("email").asText() + ".");
			return null;
		});
		on("PUT", "/rest/email-sender/send-password", (r, m) -> {
			JsonNode body = r.json();
			JsonNode sent = body.path("customer");
			ObjectNode c = sent.has("id") ? Data.byId(Backend.data.customers, sent.path("id").asInt()) : byEmail(sent.path("email").asText());
			if (c == null) {
				return status(404);
			}
			mail("PASSWORD", c, body, "Your password", "Dear " + c.path("firstName").asText() + ", your password is "
					+ c.path("password").asText() + ".");
			return null;
		});
		on("GET", "/api/v1/reviews", (r, m) -> {
			List<JsonNode> found = new ArrayList<>();
			for (JsonNode review : Backend.data.reviews) {
				if (review.path("status").asText().equals("ENABLED")
						&& (r.qInt("companyID") == null || review.path("companyId").asInt() == r.qInt("companyID"))
						&& (r.qInt("branchID") == null || review.path("branchId").asInt() == r.qInt("branchID"))) {
					found.add(0, review);
				}
			}
			return Data.page(found, r.qInt("offset"), r.qInt("limit"));
		});
		on("POST", "/api/v1/reviews", (r, m) -> {
			ObjectNode review = (ObjectNode) r.json().path("review");
			JsonNode order = Data.byId(Backend.data.orders, review.path("customerOrderId").asInt());
			if (order == null || order.path("customerId").asInt() != review.path("customerId").asInt()) {
				return status(422);
			}
			review.put("id", Backend.data.newId()).put("orderDate", order.path("orderDate").asText());
			Backend.data.reviews.add(review);
			return review;
		});
		on("POST", "/api/v1/onesignalcredentials", (r, m) -> {
			ObjectNode credentials = (ObjectNode) r.json().path("oneSignalCredentials");
			credentials.put("id", Backend.data.newId());
			Backend.data.oneSignalCredentials.add(credentials);
			return credentials;
		});
	}

	/** The customer as the backend shows it: no password, with its addresses and push credentials. */
	static ObjectNode customer(JsonNode kept) {
		ObjectNode c = ((ObjectNode) kept.deepCopy()).without(List.of("password", "salt"));
		c.set("addresses", addresses(c.path("id").asInt()));
		ArrayNode credentials = c.putArray("oneSignalCredentials");
		for (JsonNode credential : Backend.data.oneSignalCredentials) {
			if (credential.path("customerID").asInt() == c.path("id").asInt()) {
				credentials.add(credential);
			}
		}
		return c;
	}

	/** Updates the kept customer with the fields sent; new addresses among them are kept too. */
	private static Object update(JsonNode sent) {
		ObjectNode c = Data.byId(Backend.data.customers, sent.path("id").asInt());
		return c == null ? status(404) : customer(update(c, sent));
	}

	private static ObjectNode update(ObjectNode c, JsonNode sent) {
		sent.fields().forEachRemaining(f -> {
			if (!List.of("id", "password", "salt", "addresses", "oneSignalCredentials").contains(f.getKey()) && !f.getValue().isNull()) {
				c.set(f.getKey(), f.getValue());
			}
		});
		for (JsonNode a : sent.path("addresses")) {
			saveAddress((ObjectNode) a, c.path("id").asInt());
		}
		return c;
	}

	private static ObjectNode saveAddress(ObjectNode a, int customerId) {
		ObjectNode kept = Data.byId(Backend.data.addresses, a.path("id").asInt());
		if (kept == null) {
			kept = Backend.data.addresses.addObject().put("id", Backend.data.newId());
		}
		kept.setAll((ObjectNode) a.deepCopy().without("id"));
		kept.put("customerId", customerId);
		return kept;
	}

	private static ArrayNode addresses(Integer customerId) {
		ArrayNode list = Backend.array();
		for (JsonNode a : Backend.data.addresses) {
			if (customerId != null && a.path("customerId").asInt() == customerId && !a.path("archive").asBoolean()) {
				list.add(a);
			}
		}
		return list;
	}

	private static ObjectNode byEmail(String email) {
		for (JsonNode c : Backend.data.customers) {
			if (c.path("email").asText().equalsIgnoreCase(email)) {
				return (ObjectNode) c;
			}
		}
		return null;
	}

	static int index(ArrayNode list, JsonNode item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Keeps an e-mail the backend was asked to send. */
	static void mail(String type, JsonNode to, JsonNode request, String subject, String text) {
		ObjectNode mail = Backend.JSON.createObjectNode().put("type", type).put("to", to.path("email").asText()).put("subject", subject).put("text", text);
		mail.set("locale", request.path("locale").isMissingNode() ? request.path("customerLocale") : request.path("locale"));
		Backend.emails.add(mail);
	}

	/** A review's score: the mean of its three ratings. */
	static BigDecimal score(JsonNode review) {
		return Data.money(review.get("valueForMoney")).add(Data.money(review.get("deliveryService"))).add(Data.money(review.get("foodQuality")))
				.divide(BigDecimal.valueOf(3), 2, RoundingMode.HALF_UP);
	}
}
