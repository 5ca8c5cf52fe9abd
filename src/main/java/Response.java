import com.google.gson.Gson;

/**
 * Gson turns this into a JSON object with the array under data.
 */
public class Response {
    String[] data;

    Response(String[] data) {
        this.data = data;
    }

    String toJson() {
        return new Gson().toJson(this);
    }
}
