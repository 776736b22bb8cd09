package registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one entry for each SDK module class that loads (see com.zenmeria.syvolor.common.Base).
 */
public final class Registry {
    public static final Registry instance = new Registry();

    public final List<RegistryEntry> entries = new ArrayList<>();
}
