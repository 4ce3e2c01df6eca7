/*
 * Stand-in for the legal-information host (the LDSSO delivery REST service) that
 * com.ixtatia.ldsso.service.LDSSOService asks for the legal status and the legal information pages.
 * It listens on 127.0.0.1 only and serves, below /ldsso/delivery/rest:
 *   GET <appId>/status?revision=N -> {"revision": "<host revision>", "consentNeeded": <N older than it>}
 *   GET <appId>/<TYPE>/<language> -> the html page that it ships under ldssohost/html/<language>/<TYPE>
 * Start: java -cp stubs.jar ldssohost.LegalInfoHost [port (default 8481)] [revision (default 6)];
 * the app reads the base address from the system property ldsso.baseUri (getBaseUri()).
 */
package ldssohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LegalInfoHost
{
	public static final String BASE_PATH = "/ldsso/delivery/rest";

	private final HttpServer server;
	private final int revision;

	/**
	 * @param port     the port on 127.0.0.1; 0 takes a free one
	 * @param revision the revision of the legal information that this host delivers
	 */
	public LegalInfoHost(int port, int revision) throws IOException
	{
		this.revision = revision;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH + "/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ldssohost.port", 8481);
		int revision = args.length > 1 ? Integer.parseInt(args[1]) : 6;
		LegalInfoHost host = new LegalInfoHost(port, revision);
		host.start();
		System.out.println("Legal-information host: " + host.getBaseUri());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getBaseUri()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] parts = exchange.getRequestURI().getPath().substring(BASE_PATH.length() + 1).split("/");
		byte[] body = null;
		String contentType = "text/html; charset=UTF-8";
		if ("GET".equals(exchange.getRequestMethod()) && parts.length == 2 && parts[1].equals("status"))
		{
			boolean consentNeeded = clientRevision(exchange.getRequestURI().getQuery()) < revision;
			body = ("{\"revision\": \"" + revision + "\", \"consentNeeded\": " + consentNeeded + "}")
					.getBytes(StandardCharsets.UTF_8);
			contentType = "application/json";
		}
		else if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3)
		{
			try (InputStream in = LegalInfoHost.class.getResourceAsStream("html/" + parts[2] + "/" + parts[1]))
			{
				if (in != null)
				{
					body = in.readAllBytes();
				}
			}
		}
		if (body == null)
		{
			body = "Not found".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, body.length);
		}
		else
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** The revision that the client holds, from "revision=N"; 0 when it sent none. */
	private static int clientRevision(String query)
	{
		if (query != null)
		{
			for (String parameter : query.split("&"))
			{
				if (parameter.startsWith("revision="))
				{
					return Integer.parseInt(parameter.substring("revision=".length()));
				}
			}
		}
		return 0;
	}
}
