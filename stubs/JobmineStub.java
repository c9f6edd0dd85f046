// Stand-in for the Jobmine co-op site, which can't be reached here. It serves just the pages that
// InterviewChecker.check walks through: the login form, the page with the Interviews link, and the
// Interviews table in the TargetContent frame, read again from TABLE_FILE on every request.
// TABLE_FILE: the first line is the header row, each other line one interview; cells are separated
// by tabs, and an empty cell is written as &nbsp;.
// Run: java stubs/JobmineStub.java PORT USER PASSWORD TABLE_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JobmineStub {

	private static final String LOGIN_PAGE = "<form name=\"login\" method=\"post\" action=\"/psp/SS/?cmd=login\">"
			+ "<input type=\"text\" name=\"userid\"><input type=\"password\" name=\"pwd\">"
			+ "<input type=\"submit\" name=\"submit\" value=\"Sign In\"></form>";
	private static final String INTERVIEWS_LINK = "<a href=\"/interviews\">Interviews</a>";

	private final String user, pass, tableFile;
	private final Set<String> sessions = new HashSet<String>();

	private JobmineStub(String user, String pass, String tableFile) {
		this.user = user;
		this.pass = pass;
		this.tableFile = tableFile;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		JobmineStub stub = new JobmineStub(args[1], args[2], args[3]);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("Jobmine stand-in on port " + server.getAddress().getPort());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String body = LOGIN_PAGE;
		String path = ex.getRequestURI().getPath();
		if (ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			String posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : posted.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			if (user.equals(form.get("userid")) && pass.equals(form.get("pwd"))) {
				String session = "SESSION=" + UUID.randomUUID();
				sessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
				body = INTERVIEWS_LINK;
			}
		} else if (loggedIn(ex) && path.equals("/interviews")) {
			body = INTERVIEWS_LINK + "<iframe name=\"TargetContent\" src=\"/table\"></iframe>";
		} else if (loggedIn(ex) && path.equals("/table")) {
			body = table();
		}
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean loggedIn(HttpExchange ex) {
		for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : cookies.split(";")) {
				if (sessions.contains(cookie.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private String table() throws IOException {
		StringBuilder html = new StringBuilder("<table>");
		List<String> lines = Files.readAllLines(Paths.get(tableFile), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); ++i) {
			String[] cells = lines.get(i).split("\t", -1);
			if (i == 0) {
				cells[0] = "<a href=\"#\">" + cells[0] + "</a>";
			}
			html.append("<tr><td>").append(String.join("</td><td>", cells)).append("</td></tr>");
		}
		return html.append("</table>").toString();
	}
}
