/*
 * Keeps one shared Gson behind a lazily created singleton. Every alias method forwards to toJson
 * or to a fromJson overload, so all of them read and write the same format.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * The app's JSON helper over Gson. Callers use several names for the same two operations:
 * toJson/serialize/getMessageKey/toChatSession write JSON, and fromJson/deserialize/fetch/parse read
 * it back.
 */
public class JsonHelper {

    private static JsonHelper instance;

    private final Gson gson = new Gson();

    /**
     * Synchronized, so two threads that call it first still share one instance.
     */
    public static synchronized JsonHelper getInstance() {
        if (instance == null) {
            instance = new JsonHelper();
        }
        return instance;
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public String serialize(Object src) {
        return toJson(src);
    }

    public String getMessageKey(Object messageId) {
        return toJson(messageId);
    }

    public String toChatSession(Object conversationId) {
        return toJson(conversationId);
    }

    /**
     * A null json string gives null rather than an exception.
     */
    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * The Type overloads serve generic targets, such as a list type taken from a TypeToken, which
     * a Class cannot describe.
     */
    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T fromJson(Reader json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T deserialize(String json, Class<T> classOfT) {
        return fromJson(json, classOfT);
    }

    public <T> T fetch(String json, Class<T> classOfT) {
        return fromJson(json, classOfT);
    }

    public <T> T fetch(String json, Type typeOfT) {
        return fromJson(json, typeOfT);
    }

    public <T> T parse(String json, Class<T> classOfT) {
        return fromJson(json, classOfT);
    }
}
