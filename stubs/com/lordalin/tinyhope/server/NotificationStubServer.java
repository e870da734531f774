package com.lordalin.tinyhope.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the game's notification server, which cannot be had here. It listens on
 * 127.0.0.1 only, prints each POST it receives with its decoded parameters, and answers with the
 * file named on its command line, read again on every request: {"signal":[...]} with "modal"
 * and "pref" entries as NotificationService reads them.
 * Usage: NotificationStubServer signals.json [port, default 8765]
 */
public class NotificationStubServer {

	/** Parameters of every request received, oldest first. */
	public static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

	public static void main(String[] pArgs) throws IOException {
		int port = pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 8765;
		HttpServer server = start(Paths.get(pArgs[0]), port);
		System.out.println("Notification stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/notification, answering " + pArgs[0]);
	}

	/** Starts the server on 127.0.0.1:pPort (0 picks a free port) and returns it. */
	public static HttpServer start(final Path pSignals, int pPort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				String body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (String pair : body.split("&")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue[0].length() > 0) {
						params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
					}
				}
				System.out.println(pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " " + params);
				synchronized (received) {
					received.add(params);
				}
				byte[] answer = Files.readAllBytes(pSignals);
				pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				pExchange.sendResponseHeaders(200, answer.length > 0 ? answer.length : -1);
				OutputStream out = pExchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
