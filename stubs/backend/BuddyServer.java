/*
 * Stand-in for the Buddy Locator backend (services.api-host.example, backup.api-host.example, api-host.example):
 * the REST services that ServiceCalls calls, over tables kept in memory. The pushes and mails that the real
 * server sends to other machines are printed instead.
 * Run: java stubs/backend/BuddyServer.java <port, 0 for any> [seed file: one row a line, "table col=value ..."]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BuddyServer {

	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("BuddyServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String seedFile) throws IOException {
		BuddyServer buddyServer = new BuddyServer();
		if (seedFile != null) {
			for (String line : Files.readAllLines(Paths.get(seedFile))) {
				String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				}
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 1; i < words.length; i++) {
					String[] pair = words[i].split("=", 2);
					row.put(pair[0], pair[1]);
				}
				buddyServer.table(words[0]).add(row);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rest/", buddyServer::handle);
		server.start();
		return server;
	}

	private List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring("/rest/".length());
		Map<String, String> query = new HashMap<>();
		String[] search = {};
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? decode(keyValue[1]) : "");
			if (keyValue[0].equals("search") && keyValue.length > 1) {
				// the values are split before they are decoded, so that an encoded comma stays in its value
				search = keyValue[1].split(",", -1);
				for (int i = 0; i < search.length; i++) {
					search[i] = decode(search[i]);
				}
			}
		}
		String answer = answer(service, query, search);
		System.out.println("BuddyServer: " + service + " " + query + " -> " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A raw "+" stays a plus: the app writes Base64 usernames into its URLs as they are. */
	private static String decode(String raw) {
		return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private String answer(String service, Map<String, String> q, String[] search) {
		switch (service) {
		case "QueryDataService": {
			String[] columns = q.get("parameter").split(",");
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> row : table(q.get("table"))) {
				boolean match = true;
				for (int i = 0; i < columns.length; i++) {
					match &= i < search.length && search[i].equals(row.get(columns[i]));
				}
				if (match) {
					rows.add(row);
				}
			}
			return toJSON(rows, null);
		}
		case "QueryDataServiceMultiple":
			return toJSON(rowsWhereIn(q.get("table"), q.get("parameter"), Arrays.asList(search)), null);
		case "InsertDataService": {
			String[] columns = q.get("parameter").split(",");
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < search.length ? search[i] : "");
			}
			table(q.get("table")).add(row);
			return "success";
		}
		case "UpdateDataService": {
			List<Map<String, String>> rows = rowsWhereIn(q.get("table"), q.get("parameter"), List.of(q.get("search")));
			for (Map<String, String> row : rows) {
				row.put(q.get("updateparameter"), q.get("update"));
			}
			return rows.isEmpty() ? "{}" : "success";
		}
		case "DeleteDataService":
			return table(q.get("table")).removeAll(rowsWhereIn(q.get("table"), q.get("parameter"), List.of(q.get("search"))))
					? "success" : "{}";
		case "GCMDataService":
			System.out.println("BuddyServer: push to " + q.get("gcm") + " for " + q.get("prefname"));
			// the push carries the same rows as JoinDataService
		case "JoinDataService": {
			List<String> keys = new ArrayList<>();
			for (Map<String, String> row : rowsWhereIn(q.get("Innertable"), q.get("Innerparameter"), List.of(q.get("Innersearch")))) {
				keys.add(row.get(q.get("Innereturn")));
			}
			return toJSON(rowsWhereIn(q.get("table"), q.get("parameter"), keys), q.get("return").split(","));
		}
		case "GCMSendDataService":
			System.out.println("BuddyServer: push to " + q.get("gcm") + ": " + q.get("message"));
			return "success";
		case "SendEmailService":
			System.out.println("BuddyServer: mail to " + q.get("to") + ": " + q.get("subject") + " / " + q.get("body"));
			return "success";
		default:
			return "{}";
		}
	}

	private List<Map<String, String>> rowsWhereIn(String table, String column, List<String> values) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : table(table)) {
			if (values.contains(row.get(column))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static String toJSON(List<Map<String, String>> rows, String[] columns) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < rows.size(); i++) {
			json.append(i > 0 ? "," : "").append("\"Data").append(i).append("\":{");
			int n = 0;
			for (Map.Entry<String, String> column : rows.get(i).entrySet()) {
				if (columns == null || Arrays.asList(columns).contains(column.getKey())) {
					json.append(n++ > 0 ? "," : "").append(quote(column.getKey())).append(':').append(quote(column.getValue()));
				}
			}
			json.append('}');
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
