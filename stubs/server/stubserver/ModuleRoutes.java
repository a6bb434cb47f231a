package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement server: the organisation modules' API paths (stands in for the
 * organisation-information, workflow and payment servers). Workflow and payment answers are
 * records from the seed file and from earlier calls; no card is ever charged here (the billing
 * stand-in answers declined, as every online payment does on this server).
 */
class ModuleRoutes {

    private final Store store;
    private final ApiServer api;

    ModuleRoutes(Store store, ApiServer api) {
        this.store = store;
        this.api = api;
    }

    static Map<String, Object> configValue(long timestamp, String value) {
        return Json.map("timestamp", timestamp, "opt", 1, "value", value);
    }

    void register() {
        api.route("organization/api/school/info", this::organisationInfo);
        api.route("workflow/api/app/workflow/list", this::workflows);
        api.route("payment/api/app/application/config", c -> store.payment);
        api.route("payment/api/app/preTransaction/list", c -> page(c, records(c, "pending")));
        api.route("payment/api/app/preTransaction", this::preTransaction);
        api.route("payment/api/app/transaction/history/list", this::history);
        api.route("payment/api/app/transaction/history/", this::historyItem);
        api.route("payment/api/app/transaction/payment/online/stripe", this::onlinePayment);
        api.route("payment/api/app/stripe/customer/get", c -> customer(c));
        api.route("payment/api/app/stripe/customer/create", c -> saveCustomer(c, true));
        api.route("payment/api/app/stripe/customer/update", c -> saveCustomer(c, false));
        api.route("payment/api/app/stripe/customer/delete", this::deleteCustomer);
        api.route("payment/api/app/stripe/source/list", c -> records(c, "cards"));
        api.route("payment/api/app/stripe/source/attach", this::attachSource);
        api.route("payment/api/app/stripe/source/delete", this::deleteSource);
        api.route("payment/api/app/stripe/source/status", this::sourceStatus);
        api.route("payment/api/app/stripe/source/checkDuplicate", this::checkDuplicate);
    }

    private Object organisationInfo(ApiServer.Call c) {
        Store.Organisation org = store.organisations.get(store.users.get(c.session.tbId).organisation);
        return Json.map("schoolLogo", org.info.getOrDefault("logo", ""), "topBannerImg", org.info.getOrDefault("banner", ""),
                "name", org.info.get("name"), "address", org.info.getOrDefault("address", Json.map()),
                "pages", org.info.getOrDefault("pages", List.of()));
    }

    /**
     * filter "access": requests the user made or may open; "respond": requests waiting on the
     * user; "watch": requests the user watches. Newest first, "limit" at a time, ids below
     * "beforeId".
     */
    @SuppressWarnings("unchecked")
    private Object workflows(ApiServer.Call c) {
        int me = c.session.tbId;
        String filter = c.get("filter") != null ? c.get("filter") : "access";
        int limit = c.getInt("limit", 20);
        int beforeId = c.getInt("beforeId", Integer.MAX_VALUE);
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> w : store.workflows) {
            int id = ((Number) w.get("id")).intValue();
            if (id >= beforeId) {
                continue;
            }
            String key = filter.equals("respond") ? "respondent" : filter.equals("watch") ? "watch" : "access";
            boolean mine = filter.equals("access") && ((Number) w.get("applicant")).intValue() == me;
            Map<String, Object> who = (Map<String, Object>) w.get(key);
            if (mine || who != null && contains((List<Object>) who.get("user"), me)) {
                matches.add(w);
            }
        }
        matches.sort(Comparator.comparing((Map<String, Object> w) -> ((Number) w.get("id")).intValue()).reversed());
        return new ArrayList<>(matches.subList(0, Math.min(limit, matches.size())));
    }

    private static boolean contains(List<Object> list, int id) {
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Number && ((Number) o).intValue() == id || String.valueOf(id).equals(o)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<Object> records(ApiServer.Call c, String kind) {
        Map<String, Object> mine = store.payments.computeIfAbsent(c.session.tbId, k -> new LinkedHashMap<>());
        return (List<Object>) mine.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private static Object page(ApiServer.Call c, List<Object> list) {
        int offset = Math.max(0, c.getInt("offset", 0));
        int size = c.getInt("size", list.size());
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + size)));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> find(List<Object> list, String key, String value) {
        for (Object o : list) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (String.valueOf(m.get(key)).equals(value)) {
                return m;
            }
        }
        return null;
    }

    private Object preTransaction(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> p = find(records(c, "pending"), "purchaseId", String.valueOf(c.get("purchaseId")));
        if (p == null) {
            throw new ApiServer.ApiError(300, "The payment cannot be found.");
        }
        return p;
    }

    /** History between startDate and endDate (ms, inclusive, either may be absent), paged. */
    @SuppressWarnings("unchecked")
    private Object history(ApiServer.Call c) {
        long start = parseLong(c.get("startDate"), Long.MIN_VALUE);
        long end = parseLong(c.get("endDate"), Long.MAX_VALUE);
        List<Object> list = new ArrayList<>();
        for (Object o : records(c, "history")) {
            long time = ((Number) ((Map<String, Object>) o).getOrDefault("lastUpdateTime", 0L)).longValue();
            if (time >= start && time <= end) {
                list.add(o);
            }
        }
        return page(c, list);
    }

    /** payment/api/app/transaction/history/<transactionId>. */
    private Object historyItem(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> p = find(records(c, "history"), "transactionId", String.valueOf(c.get("pathId")));
        if (p == null) {
            throw new ApiServer.ApiError(300, "The payment cannot be found.");
        }
        return p;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Declined, unless a test set store.cardPaymentsAccepted: then the purchase moves from the
     * pending list to the history as a completed transaction (status 3), which is the answer.
     */
    private Object onlinePayment(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> pending = cast(preTransaction(c));
        if (!store.cardPaymentsAccepted) {
            throw new ApiServer.ApiError(302, "The card payment was declined.");
        }
        records(c, "pending").remove(pending);
        Map<String, Object> done = new LinkedHashMap<>(pending);
        done.remove("amountPreview");
        Map<String, Object> preview = cast(pending.get("amountPreview"));
        done.put("amount", preview != null ? preview.get("online") : Json.map());
        done.put("transactionId", 9000 + records(c, "history").size() + 1);
        done.put("status", 3);
        done.put("message", "Paid");
        done.put("paymentType", 1);
        done.put("lastUpdateTime", System.currentTimeMillis());
        done.put("referenceNumber", "R-" + pending.get("purchaseId"));
        records(c, "history").add(0, done);
        return done;
    }

    private Object customer(ApiServer.Call c) {
        List<Object> list = records(c, "customer");
        return list.isEmpty() ? Json.map() : list.get(0);
    }

    private Object saveCustomer(ApiServer.Call c, boolean create) {
        List<Object> list = records(c, "customer");
        Map<String, Object> customer = list.isEmpty() || create ? Json.map("id", "cus_" + store.newToken().substring(0, 14))
                : new LinkedHashMap<>(cast(list.get(0)));
        if (c.get("email") != null) {
            customer.put("email", c.get("email"));
        }
        if (c.get("sourceId") != null) {
            customer.put("default_source", c.get("sourceId"));
        }
        String defaultCard = c.get("defaultSourceId");
        if (defaultCard != null) {
            // a saved card made the default: the customer's default_source and the cards' "default" flag
            customer.put("default_source", defaultCard);
            for (Object o : records(c, "cards")) {
                cast(o).put("metadata", Json.map("default", defaultCard.equals(String.valueOf(cast(o).get("id")))));
            }
        }
        list.clear();
        list.add(customer);
        return customer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private Object deleteCustomer(ApiServer.Call c) {
        records(c, "customer").clear();
        records(c, "cards").clear();
        return Json.map();
    }

    private Object attachSource(ApiServer.Call c) throws ApiServer.ApiError {
        String id = c.get("sourceId");
        if (id == null || id.isEmpty()) {
            throw new ApiServer.ApiError(301, "No card was given.");
        }
        List<Object> cards = records(c, "cards");
        if (find(cards, "id", id) == null) {
            throw new ApiServer.ApiError(301, "The card cannot be found.");
        }
        return Json.map("id", id);
    }

    private Object deleteSource(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> card = find(records(c, "cards"), "id", String.valueOf(c.get("sourceId")));
        if (card == null) {
            throw new ApiServer.ApiError(301, "The card cannot be found.");
        }
        records(c, "cards").remove(card);
        return Json.map();
    }

    private Object sourceStatus(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> card = find(records(c, "cards"), "id", String.valueOf(c.get("sourceId")));
        if (card == null) {
            throw new ApiServer.ApiError(301, "The card cannot be found.");
        }
        return Json.map("id", card.get("id"), "status", "failed", "type", "card",
                "card", Json.map("three_d_secure", card.getOrDefault("three_d_secure", "not_supported")));
    }

    private Object checkDuplicate(ApiServer.Call c) {
        return Json.map("duplicate", find(records(c, "cards"), "id", String.valueOf(c.get("sourceId"))) != null);
    }
}
