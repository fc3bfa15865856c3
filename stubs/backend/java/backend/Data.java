// Stands in for the backend's database: the seed (stubs/backend/seed.json) and what the app creates.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
	final ObjectNode company;
	final ArrayNode branches, menus, cities, customers, addresses, orders, reviews, oneSignalCredentials,
			idempotencyKeys, stripeUsers, stripeCustomers, tokens, spreedlyTransactions;
	final Set<String> transIds = new HashSet<>();
	private int nextId;

	Data(JsonNode seed) {
		company = (ObjectNode) seed.get("company");
		branches = list(seed, "branches");
		menus = list(seed, "menus");
		cities = list(seed, "cities");
		customers = list(seed, "customers");
		addresses = list(seed, "addresses");
		orders = list(seed, "customerOrders");
		reviews = list(seed, "reviews");
		oneSignalCredentials = list(seed, "oneSignalCredentials");
		idempotencyKeys = Backend.array();
		stripeUsers = Backend.array();
		stripeCustomers = Backend.array();
		tokens = Backend.array();
		spreedlyTransactions = Backend.array();
		for (JsonNode order : orders) {
			transIds.add(order.path("transId").asText());
		}
		nextId = maxId(seed) + 1;
	}

	private static ArrayNode list(JsonNode seed, String name) {
		return seed.has(name) ? (ArrayNode) seed.get(name).deepCopy() : Backend.array();
	}

	private static int maxId(JsonNode node) {
		int max = node.path("id").asInt();
		for (JsonNode child : node) {
			max = Math.max(max, maxId(child));
		}
		return max;
	}

	int newId() {
		return nextId++;
	}

	static ObjectNode byId(ArrayNode list, Integer id) {
		for (JsonNode node : list) {
			if (id != null && node.path("id").asInt() == id) {
				return (ObjectNode) node;
			}
		}
		return null;
	}

	/** The object with that id in any array named key, at any depth below node. */
	static ObjectNode find(JsonNode node, String key, int id) {
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (field.getKey().equals(key) && field.getValue().isArray()) {
				for (JsonNode item : field.getValue()) {
					if (item.path("id").asInt() == id) {
						return (ObjectNode) item;
					}
				}
			}
			ObjectNode found = find(field.getValue(), key, id);
			if (found != null) {
				return found;
			}
		}
		if (node.isArray()) {
			for (JsonNode item : node) {
				ObjectNode found = find(item, key, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	ObjectNode branch(Integer id) {
		return byId(branches, id);
	}

	/** Active branches of the company, or of every company when companyId is null. */
	ArrayNode companyBranches(Integer companyId) {
		ArrayNode list = Backend.array();
		for (JsonNode b : branches) {
			if (b.path("active").asBoolean() && (companyId == null || b.path("companyId").asInt() == companyId)) {
				list.add(b);
			}
		}
		return list;
	}

	/** A copy without the fields named in excludeFields (comma separated, any case), at any depth. */
	static JsonNode exclude(JsonNode node, String excludeFields) {
		JsonNode copy = node.deepCopy();
		if (excludeFields != null && !excludeFields.isBlank()) {
			strip(copy, new HashSet<>(Arrays.asList(excludeFields.toLowerCase().split(","))));
		}
		return copy;
	}

	private static void strip(JsonNode node, Set<String> names) {
		if (node.isObject()) {
			List<String> gone = new ArrayList<>();
			node.fieldNames().forEachRemaining(n -> {
				if (names.contains(n.toLowerCase())) {
					gone.add(n);
				}
			});
			((ObjectNode) node).remove(gone);
		}
		for (JsonNode child : node) {
			strip(child, names);
		}
	}

	/** One page of the list; a null offset or limit means from the start or to the end. */
	static ArrayNode page(Iterable<? extends JsonNode> items, Integer offset, Integer limit) {
		List<JsonNode> list = new ArrayList<>();
		items.forEach(list::add);
		ArrayNode page = Backend.array();
		int from = offset == null ? 0 : offset;
		int to = limit == null ? list.size() : Math.min(list.size(), from + limit);
		for (int i = from; i < to; i++) {
			page.add(list.get(i));
		}
		return page;
	}

	static BigDecimal money(JsonNode node) {
		return node == null || !node.isNumber() ? BigDecimal.ZERO : node.decimalValue();
	}

	static BigDecimal cents(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	static boolean blank(String s) {
		return s == null || s.isBlank() || s.equals("null");
	}

	static boolean same(JsonNode node, String field, String value) {
		return node.path(field).asText().replaceAll("\\s", "").equalsIgnoreCase(value.replaceAll("\\s", ""));
	}

	static ZoneId zone(String id) {
		try {
			return ZoneId.of(id);
		} catch (Exception e) {
			return ZoneId.of("UTC");
		}
	}
}
