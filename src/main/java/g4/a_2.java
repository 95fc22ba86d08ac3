package g4;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** The name under which the chapter screens call Gson's TypeToken: {@code new a_2<T>() {}.e()} is T. */
public abstract class a_2<T> {
    public Type e() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
