// Stands in for the backend's transaction-id and customer-order endpoints; the order e-mails it is
// asked to send are kept in Backend.emails.
package backend;

import static backend.Backend.on;
import static backend.Backend.status;
import static backend.Data.blank;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Orders {

	private Orders() {
	}

	static void routes() {
		on("POST", "/rest/transid/new/old", (r, m) -> {
			String id = ZonedDateTime.now(Data.zone(r.body.trim())).format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
			for (int n = 1; ; n++) {
				if (Backend.data.transIds.add(id + n)) {
					return id + n;
				}
			}
		});
		on("POST", "/rest/customer-order", (r, m) -> {
			ObjectNode order = (ObjectNode) r.json();
			if (blank(order.path("transId").asText(null)) || byTransId(order.path("transId").asText()) != null
					|| Backend.data.branch(order.path("branchId").asInt()) == null) {
				return status(422);
			}
			order.put("id", Backend.data.newId());
			if (order.path("customerOrderAddress").isObject()) {
				((ObjectNode) order.get("customerOrderAddress")).put("id", Backend.data.newId()).put("customerOrderId", order.get("id").asInt());
			}
			for (JsonNode item : order.path("orderItems")) {
				((ObjectNode) item).put("id", Backend.data.newId());
			}
			Backend.data.transIds.add(order.path("transId").asText());
			Backend.data.orders.add(order);
			return order;
		});
		on("GET", "/rest/customer-order/has-placed-order/(\\d+)", (r, m) -> {
			for (JsonNode order : Backend.data.orders) {
				if (order.path("customerId").asInt() == Integer.parseInt(m.group(1)) && order.path("orderStatus").asText().equals("PROCESSED")) {
					return Backend.JSON.valueToTree(true);
				}
			}
			return Backend.JSON.valueToTree(false);
		});
		on("GET", "/rest/customer-order/transid-exists/(.+)", (r, m) -> Backend.JSON.valueToTree(byTransId(m.group(1)) != null));
		on("GET", "/rest/customer-order/transid/(.+)", (r, m) -> {
			ObjectNode order = byTransId(m.group(1));
			return order == null ? status(404) : order;
		});
		on("GET", "/rest/customer-order/get-last-orderdate/customer/(\\d+)/branch/(\\d+)", (r, m) -> {
			String last = null;
			for (JsonNode order : Backend.data.orders) {
				String date = order.path("orderDate").asText();
				if (order.path("customerId").asInt() == Integer.parseInt(m.group(1)) && order.path("branchId").asInt() == Integer.parseInt(m.group(2))
						&& order.path("orderStatus").asText().equals("PROCESSED") && (last == null || date.compareTo(last) > 0)) {
					last = date;
				}
			}
			return last;
		});
		on("POST", "/rest/customer-order/update-orderdate-status", (r, m) -> {
			JsonNode sent = r.json();
			ObjectNode order = sent.has("id") && !sent.get("id").isNull() ? Data.byId(Backend.data.orders, sent.get("id").asInt())
					: byTransId(sent.path("transId").asText());
			if (order == null) {
				return status(404);
			}
			order.set("orderStatus", sent.get("orderStatus"));
			order.set("orderDate", sent.get("orderDate"));
			return order;
		});
		on("PUT", "/rest/customer-order/send-order", (r, m) -> {
			JsonNode body = r.json();
			ObjectNode order = byTransId(body.path("customerOrder").path("transId").asText());
			JsonNode customer = Data.byId(Backend.data.customers, order == null ? null : order.path("customerId").asInt());
			if (customer == null) {
				return status(404);
			}
			StringBuilder text = new StringBuilder("Order " + order.path("transId").asText() + " (" + order.path("orderType").asText() + ", "
					+ order.path("paymentType").asText() + ", " + order.path("orderTime").asText() + "):");
			for (JsonNode item : order.path("orderItems")) {
				text.append("\n").append(item.path("quantity").asInt()).append(" x ").append(item.path("product").path("name").asText());
			}
			text.append("\nTotal: ").append(order.path("subTotal").asText());
			String subject = "Your order " + order.path("transId").asText();
			Accounts.mail("ORDER", customer, body, subject, text.toString());
			Accounts.mail("ORDER", Backend.data.branch(order.path("branchId").asInt()), body, "New order " + order.path("transId").asText(), text.toString());
			return null;
		});
		on("GET", "/api/v1/customerorders/(\\d+)", (r, m) -> {
			ObjectNode order = Data.byId(Backend.data.orders, Integer.valueOf(m.group(1)));
			if (order == null) {
				return status(404);
			}
			ObjectNode found = (ObjectNode) Data.exclude(order, r.q("excludeFields"));
			for (JsonNode review : Backend.data.reviews) {
				if (review.path("customerOrderId").asInt() == order.path("id").asInt()) {
					found.set("review", review);
				}
			}
			return found;
		});
		on("GET", "/api/v1/customerorders", (r, m) -> {
			List<JsonNode> found = new ArrayList<>();
			for (JsonNode order : Backend.data.orders) {
				JsonNode branch = Backend.data.branch(order.path("branchId").asInt());
				if ((r.qInt("companyID") == null || branch != null && branch.path("companyId").asInt() == r.qInt("companyID"))
						&& is(order, "branchId", r.q("branchID")) && is(order, "customerId", r.q("customerID")) && is(order, "transId", r.q("transID"))
						&& is(order, "orderStatus", r.q("orderStatus")) && is(order, "orderType", r.q("orderType"))
						&& is(order, "paymentType", r.q("paymentType")) && is(order, "orderConfirmationStatus", r.q("orderConfirmationStatus"))) {
					found.add(order);
				}
			}
			String column = blank(r.q("orderByColumn")) ? "orderDate" : r.q("orderByColumn");
			Comparator<JsonNode> by = Comparator.comparing(o -> o.path(column).asText());
			found.sort("asc".equalsIgnoreCase(r.q("order")) ? by : by.reversed());
			return Data.exclude(Data.page(found, r.qInt("offset"), r.qInt("limit")), r.q("excludeFields"));
		});
	}

	private static boolean is(JsonNode order, String field, String value) {
		return blank(value) || order.path(field).asText().equals(value);
	}

	static ObjectNode byTransId(String transId) {
		for (JsonNode order : Backend.data.orders) {
			if (order.path("transId").asText().equals(transId)) {
				return (ObjectNode) order;
			}
		}
		return null;
	}
}
