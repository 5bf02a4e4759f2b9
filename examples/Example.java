import java.util.Map;
import java.util.TreeMap;

import com.google.gson.reflect.TypeToken;
import com.huawei.avenuesearch.utility.Base64;
import com.huawei.avenuesearch.utility.BytesEncoder;
import com.huawei.avenuesearch.utility.ConfigReader;

/**
 * Usage sample: reads the config file named on the command line, prints its map, then packs the
 * map with BytesEncoder and prints it as URL-safe Base64.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Map<String, Object> config = ConfigReader.readFileAsMap(args[0], ConfigReader.FileType.AUTO);
        System.out.println(config);

        BytesEncoder<Map<String, String>> encoder = BytesEncoder.getEncoder(new TypeToken<Map<String, String>>() {});
        Map<String, String> flat = new TreeMap<>();
        config.forEach((key, value) -> flat.put(key, String.valueOf(value)));
        byte[] bytes = encoder.encode(flat);
        System.out.println(Base64.encode(bytes) + " -> " + encoder.decode(bytes));
    }
}
