package testing;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

public final class FileProviderPaths {
    private FileProviderPaths() {}

    /**
     * FileProvider keeps the roots it resolved in a static cache, while Robolectric gives each
     * test its own data folder: forget them so that they are resolved for this test.
     */
    public static void reset() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
