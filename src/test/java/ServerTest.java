import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls a Server on a free port over HTTP, with its Storage reading the stand-in directory of
 * stubs/: five people, as the filter keeps them, in three companies written in four ways.
 */
public class ServerTest {
    static InMemoryDirectoryServer directory;
    static Server server;
    static String address;
    static HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        directory = DirectoryStub.start();
        // This must match the loopback port 10389 and the BASE that DirectoryStub listens on.
        System.setProperty("ldap.url", "ldap://localhost:10389/dc=example,dc=org");
        int port;
        // Port 0 asks the system for a free port, which is released here so the Server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new Server(port);
        address = "http://localhost:" + port;
        // Until the timer's first load the lists are empty.
        for (int attempt = 0; attempt < 100 && get("/list-person.json").equals("{\"data\":[]}"); attempt++)
            Thread.sleep(100);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.httpServer.stop(0);
        // The true also closes open connections, so no client keeps the directory busy.
        directory.shutDown(true);
    }

    static HttpResponse<String> send(String pathAndQuery) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(address + pathAndQuery)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    // The body of a 200 answer.
    static String get(String pathAndQuery) throws Exception {
        HttpResponse<String> response = send(pathAndQuery);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    // Computers and people with a field missing are left out, the two spellings of Acme count
    // once, and the output is sorted.
    @Test
    void listCompany() throws Exception {
        assertEquals("{\"data\":[\"Acme Corp\",\"Globex\",\"Initech\"]}", get("/list-company.json"));
    }

    @Test
    void listDivision() throws Exception {
        assertEquals("{\"data\":[\"Engineering\",\"Research\",\"Sales\"]}", get("/list-division.json"));
    }

    @Test
    void listPerson() throws Exception {
        assertEquals("{\"data\":[\"Anna Schmidt\",\"Bob Brown\",\"Carol White\",\"Dave Black\",\"Jörg Müller\"]}",
                get("/list-person.json"));
    }

    @Test
    void unknownPathIsNotFound() throws Exception {
        HttpResponse<String> response = send("/list-title.json");
        assertEquals(404, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void searchIsCaseInsensitiveSubstring() throws Exception {
        assertEquals("{\"data\":[\"Globex\"]}", get("/list-company.json?search=OBE"));
        assertEquals("{\"data\":[\"Engineering\"]}", get("/list-division.json?search=NEER"));
        assertEquals("{\"data\":[\"Bob Brown\"]}", get("/list-person.json?search=brown"));
    }

    @Test
    void companyAndDivisionFiltersAreExactIgnoringCase() throws Exception {
        assertEquals("{\"data\":[\"Engineering\",\"Sales\"]}", get("/list-division.json?company=acme%20CORP"));
        // "Acme" is a prefix of "Acme Corp" but matches nothing, since the company filter is not a
        // substring match.
        assertEquals("{\"data\":[]}", get("/list-division.json?company=Acme"));
        assertEquals("{\"data\":[\"Carol White\"]}", get("/list-person.json?company=globex&division=SALES"));
        assertEquals("{\"data\":[]}", get("/list-person.json?division=Sale"));
    }

    @Test
    void limitCapsAndFallsBack() throws Exception {
        assertEquals("{\"data\":[\"Anna Schmidt\",\"Bob Brown\"]}", get("/list-person.json?limit=2"));
        // A limit of 0 and a limit that is not a number both leave the list uncapped.
        assertEquals(get("/list-person.json"), get("/list-person.json?limit=0"));
        assertEquals(get("/list-person.json"), get("/list-person.json?limit=ten"));
    }

    // While the directory is down a new Storage lists nothing and searches fail; once it is back
    // both the Ldap whose bind failed and the one whose connection was lost read it again.
    @Test
    void directoryDownThenBack() throws Exception {
        Ldap lost = new Ldap("directory.reader@mail.example", "PASSWORD_PLACEHOLDER");
        Ldap unbound;
        // Closing existing connections drops the one lost already holds, while unbound is created
        // afterwards, so its bind fails.
        directory.shutDown(true);
        try {
            assertEquals(0, new Storage().listPerson(0, "", "", "").data.length);
            unbound = new Ldap("directory.reader@mail.example", "PASSWORD_PLACEHOLDER");
            assertThrows(NamingException.class, lost::search);
        } finally {
            // This is in finally so that the other tests still find the directory, again on port
            // 10389 with the same entries.
            directory.startListening();
        }
        assertEquals(5, unbound.search().size());
        assertEquals(5, lost.search().size());
    }

    // Plus and %20 are both spaces, UTF-8 is percent-encoded, and a name without a value is empty.
    @Test
    void encodedParameters() throws Exception {
        assertEquals("{\"data\":[\"Anna Schmidt\",\"Bob Brown\"]}", get("/list-person.json?company=Acme+Corp"));
        // J%C3%B6RG decodes to JöRG, which equals Jörg only when case is ignored.
        assertEquals("{\"data\":[\"Jörg Müller\"]}", get("/list-person.json?search=J%C3%B6RG"));
        assertEquals(get("/list-company.json"), get("/list-company.json?search&limit="));
    }
}
