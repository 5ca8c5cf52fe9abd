import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves three JSON list endpoints on the JDK HttpServer and answers each from the Storage
 * snapshot. The constructor binds the port and starts the server. For each request, handler parses
 * limit and picks the Storage method by path, passing the search, company and division query
 * values. It writes the result through send, which sets a UTF-8 JSON content type and the body
 * length.
 */
public class Server {
    HttpServer httpServer;
    Storage storage = new Storage();

    Server(int port) {
        try {
            // Backlog 1 keeps at most one pending connection queued; with no executor set,
            // requests run on the server's own dispatch thread.
            httpServer = HttpServer.create(new InetSocketAddress(port), 1);
            httpServer.createContext("/", this::handler);
            httpServer.start();
        } catch (IOException exception) {
            System.out.println("IOException");
            // The Storage timer would keep the process alive with no server.
            System.exit(1);
        }
    }

    private void handler(HttpExchange httpExchange) throws IOException {
        String path = httpExchange.getRequestURI().getPath();
        Query query = new Query(httpExchange.getRequestURI().getQuery());
        int limit;
        try {
            limit = Integer.parseInt(query.get("limit"));
        } catch (NumberFormatException exception) {
            // Any limit that parseInt rejects, such as abc, becomes 100; limit=0 removes the cap
            // in Storage.
            limit = 100;
        }

        switch (path) {
            case "/list-company.json":
                Response response = storage.listCompany(limit, query.get("search"));
                send(httpExchange, 200, response.toJson());
                break;
            case "/list-division.json":
                response = storage.listDivision(limit, query.get("search"), query.get("company"));
                send(httpExchange, 200, response.toJson());
                break;
            case "/list-person.json":
                response = storage.listPerson(
                        limit,
                        query.get("search"),
                        query.get("company"),
                        query.get("division"));
                send(httpExchange, 200, response.toJson());
                break;
            default:
                send(httpExchange, 404, "");
                break;
        }
        httpExchange.close();
    }

    private void send(HttpExchange httpExchange, int code, String message) throws IOException {
        byte[] messageRaw = message.getBytes(StandardCharsets.UTF_8);
        Headers headers = httpExchange.getResponseHeaders();
        headers.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
        // A length of 0, as for the empty 404 body, makes HttpExchange use chunked encoding
        // instead of a Content-Length.
        httpExchange.sendResponseHeaders(code, messageRaw.length);
        OutputStream outputStream = httpExchange.getResponseBody();
        outputStream.write(messageRaw);
        outputStream.close();
    }
}
