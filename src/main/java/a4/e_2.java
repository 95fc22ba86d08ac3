package a4;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** The name under which the chapter screens call Gson. */
public class e_2 {
    private final Gson gson = new Gson();

    public <T> T i(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String q(Object src) {
        return gson.toJson(src);
    }
}
