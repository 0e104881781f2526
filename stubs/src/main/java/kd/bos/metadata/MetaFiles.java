// Stand-in for the kd.bos host platform: reads the project's metadata files (metadata/<number>.json on the class path)
// and its preset data (data/<number>.json).
package kd.bos.metadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class MetaFiles {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private static final JSONObject NONE = new JSONObject();

    // The file of that number, or null when the project has none.
    public static JSONObject read(String number) {
        JSONObject meta = CACHE.computeIfAbsent(number, name -> {
            String text = text("metadata/" + name + ".json");
            return text == null ? NONE : JSON.parseObject(text, Feature.OrderedField);
        });
        return meta == NONE ? null : meta;
    }

    // The preset rows of that entity number (data/<number>.json), or null when there are none.
    public static JSONArray readData(String number) {
        String text = text("data/" + number + ".json");
        return text == null ? null : JSON.parseArray(text);
    }

    // The numbers of all files in a resource folder ("metadata" or "data"), sorted.
    public static Set<String> numbers(String folder) {
        Set<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> urls = MetaFiles.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                            addNumber(numbers, folder, entries.nextElement().getName());
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        addNumber(numbers, folder, folder + "/" + files[i].getName());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + folder + ": " + e.getMessage(), e);
        }
        return numbers;
    }

    private static void addNumber(Set<String> numbers, String folder, String path) {
        String prefix = folder + "/";
        if (path.startsWith(prefix) && path.endsWith(".json") && path.indexOf('/', prefix.length()) < 0) {
            numbers.add(path.substring(prefix.length(), path.length() - ".json".length()));
        }
    }

    private static String text(String path) {
        try (InputStream in = MetaFiles.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path + ": " + e.getMessage(), e);
        }
    }
}
