/*
 * Stand-in for the laboratory's results server, which can't be had here. It is not part of the
 * app: it answers the requests of Login, SubmitToken and ManageResults on the loopback address,
 * for the accounts of accounts.tsv, whose results are the PDFs beside it. Sessions and deletions
 * last as long as it runs. Uses only the JDK.
 *
 * Start it from the project's root:  java stubs/ResultsServer.java [port] [data folder]
 * (by default 8642, the port of SERVER_URL in src/main/res/values/strings.xml, and stubs).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResultsServer
{
	/** Login code to {password, token or "-", result PDF}. */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	/** Session key to login code. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Login codes whose result was deleted. */
	private final Set<String> removed = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final File dataFolder;
	private final int port;
	private HttpServer server;

	public ResultsServer(int port, File dataFolder) throws IOException
	{
		this.port = port;
		this.dataFolder = dataFolder;
		for (String line : Files.readAllLines(new File(dataFolder, "accounts.tsv").toPath()))
		{
			String[] fields = line.split("\t");
			if (!line.startsWith("#") && fields.length == 4)
				accounts.put(fields[0], new String[] {fields[1], fields[2], fields[3]});
		}
	}

	public static void main(String[] args) throws IOException
	{
		ResultsServer standIn = new ResultsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642,
				new File(args.length > 1 ? args[1] : "stubs"));
		standIn.start();
		System.out.println("Results server stand-in listening on http://127.0.0.1:" + standIn.port);
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/access/login.json", handler(this::login));
		server.createContext("/accessctrl/cptrbody.json", handler(this::display));
		server.createContext("/accessctrl/supprimer.json", handler(this::delete));
		server.createContext("/accessctrl/quitter.json", handler(this::quit));
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private interface Answer
	{
		void answer(HttpExchange exchange, Map<String, String> fields) throws IOException;
	}

	/** Hands the query's fields, or a POST's form fields, to the answer. */
	private static HttpHandler handler(Answer answer)
	{
		return exchange -> {
			String fields = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Map<String, String> decoded = new HashMap<String, String>();
			for (String pair : fields == null ? new String[0] : fields.split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				decoded.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			answer.answer(exchange, decoded);
		};
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		String[] account = accounts.get(form.get("logincode"));
		if (account == null || !account[0].equals(form.get("password")))
			json(exchange, "{\"success\":0,\"message\":\"Code d'acc&egrave;s ou mot de passe <b>incorrect</b>.\"}");
		else if (!account[1].equals("-") && !form.containsKey("token"))
			json(exchange, "{\"success\":0,\"need_token\":1,\"message\":"
					+ "\"Un code vous a &eacute;t&eacute; envoy&eacute;. Saisissez-le pour voir vos r&eacute;sultats.\"}");
		else if (!account[1].equals("-") && !account[1].equals(form.get("token")))
			json(exchange, "{\"success\":0,\"message\":\"Le code saisi est <b>incorrect</b>.\"}");
		else
		{
			byte[] bytes = new byte[24];
			random.nextBytes(bytes);
			String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			sessions.put(key, form.get("logincode"));
			json(exchange, "{\"success\":1,\"session_key\":\"" + key + "\"}");
		}
	}

	/** The result of the session's account, while there is one. */
	private String result(Map<String, String> query)
	{
		String loginCode = sessions.get(String.valueOf(query.get("session_key")));
		return loginCode == null || removed.contains(loginCode) ? null : loginCode;
	}

	private void display(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String loginCode = result(query);
		if (loginCode == null)
			json(exchange, "{\"success\":0,\"message\":\"Session termin&eacute;e.\"}");
		else
			send(exchange, "application/pdf",
					Files.readAllBytes(new File(dataFolder, accounts.get(loginCode)[2]).toPath()));
	}

	private void delete(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String loginCode = result(query);
		json(exchange, "{\"success\":" + (loginCode != null && removed.add(loginCode) ? 1 : 0) + "}");
	}

	private void quit(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		json(exchange, "{\"success\":" + (sessions.remove(String.valueOf(query.get("session_key"))) != null ? 1 : 0) + "}");
	}

	private static void json(HttpExchange exchange, String json) throws IOException
	{
		send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
