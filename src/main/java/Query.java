import java.util.HashMap;

/**
 * The parameters of one request's query, as URI.getQuery() gives it: already percent-decoded,
 * and null when the URL has no query.
 */
public class Query {
    private HashMap<String, String> parameters = new HashMap<String, String>();

    Query(String query) {
        // Pairs are split on '&' after decoding, so a repeated name keeps its first value, and a
        // name without '=' maps to "".
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            // A form-encoded space arrives as '+', which the URI leaves as it is.
            String[] parts = pair.replace('+', ' ').split("=", 2);
            parameters.putIfAbsent(parts[0], parts.length > 1 ? parts[1] : "");
        }
    }

    /**
     * Returns "" for a parameter that is absent, so callers can call length() on the result.
     */
    String get(String name) {
        return parameters.getOrDefault(name, "");
    }
}
