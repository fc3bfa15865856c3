// Stands in for billing: the backend's PayPal, Stripe, Stripe-user and idempotency-key endpoints,
// Stripe's token API (api.stripe.com), Braintree's client configuration and Spreedly's gateway API.
// Every payment is declined (unpaid) until test code sets Backend.paid.
package backend;

import static backend.Backend.on;
import static backend.Backend.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Billing {

	private Billing() {
	}

	static void routes() {
		on("GET", "/api/v1/paypal/(\\d+)/client-token", (r, m) -> {
			JsonNode method = Catalog.paymentMethod(Backend.data.branch(Integer.valueOf(m.group(1))), r.qInt("paymentMethodID"));
			if (method == null || !method.path("branchIntegration").path("vendorName").asText().equalsIgnoreCase("PAYPAL")
					|| Data.byId(Backend.data.customers, r.qInt("customerID")) == null) {
				return status(404);
			}
			ObjectNode token = Backend.JSON.createObjectNode().put("version", 2).put("authorizationFingerprint", "fp" + Backend.data.newId())
					.put("configUrl", "https://api.braintreegateway.com/merchants/branch" + m.group(1) + "/client_api/v1/configuration");
			return Backend.JSON.createObjectNode().put("token", Base64.getEncoder().encodeToString(Backend.JSON.writeValueAsBytes(token)));
		});
		// Here paypalEnabled follows Backend.paid, whereas Braintree's client configuration
		// reports the merchant's PayPal setting, whatever becomes of any payment.
		on("GET", "/merchants/([^/]+)/client_api/v1/configuration", (r, m) -> Backend.JSON.createObjectNode().put("environment", "sandbox")
				.put("merchantId", m.group(1)).put("clientApiUrl", "https://api.braintreegateway.com/merchants/" + m.group(1) + "/client_api")
				.put("paypalEnabled", Backend.paid).set("challenges", Backend.array()));
		on("POST", "/api/v1/paypal/checkout", (r, m) -> {
			JsonNode charge = r.json().path("payPalChargeRequest");
			Backend.charges.add(charge);
			if (!Backend.paid) {
				return Backend.JSON.createObjectNode().put("success", false).put("message", "Processor Declined");
			}
			keepKey(charge);
			return Backend.JSON.createObjectNode().put("success", true).put("transactionId", "pp" + Backend.data.newId());
		});
		on("GET", "/api/v1/idempotencykeys", (r, m) -> {
			ArrayNode list = Backend.array();
			for (JsonNode key : Backend.data.idempotencyKeys) {
				ObjectNode order = Orders.byTransId(key.path("customerOrderID").asText());
				if (Integer.valueOf(key.path("customerID").asInt()).equals(r.qInt("customerID")) && (order == null || !order.path("orderStatus").asText().equals("PROCESSED"))) {
					list.add(key);
				}
			}
			return list;
		});
		on("GET", "/api/v1/stripeuser/(\\d+)", (r, m) -> {
			for (JsonNode user : Backend.data.stripeUsers) {
				if (user.path("customerId").asInt() == Integer.parseInt(m.group(1))) {
					return user;
				}
			}
			return status(404);
		});
		on("POST", "/api/v1/stripeuser", (r, m) -> {
			ObjectNode user = (ObjectNode) r.json().path("stripeUser");
			if (stripeCustomer(user.path("stripeCustomerId").asText()) == null) {
				return status(422);
			}
			user.put("id", Backend.data.newId());
			Backend.data.stripeUsers.add(user);
			return user;
		});
		// Any body gets a token here: no API key is needed, no card number is checked and the
		// brand comes from the first digit alone, while Stripe requires a key, rejects invalid
		// card numbers with a card error and tells apart other brands that begin with 3, such as
		// Diners Club and JCB.
		on("POST", "/v1/tokens", (r, m) -> {
			Map<String, String> form = form(r.body);
			String number = form.getOrDefault("card[number]", "");
			ObjectNode token = Backend.JSON.createObjectNode().put("id", "tok_" + Backend.data.newId()).put("object", "token").put("type", "card")
					.put("created", System.currentTimeMillis() / 1000).put("livemode", false).put("used", false);
			token.putObject("card").put("id", "card_" + Backend.data.newId()).put("object", "card")
					.put("brand", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Unknown")
					.put("last4", number.length() >= 4 ? number.substring(number.length() - 4) : number)
					.put("exp_month", Integer.parseInt(form.getOrDefault("card[exp_month]", "0")))
					.put("exp_year", Integer.parseInt(form.getOrDefault("card[exp_year]", "0"))).put("funding", "credit");
			Backend.data.tokens.add(token);
			return token;
		});
		on("POST", "/api/v1/stripe/customers", (r, m) -> {
			JsonNode request = r.json().path("stripeCustomerRequest");
			ObjectNode card = useToken(request.path("token").asText());
			if (card == null) {
				return new Backend.Res(402, Backend.JSON.createObjectNode().put("message", "No such token"));
			}
			ObjectNode customer = Backend.data.stripeCustomers.addObject().put("id", "cus_" + Backend.data.newId()).put("object", "customer")
					.put("email", request.path("email").asText()).put("customerID", request.path("customerID").asInt())
					.put("defaultSource", card.path("id").asText());
			card.put("customer", customer.path("id").asText());
			customer.putArray("sources").add(card);
			return customer.deepCopy().without("sources");
		});
		on("PUT", "/api/v1/stripe/customers", (r, m) -> {
			JsonNode request = r.json().path("stripeCustomerRequest");
			ObjectNode customer = stripeCustomer(request.path("stripeCustomerID").asText());
			if (customer == null) {
				return status(404);
			}
			if (request.hasNonNull("defaultSource")) {
				customer.put("defaultSource", request.get("defaultSource").asText());
			}
			if (request.hasNonNull("email")) {
				customer.put("email", request.get("email").asText());
			}
			return customer.deepCopy().without("sources");
		});
		on("GET", "/api/v1/stripe/customers/([^/]+)/sources", (r, m) -> {
			ObjectNode customer = stripeCustomer(m.group(1));
			if (customer == null) {
				return status(404);
			}
			ObjectNode list = Backend.JSON.createObjectNode().put("object", "list");
			List<JsonNode> cards = new ArrayList<>();
			customer.withArray("sources").forEach(cards::add);
			list.set("data", Data.page(cards, 0, r.qInt("limit")));
			return list;
		});
		on("POST", "/api/v1/stripe/customers/([^/]+)/sources", (r, m) -> {
			ObjectNode customer = stripeCustomer(m.group(1));
			ObjectNode card = customer == null ? null : useToken(r.json().path("stripeCustomerCardRequest").path("source").asText());
			if (card == null) {
				return status(customer == null ? 404 : 402);
			}
			card.put("customer", customer.path("id").asText());
			customer.withArray("sources").add(card);
			return card;
		});
		on("DELETE", "/api/v1/stripe/customers/([^/]+)/sources/([^/]+)", (r, m) -> {
			ObjectNode customer = stripeCustomer(m.group(1));
			ArrayNode cards = customer == null ? Backend.array() : customer.withArray("sources");
			for (int i = 0; i < cards.size(); i++) {
				if (cards.get(i).path("id").asText().equals(m.group(2))) {
					cards.remove(i);
					return status(204);
				}
			}
			return status(404);
		});
		on("POST", "/api/v1/stripe/charges", (r, m) -> {
			JsonNode charge = r.json().path("stripeChargeRequest");
			Backend.charges.add(charge);
			if (!Backend.paid) {
				return Backend.JSON.createObjectNode().put("status", "failed").put("messageKey", "error.stripe.cardexception.carddeclined")
						.put("message", "Your card was declined.");
			}
			keepKey(charge);
			return Backend.JSON.createObjectNode().put("id", "ch_" + Backend.data.newId()).put("status", "succeeded")
					.put("amount", charge.path("amount").asText()).put("currency", charge.path("currency").asText());
		});
		// The card vault that assets/paybycard.html posts to: it issues a payment-method token for
		// the card (vaulting is not a payment; the purchase is what declines).
		on("POST", "/v1/payment_methods.json", (r, m) -> {
			ObjectNode t = Backend.JSON.createObjectNode().put("succeeded", true);
			JsonNode card = r.json().path("payment_method").path("credit_card");
			t.putObject("payment_method").put("token", "pm" + Backend.data.newId()).put("payment_method_type", "credit_card")
					.put("last_four_digits", card.path("number").asText().replaceAll(".*(.{4})$", "$1"));
			return Backend.JSON.createObjectNode().set("transaction", t);
		});
		on("POST", "/v1/gateways/([^/]+)/purchase.json", (r, m) -> {
			JsonNode branch = gatewayBranch(r, m.group(1));
			if (branch == null) {
				return status(401);
			}
			JsonNode sent = r.json().path("transaction");
			Backend.charges.add(sent);
			ObjectNode t = Backend.data.spreedlyTransactions.insertObject(0).put("gateway", m.group(1)).put("token", "tx" + Backend.data.newId())
					.put("transaction_type", "Purchase").put("succeeded", Backend.paid).put("state", Backend.paid ? "succeeded" : "gateway_processing_failed")
					.put("order_id", sent.path("order_id").asText()).put("amount", sent.path("amount").asInt())
					.put("currency_code", sent.path("currency_code").asText()).put("email", sent.path("email").asText())
					.put("payment_method_token", sent.path("payment_method_token").asText()).put("created_at", ZonedDateTime.now().toString());
			t.putObject("response").put("success", Backend.paid).put("message", Backend.paid ? "Succeeded!" : "Declined");
			// A declined purchase still comes back with status 200 here, whereas Spreedly answers
			// a failed transaction with 422.
			return Backend.JSON.createObjectNode().set("transaction", t);
		});
		on("GET", "/v1/gateways/([^/]+)/transactions.json", (r, m) -> {
			if (gatewayBranch(r, m.group(1)) == null) {
				return status(401);
			}
			ArrayNode list = Backend.array();
			for (JsonNode t : Backend.data.spreedlyTransactions) {
				if (t.path("gateway").asText().equals(m.group(1))) {
					list.add(t);
				}
			}
			// The full list comes back newest first unless order=asc is sent, while Spreedly lists
			// oldest first by default and pages its results.
			if ("asc".equals(r.q("order"))) {
				ArrayNode reversed = Backend.array();
				list.forEach(t -> reversed.insert(0, t));
				list = reversed;
			}
			return Backend.JSON.createObjectNode().set("transactions", list);
		});
	}

	/** Keeps the idempotency key of a charge that went through. */
	private static void keepKey(JsonNode charge) {
		ObjectNode key = Backend.data.idempotencyKeys.addObject().put("id", Backend.data.newId());
		key.put("idempotencyKey", charge.path("idempotencyKey").asText()).put("customerID", charge.path("customerID").asInt())
				.put("customerOrderID", charge.path("customerOrderID").asText()).put("timeZone", charge.path("timeZone").asText())
				.put("customerDateCreated", ZonedDateTime.now(Data.zone(charge.path("timeZone").asText()))
						.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
	}

	/** The card of an unused token, which it uses up; null for any other token. */
	private static ObjectNode useToken(String id) {
		for (JsonNode token : Backend.data.tokens) {
			if (token.path("id").asText().equals(id) && !token.path("used").asBoolean()) {
				((ObjectNode) token).put("used", true);
				return token.get("card").deepCopy();
			}
		}
		return null;
	}

	private static ObjectNode stripeCustomer(String id) {
		for (JsonNode customer : Backend.data.stripeCustomers) {
			if (customer.path("id").asText().equals(id)) {
				return (ObjectNode) customer;
			}
		}
		return null;
	}

	/** The branch whose Spreedly gateway that is, if the request's basic auth holds its keys. */
	private static JsonNode gatewayBranch(Backend.Req r, String gateway) {
		String auth = String.valueOf(r.exchange.getRequestHeaders().getFirst("Authorization"));
		for (JsonNode b : Backend.data.branches) {
			JsonNode s = b.path("spreedly");
			String keys = s.path("environmentKey").asText() + ":" + s.path("accessSecret").asText();
			if (s.path("paymentGatewayToken").asText().equals(gateway)
					&& auth.equals("Basic " + Base64.getEncoder().encodeToString(keys.getBytes(StandardCharsets.UTF_8)))) {
				return b;
			}
		}
		return null;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
