/*
 * Loads built-in predicate descriptions on first use from the BuiltInPredicates.yaml classpath
 * resource with Jackson's YAML mapper, and caches them in a static list. Both lookups trigger the
 * load while the cache is null and then answer by predicate name.
 */
package at.evtavel.zok_compiler.specialKeywords;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

public class YamlConfigController {

    private static final ObjectMapper mMapper = new ObjectMapper(new YAMLFactory());
    /**
     * Null until the first successful load and never reloaded after that.
     */
    private static List<BuiltInPredicate.PredicateDesc> mPredicateDescriptions;

    private static void loadYaml() throws IOException {
        TypeFactory typeFactory = mMapper.getTypeFactory();
        CollectionType collectionType = typeFactory.constructCollectionType(List.class, BuiltInPredicate.PredicateDesc.class);

        String bipPath = "BuiltInPredicates.yaml";
        // Resolved through the current thread's context class loader, so the file must sit at that
        // loader's classpath root.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream bipis = classloader.getResourceAsStream(bipPath);

        if (bipis == null) {
            throw new IOException("Resource " + bipPath + " not found.");
        }

        // A parse failure surfaces as IOException and leaves the cache null, so the next lookup
        // retries the load.
        mPredicateDescriptions = mMapper.readValue(bipis, collectionType);
    }

    /**
     * Returns the first description with an equal name, and an unknown name throws
     * YamlConfigException.
     */
    public static BuiltInPredicate.PredicateDesc getPredicateDescription(String name) throws Exception {
        if (mPredicateDescriptions == null) {
            loadYaml();
        }
        return mPredicateDescriptions.stream()
                .filter(pd -> pd.mName.equals(name))
                .findFirst()
                .orElseThrow(YamlConfigException::new);
    }

    /**
     * Names are returned in file order with duplicates kept, and BuiltInPredicate.detect tests
     * membership against this list.
     */
    public static List<String> getAvailablePredicates() throws IOException {
        if (mPredicateDescriptions == null) {
            loadYaml();
        }
        return mPredicateDescriptions.stream()
                .map(pd -> pd.mName).collect(Collectors.toList());
    }
}
