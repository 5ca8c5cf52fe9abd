/**
 * Prints the local address, then starts the HTTP server on port 8080.
 */
public class Main {
    public static void main(String[] args) {
        System.out.printf("Server started on http://localhost:8080\n\n");
        new Server(8080);
    }
}
