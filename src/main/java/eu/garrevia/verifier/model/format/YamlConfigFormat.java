/*
 * Reads a YAML list of format name and path pairs from the classpath resource Formats.yaml on
 * first use and keeps it in a static field. The first call to either public lookup parses the
 * resource, and later calls reuse the parsed list.
 */
package eu.garrevia.verifier.model.format;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class YamlConfigFormat {
  private static final ObjectMapper mMapper = new ObjectMapper(new YAMLFactory());
  /**
   * Null until the first lookup, then holds every parsed entry in file order.
   */
  private static List<FormatDesc> mFormatDescriptions;

  /**
   * Jackson binds these public fields by name, so each YAML list item needs mName and mPath keys.
   */
  static class FormatDesc {
    public String mName;
    public String mPath;
  }

  private static void loadYaml() throws IOException {
    final String fPath = "Formats.yaml";
    final TypeFactory typeFactory = mMapper.getTypeFactory();
    final CollectionType collectionType = typeFactory.constructCollectionType(List.class,  FormatDesc.class);

    ClassLoader classloader = Thread.currentThread().getContextClassLoader();
    InputStream fis = classloader.getResourceAsStream(fPath);
    if (fis == null) {
      throw new IOException("Resource " + fPath + " not found.");
    }
    mFormatDescriptions = mMapper.readValue(fis, collectionType);
  }

  public static FormatDesc getFormatPath(String name) throws Exception {
    if (mFormatDescriptions == null) {
      loadYaml();
    }
    // Takes the first entry with an equal name even if later entries repeat it; an unknown name
    // throws YamlConfigException.
    return mFormatDescriptions.stream().filter(pd -> pd.mName.equals(name)).findFirst().orElseThrow(YamlConfigException::new);
  }

  public static Map<String,String> getAvailableFormats() throws IOException {
    if (mFormatDescriptions == null) {
      loadYaml();
    }
    // Unlike getFormatPath, a repeated name here makes Collectors.toMap throw
    // IllegalStateException.
    return mFormatDescriptions.stream().collect(Collectors.toMap(key -> key.mName, value -> value.mPath));
  }
}
