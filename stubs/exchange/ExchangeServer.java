// Stand-in for the exchange's server, which cannot be had here: its REST API and its WebSocket
// stream on this machine, on OkHttp's MockWebServer. It does the real work in memory from the seed
// in seed.json: accounts and tokens, balances, an order book that matches limit orders, trades,
// tickers and daily candles made from them, deposit addresses, withdrawals, contact messages and
// the news feed. Every change is pushed to the stream's subscribers.
package exchange;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ExchangeServer extends Dispatcher {

    private static final long DAY = 86400;
    private static final String BUY = "buying", SELL = "selling";

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    private final Map<String, JsonObject> currencies = new LinkedHashMap<>();
    private final Map<Integer, String> pairs = new TreeMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Trade> trades = new ArrayList<>();
    private final Map<String, String> addresses = new HashMap<>();
    private final List<Map<String, String>> contactMessages = new ArrayList<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final JsonObject news;
    private int nextPk = 1;

    private static class Account {
        JsonObject profile;
        String password, pin, twoFactor;
        final Map<String, BigDecimal> total = new HashMap<>(), locked = new HashMap<>();
    }

    private static class Order {
        int pk;
        Account account;
        String pair, type;
        // locked: what the order still holds of the spent currency
        BigDecimal price, amount, remaining, locked;
        long createdAt, closedAt;
    }

    private static class Trade {
        int pk;
        String pair, type;
        BigDecimal price, amount;
        long time;
    }

    private static class Subscription {
        WebSocket socket;
        String channel, pair;
        Account account;
    }

    private ExchangeServer() {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                ExchangeServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement c : seed.getAsJsonArray("currencies")) {
            currencies.put(c.getAsJsonObject().get("abbreviation").getAsString(), c.getAsJsonObject());
        }
        for (JsonElement p : seed.getAsJsonArray("pairs")) {
            pairs.put(p.getAsJsonObject().get("pk").getAsInt(), p.getAsJsonObject().get("pair").getAsString());
        }
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            JsonObject o = a.getAsJsonObject();
            Account account = new Account();
            account.password = o.remove("password").getAsString();
            account.pin = o.remove("pin").getAsString();
            account.twoFactor = o.has("two_factor") ? o.remove("two_factor").getAsString() : null;
            for (Map.Entry<String, JsonElement> b : o.remove("balances").getAsJsonObject().entrySet()) {
                account.total.put(b.getKey(), b.getValue().getAsBigDecimal());
            }
            account.profile = o;
            accounts.put(o.get("username").getAsString(), account);
        }
        long now = now();
        for (JsonElement t : seed.getAsJsonArray("trades")) {
            JsonObject o = t.getAsJsonObject();
            Trade trade = new Trade();
            trade.pk = nextPk++;
            trade.pair = o.get("pair").getAsString();
            trade.type = o.get("type").getAsString();
            trade.price = o.get("price").getAsBigDecimal();
            trade.amount = o.get("amount").getAsBigDecimal();
            trade.time = now - o.get("hours_ago").getAsLong() * 3600;
            trades.add(trade);
        }
        for (JsonElement r : seed.getAsJsonArray("orders")) {
            JsonObject o = r.getAsJsonObject();
            place(accounts.get(o.get("account").getAsString()), o.get("pair").getAsString(), o.get("type").getAsString(),
                    o.get("price").getAsBigDecimal(), o.get("amount").getAsBigDecimal());
        }
        news = seed.getAsJsonObject("news");
    }

    /**
     * Starts a server on this machine; port 0 takes any free port.
     */
    public static ExchangeServer start(int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        ExchangeServer exchange = new ExchangeServer();
        exchange.server.setDispatcher(exchange);
        exchange.server.start(port);
        return exchange;
    }

    public String restUrl() {
        return server.url("/").toString();
    }

    public String socketUrl() {
        return server.url("/ws/public/v1/stream/").toString().replaceFirst("^http", "ws");
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized List<Map<String, String>> contactMessages() {
        return new ArrayList<>(contactMessages);
    }

    /**
     * How many sockets are subscribed to the channel for the pair now, each answered with success.
     */
    public synchronized int subscribers(String channel, String pair) {
        int count = 0;
        for (Subscription subscription : subscriptions) {
            count += subscription.channel.equals(channel) && pair.equalsIgnoreCase(subscription.pair) ? 1 : 0;
        }
        return count;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------ REST

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        Map<String, String> form = form(request);
        try {
            if (path.equals("/ws/public/v1/stream/")) {
                return new MockResponse().withWebSocketUpgrade(new StreamListener());
            } else if (path.equals("/api/v1/auth/login/")) {
                return login(form);
            } else if (path.equals("/api/v1/tickers/")) {
                JsonArray list = new JsonArray();
                for (Integer pk : pairs.keySet()) {
                    list.add(ticker(pk));
                }
                return json(200, list);
            } else if (path.equals("/api/v1/order-book/")) {
                String type = url.queryParameter("type");
                JsonObject book = new JsonObject();
                book.add(type, book(url.queryParameter("pair"), type));
                return json(200, book);
            } else if (path.equals("/api/v1/trades/")) {
                return json(200, history(url.queryParameter("pair"), Integer.parseInt(url.queryParameter("limit"))));
            } else if (path.startsWith("/api/v1/chart/")) {
                return json(200, candles(Integer.parseInt(path.split("/")[4])));
            } else if (path.equals("/api/v1/news/")) {
                return json(200, news);
            } else if (path.equals("/api/v1/contact/")) {
                return contact(form);
            } else if (path.equals("/api/v1/auth/refresh/")) {
                Account account = tokens.remove(form.get("token"));
                return account == null ? error(401, "detail", "Invalid token") : json(200, tokenOf(account));
            }
            Account account = tokens.get(String.valueOf(request.getHeader("Authorization")).replaceFirst("^JWT ", ""));
            if (account == null) {
                return error(401, "detail", "Invalid token");
            } else if (path.equals("/api/v1/auth/user/")) {
                return json(200, account.profile);
            } else if (path.equals("/api/v1/balance/")) {
                return json(200, balances(account));
            } else if (path.equals("/api/v1/orders/") && method.equals("POST")) {
                JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                return newOrder(account, body);
            } else if (path.equals("/api/v1/orders/open/")) {
                JsonArray results = new JsonArray();
                for (Order order : orders) {
                    if (order.account == account && order.closedAt == 0) {
                        results.add(orderJson(order));
                    }
                }
                return json(200, page(results));
            } else if (path.equals("/api/v1/orders/closed/")) {
                return json(200, closedOrders(account));
            } else if (path.startsWith("/api/v1/orders/") && method.equals("DELETE")) {
                return cancel(account, Integer.parseInt(path.split("/")[4]));
            } else if (path.equals("/api/v1/deposit/address/")) {
                return address(account, url.queryParameter("currency"));
            } else if (path.equals("/api/v1/withdraw/") && method.equals("GET")) {
                JsonObject currency = currencies.get(url.queryParameter("currency"));
                if (currency == null) {
                    return error(404, "detail", "Unknown currency");
                }
                JsonObject fee = new JsonObject();
                fee.add("fee", currency.get("io_fee"));
                return json(200, fee);
            } else if (path.equals("/api/v1/withdraw/")) {
                return withdraw(account, form);
            }
            return error(404, "detail", "Not found");
        } catch (RuntimeException e) {
            return error(400, "detail", "Bad request: " + e.getMessage());
        }
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String field : request.getBody().clone().readUtf8().split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) {
                    try {
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return form;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(body));
    }

    /**
     * {"detail": message}, or {field: [message]} for a field's error.
     */
    private MockResponse error(int code, String field, String message) {
        JsonObject body = new JsonObject();
        if (field.equals("detail")) {
            body.addProperty(field, message);
        } else {
            JsonArray messages = new JsonArray();
            messages.add(message);
            body.add(field, messages);
        }
        return json(code, body);
    }

    private MockResponse login(Map<String, String> form) {
        String username = form.get("username"), password = form.get("password");
        if (username == null || username.isEmpty()) {
            return error(400, "username", "This field may not be blank.");
        }
        if (password == null || password.isEmpty()) {
            return error(400, "password", "This field may not be blank.");
        }
        Account account = accounts.get(username);
        if (account == null || !account.password.equals(password)) {
            return error(400, "non_field_errors", "Unable to log in with provided credentials.");
        }
        if (account.twoFactor != null && !account.twoFactor.equals(form.get("code"))) {
            JsonObject body = new JsonObject();
            body.addProperty("requires_two_factor", true);
            JsonArray messages = new JsonArray();
            messages.add(form.get("code") == null ? "Enter the two-factor code." : "Wrong two-factor code.");
            body.add("non_field_errors", messages);
            return json(400, body);
        }
        return json(200, tokenOf(account));
    }

    private JsonObject tokenOf(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        return body;
    }

    private MockResponse contact(Map<String, String> form) {
        for (String field : new String[]{"name", "email", "message"}) {
            if (form.get(field) == null || form.get(field).trim().isEmpty()) {
                return error(400, field, "This field may not be blank.");
            }
        }
        contactMessages.add(form);
        JsonObject body = new JsonObject();
        body.addProperty("detail", "Message received");
        return json(200, body);
    }

    // ------------------------------------------------------------------ balances

    private BigDecimal total(Account account, String currency) {
        BigDecimal value = account.total.get(currency);
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal locked(Account account, String currency) {
        BigDecimal value = account.locked.get(currency);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The value at the currency's precision, at which the exchange keeps every amount of it.
     */
    private BigDecimal scaled(BigDecimal value, String currency) {
        return value.setScale(currencies.get(currency).get("precision").getAsInt(), RoundingMode.HALF_UP);
    }

    private void add(Map<String, BigDecimal> balances, String currency, BigDecimal amount) {
        BigDecimal value = balances.get(currency);
        balances.put(currency, (value == null ? BigDecimal.ZERO : value).add(amount));
    }

    private BigDecimal lastPrice(String pair) {
        for (int i = trades.size() - 1; i >= 0; i--) {
            if (trades.get(i).pair.equals(pair)) {
                return trades.get(i).price;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The amount's worth in another currency at the last prices, directly or through UAH.
     */
    private BigDecimal worth(BigDecimal amount, String from, String to) {
        BigDecimal rate = rate(from, to);
        if (rate == null && rate(from, "UAH") != null && rate("UAH", to) != null) {
            rate = rate(from, "UAH").multiply(rate("UAH", to));
        }
        return rate == null ? BigDecimal.ZERO : amount.multiply(rate);
    }

    private BigDecimal rate(String from, String to) {
        BigDecimal direct = lastPrice(from + "/" + to), inverse = lastPrice(to + "/" + from);
        if (from.equals(to)) {
            return BigDecimal.ONE;
        }
        return direct.signum() > 0 ? direct : inverse.signum() > 0 ? BigDecimal.ONE.divide(inverse, 12, RoundingMode.HALF_UP) : null;
    }

    private JsonArray balances(Account account) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> currency : currencies.entrySet()) {
            String abbreviation = currency.getKey();
            BigDecimal total = total(account, abbreviation), locked = locked(account, abbreviation);
            JsonObject wallet = new JsonObject();
            wallet.add("currency", currency.getValue());
            wallet.addProperty("balance", plain(total));
            wallet.addProperty("active_balance", plain(total.subtract(locked)));
            wallet.addProperty("in_orders", plain(locked));
            wallet.addProperty("in_auctions", "0");
            wallet.addProperty("in_krb", plain(worth(total, abbreviation, "KRB")));
            wallet.addProperty("in_btc", plain(worth(total, abbreviation, "BTC")));
            wallet.addProperty("in_grn", plain(worth(total, abbreviation, "UAH")));
            list.add(wallet);
        }
        return list;
    }

    private static String plain(BigDecimal value) {
        return value.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private MockResponse address(Account account, String currency) {
        if (!currencies.containsKey(currency)) {
            return error(404, "detail", "Unknown currency");
        }
        String key = account.profile.get("username").getAsString() + "/" + currency;
        if (!addresses.containsKey(key)) {
            addresses.put(key, currency + UUID.randomUUID().toString().replace("-", ""));
        }
        JsonObject body = new JsonObject();
        body.addProperty("address", addresses.get(key));
        return json(200, body);
    }

    private MockResponse withdraw(Account account, Map<String, String> form) {
        String currency = form.get("currency");
        if (!currencies.containsKey(currency)) {
            return error(404, "detail", "Unknown currency");
        }
        if (!account.pin.equals(form.get("pin_code"))) {
            return error(400, "pin_code", "Wrong PIN code.");
        }
        if (form.get("address") == null || form.get("address").trim().isEmpty()) {
            return error(400, "address", "This field may not be blank.");
        }
        BigDecimal amount = scaled(new BigDecimal(form.get("amount")), currency);
        BigDecimal fee = currencies.get(currency).get("io_fee").getAsBigDecimal();
        if (amount.signum() <= 0) {
            return error(400, "amount", "Enter a positive amount.");
        }
        if (amount.add(fee).compareTo(total(account, currency).subtract(locked(account, currency))) > 0) {
            return error(400, "amount", "Not enough balance.");
        }
        add(account.total, currency, amount.add(fee).negate());
        JsonObject body = new JsonObject();
        body.addProperty("response_message", plain(amount) + " " + currency + " sent to " + form.get("address"));
        body.addProperty("fee", plain(fee));
        body.addProperty("address", form.get("address"));
        return json(200, body);
    }

    // ------------------------------------------------------------------ orders and matching

    private MockResponse newOrder(Account account, JsonObject body) {
        String pair = body.get("currency_pair").getAsString(), type = body.get("type").getAsString();
        BigDecimal amount = new BigDecimal(body.get("amount").getAsString());
        BigDecimal price = new BigDecimal(body.get("unit_price").getAsString());
        if (!pairs.containsValue(pair) || !(type.equals(BUY) || type.equals(SELL))) {
            return error(400, "non_field_errors", "Unknown pair or order type.");
        }
        String[] currency = pair.split("/");
        amount = scaled(amount, currency[0]);
        if (amount.signum() <= 0 || price.signum() <= 0) {
            return error(400, "non_field_errors", "Amount and price must be positive.");
        }
        String spent = type.equals(BUY) ? currency[1] : currency[0];
        BigDecimal needed = type.equals(BUY) ? scaled(amount.multiply(price), spent) : amount;
        if (needed.compareTo(total(account, spent).subtract(locked(account, spent))) > 0) {
            return error(400, "non_field_errors", "Not enough balance.");
        }
        Order order = place(account, pair, type, price, amount);
        JsonObject created = orderJson(order);
        created.addProperty("commision", "0");
        created.addProperty("is_partial", order.closedAt == 0 && order.remaining.compareTo(amount) < 0);
        return json(201, created);
    }

    /**
     * Locks the funds, matches against the opposite side at crossing prices (best price first,
     * then oldest) and pushes what changed.
     */
    private Order place(Account account, String pair, String type, BigDecimal price, BigDecimal amount) {
        String[] currency = pair.split("/");
        Order order = new Order();
        order.pk = nextPk++;
        order.account = account;
        order.pair = pair;
        order.type = type;
        order.price = price;
        order.amount = amount;
        order.remaining = amount;
        order.createdAt = now();
        boolean buy = type.equals(BUY);
        order.locked = buy ? scaled(amount.multiply(price), currency[1]) : amount;
        add(account.locked, buy ? currency[1] : currency[0], order.locked);
        orders.add(order);
        push("user_orders", pair, account, orderFrame(order));
        Set<BigDecimal> touched = new TreeSet<>();
        while (order.remaining.signum() > 0) {
            Order best = null;
            for (Order resting : orders) {
                if (resting.closedAt == 0 && resting.pair.equals(pair) && !resting.type.equals(type)
                        && (buy ? resting.price.compareTo(price) <= 0 : resting.price.compareTo(price) >= 0)
                        && (best == null || (buy ? resting.price.compareTo(best.price) < 0 : resting.price.compareTo(best.price) > 0))) {
                    best = resting;
                }
            }
            if (best == null) {
                break;
            }
            trade(buy ? order : best, buy ? best : order, best.price, order.remaining.min(best.remaining), type);
            touched.add(best.price);
        }
        for (BigDecimal level : touched) {
            pushLevel(pair, buy ? SELL : BUY, level);
        }
        if (order.remaining.signum() > 0) {
            pushLevel(pair, type, price);
        }
        return order;
    }

    private void trade(Order buyer, Order seller, BigDecimal price, BigDecimal amount, String takerType) {
        String[] currency = buyer.pair.split("/");
        BigDecimal cost = scaled(amount.multiply(price), currency[1]);
        // The buyer's order lets go of the lock for this part, or of all it holds once filled.
        BigDecimal released = buyer.remaining.compareTo(amount) == 0 ? buyer.locked
                : scaled(amount.multiply(buyer.price), currency[1]).min(buyer.locked);
        buyer.locked = buyer.locked.subtract(released);
        seller.locked = seller.locked.subtract(amount);
        add(buyer.account.total, currency[0], amount);
        add(buyer.account.total, currency[1], cost.negate());
        add(buyer.account.locked, currency[1], released.negate());
        add(seller.account.total, currency[0], amount.negate());
        add(seller.account.locked, currency[0], amount.negate());
        add(seller.account.total, currency[1], cost);
        Trade trade = new Trade();
        trade.pk = nextPk++;
        trade.pair = buyer.pair;
        trade.type = takerType;
        trade.price = price;
        trade.amount = amount;
        trade.time = now();
        trades.add(trade);
        for (Order order : new Order[]{buyer, seller}) {
            order.remaining = order.remaining.subtract(amount);
            if (order.remaining.signum() == 0) {
                order.closedAt = trade.time;
            }
        }
        JsonObject frame = tradeJson(trade);
        frame.addProperty("type", "trading");
        push("trading", trade.pair, null, frame);
        JsonObject ticker = ticker(pkOf(trade.pair));
        ticker.addProperty("type", "ticker");
        push("ticker", trade.pair, null, ticker);
    }

    private MockResponse cancel(Account account, int pk) {
        for (Order order : orders) {
            if (order.pk == pk && order.account == account && order.closedAt == 0) {
                String[] currency = order.pair.split("/");
                boolean buy = order.type.equals(BUY);
                add(account.locked, buy ? currency[1] : currency[0], order.locked.negate());
                orders.remove(order);
                pushLevel(order.pair, order.type, order.price);
                JsonObject body = new JsonObject();
                body.addProperty("detail", "Order cancelled");
                return json(200, body);
            }
        }
        return error(404, "detail", "No such open order");
    }

    private JsonObject orderJson(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("pk", order.pk);
        json.addProperty("created_at", String.valueOf(order.createdAt));
        json.addProperty("closed_at", order.closedAt == 0 ? null : String.valueOf(order.closedAt));
        json.addProperty("order_type", order.type);
        json.addProperty("currency_pair", order.pair);
        json.addProperty("amount", plain(order.remaining));
        json.addProperty("unit_price", plain(order.price));
        json.addProperty("sum", plain(order.remaining.multiply(order.price)));
        return json;
    }

    private JsonObject orderFrame(Order order) {
        JsonObject frame = orderJson(order);
        frame.addProperty("type", "user.orders");
        return frame;
    }

    private JsonArray closedOrders(Account account) {
        JsonArray list = new JsonArray();
        for (Order order : orders) {
            if (order.account == account && order.closedAt != 0) {
                JsonObject json = new JsonObject();
                json.addProperty("closed_at", String.valueOf(order.closedAt));
                json.addProperty("type", order.type);
                json.addProperty("unit_price", plain(order.price));
                json.addProperty("volume", plain(order.amount));
                json.addProperty("sum", plain(order.amount.multiply(order.price)));
                json.addProperty("pair", order.pair);
                list.add(json);
            }
        }
        return list;
    }

    /**
     * The open volume of one side of a pair at one price.
     */
    private JsonObject level(String pair, String type, BigDecimal price) {
        BigDecimal volume = BigDecimal.ZERO;
        for (Order order : orders) {
            if (order.closedAt == 0 && order.pair.equals(pair) && order.type.equals(type) && order.price.compareTo(price) == 0) {
                volume = volume.add(order.remaining);
            }
        }
        JsonObject level = new JsonObject();
        level.addProperty("volume", plain(volume));
        level.addProperty("unit_price", plain(price));
        level.addProperty("sum", plain(volume.multiply(price)));
        level.addProperty("side", type);
        level.addProperty("pair", pair);
        return level;
    }

    private JsonArray book(String pair, String type) {
        TreeMap<BigDecimal, Boolean> prices = new TreeMap<>();
        for (Order order : orders) {
            if (order.closedAt == 0 && order.pair.equals(pair) && order.type.equals(type)) {
                prices.put(order.price, true);
            }
        }
        JsonArray list = new JsonArray();
        for (BigDecimal price : prices.keySet()) {
            list.add(level(pair, type, price));
        }
        return list;
    }

    private void pushLevel(String pair, String type, BigDecimal price) {
        JsonObject level = level(pair, type, price);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "order.book");
        frame.addProperty("pair", pair);
        frame.addProperty("order_type", type);
        frame.add("unit_price", level.get("unit_price"));
        frame.add("amount", level.get("volume"));
        frame.add("sum", level.get("sum"));
        push("order_book", pair, null, frame);
    }

    // ------------------------------------------------------------------ market data

    private int pkOf(String pair) {
        for (Map.Entry<Integer, String> entry : pairs.entrySet()) {
            if (entry.getValue().equals(pair)) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("Unknown pair " + pair);
    }

    private JsonObject tradeJson(Trade trade) {
        JsonObject json = new JsonObject();
        json.addProperty("pk", trade.pk);
        json.addProperty("created_at", String.valueOf(trade.time));
        json.addProperty("closed_at", String.valueOf(trade.time));
        json.addProperty("order_type", trade.type);
        json.addProperty("amount", plain(trade.amount));
        json.addProperty("unit_price", plain(trade.price));
        json.addProperty("sum", plain(trade.amount.multiply(trade.price)));
        json.addProperty("currency_pair", trade.pair);
        return json;
    }

    private JsonObject history(String pair, int limit) {
        JsonArray results = new JsonArray();
        for (int i = trades.size() - 1; i >= 0 && results.size() < limit; i--) {
            if (trades.get(i).pair.equals(pair)) {
                results.add(tradeJson(trades.get(i)));
            }
        }
        return page(results);
    }

    /**
     * One page of results: this server always answers with the whole list.
     */
    private static JsonObject page(JsonArray results) {
        JsonObject page = new JsonObject();
        page.add("next", null);
        page.add("previous", null);
        page.add("results", results);
        return page;
    }

    /**
     * first, high, low and volume over the last 24 hours; last is the latest price.
     */
    private JsonObject ticker(int pk) {
        String pair = pairs.get(pk);
        BigDecimal last = lastPrice(pair), first = null, high = last, low = last, volume = BigDecimal.ZERO;
        long since = now() - DAY;
        for (Trade trade : trades) {
            if (trade.pair.equals(pair) && trade.time >= since) {
                first = first == null ? trade.price : first;
                high = high.max(trade.price);
                low = low.min(trade.price);
                volume = volume.add(trade.amount);
            }
        }
        JsonObject ticker = new JsonObject();
        ticker.addProperty("pk", pk);
        ticker.addProperty("pair", pair);
        ticker.addProperty("first", plain(first == null ? last : first));
        ticker.addProperty("last", plain(last));
        ticker.addProperty("high", plain(high));
        ticker.addProperty("low", plain(low));
        ticker.addProperty("volume", plain(volume));
        return ticker;
    }

    private JsonArray candles(int pk) {
        String pair = pairs.get(pk);
        TreeMap<Long, List<Trade>> days = new TreeMap<>();
        for (Trade trade : trades) {
            if (trade.pair.equals(pair)) {
                long day = trade.time - Math.floorMod(trade.time, DAY);
                if (!days.containsKey(day)) {
                    days.put(day, new ArrayList<Trade>());
                }
                days.get(day).add(trade);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, List<Trade>> day : days.entrySet()) {
            List<Trade> inDay = day.getValue();
            inDay.sort(Comparator.comparingLong(t -> t.time));
            JsonObject candle = new JsonObject();
            candle.addProperty("time", day.getKey());
            candle.addProperty("open", plain(inDay.get(0).price));
            candle.addProperty("close", plain(inDay.get(inDay.size() - 1).price));
            candle.addProperty("high", plain(inDay.stream().map(t -> t.price).reduce(BigDecimal::max).get()));
            candle.addProperty("low", plain(inDay.stream().map(t -> t.price).reduce(BigDecimal::min).get()));
            list.add(candle);
        }
        return list;
    }

    // ------------------------------------------------------------------ stream

    private void push(String channel, String pair, Account account, JsonObject frame) {
        String text = gson.toJson(frame);
        for (Subscription subscription : subscriptions) {
            if (subscription.channel.equals(channel) && pair.equalsIgnoreCase(subscription.pair)
                    && (account == null || subscription.account == account)) {
                subscription.socket.send(text);
            }
        }
    }

    /**
     * Takes {"channel": ..., "pair": ...} subscriptions (user_orders also with "token") and
     * answers each with a success frame.
     */
    private class StreamListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (ExchangeServer.this) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                Subscription subscription = new Subscription();
                subscription.socket = socket;
                subscription.channel = message.get("channel").getAsString();
                subscription.pair = message.get("pair").getAsString();
                subscription.account = message.has("token") ? tokens.get(message.get("token").getAsString()) : null;
                JsonObject answer = new JsonObject();
                answer.addProperty("type", "success");
                answer.addProperty("channel", subscription.channel);
                answer.addProperty("pair", subscription.pair);
                if (!subscription.channel.equals("user_orders") || subscription.account != null) {
                    subscriptions.add(subscription);
                    socket.send(gson.toJson(answer));
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            onClosed(socket, code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            synchronized (ExchangeServer.this) {
                subscriptions.removeIf(s -> s.socket == socket);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            onClosed(socket, 0, null);
        }
    }
}
