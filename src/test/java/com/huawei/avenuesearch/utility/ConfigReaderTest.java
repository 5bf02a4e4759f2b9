/*
 * Tests ConfigReader's format detection and parsing, its file and directory helpers, conversion
 * into objects, and ConfigBase caching. Sample files under config-test/ come in YAML, JSON, INI,
 * properties, XML and plain config forms. The assertions show that each parser keeps its own value
 * types: an int from YAML, a double from JSON, and strings from the other formats. AppConfig and
 * Db are the targets for readFileAsObject, whose nested values and string values are expected to
 * be converted into the declared field types.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The files under config-test/ lie on the test classpath, not under the working directory.
 */
class ConfigReaderTest {
    public static class Db {
        String host;
        int port;
    }

    public static class AppConfig {
        String name;
        int port;
        Db db;
    }

    static Map<String, Object> read(String name) throws Exception {
        return ConfigReader.readFileAsMap("config-test/" + name, ConfigReader.FileType.AUTO);
    }

    @Test
    void readFileAsMapDetectsEachFormat() throws Exception {
        Map<String, Object> yaml = read("app.yml");
        // YAML yields 8080 as an Integer, while the JSON file yields 8080.0 as a Double, so each
        // equality must use the matching type.
        assertEquals(8080, yaml.get("port"));
        assertEquals("localhost", ((Map<?, ?>) yaml.get("db")).get("host"));
        Map<String, Object> json = read("app.json");
        assertEquals(8080.0, json.get("port"));
        assertEquals(Arrays.asList("a", "b"), json.get("tags"));
        // INI sections become nested maps of string values.
        assertEquals("8080", ((Map<?, ?>) read("app.ini").get("server")).get("port"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "search");
        expected.put("port", "8080");
        assertEquals(expected, read("app.properties"));
        // Properties and XML give the same flat map of strings.
        assertEquals(expected, read("app.xml"));
        expected.put("url", "http://a=b");
        // The plain config file adds a url entry whose value itself contains both ':' and '='.
        assertEquals(expected, read("app.conf"));
        // A missing file gives an empty map, not an exception or null.
        assertTrue(read("missing.yml").isEmpty());
    }

    @Test
    void readFileAsStringAndListFromWorkingDirectory() throws Exception {
        Path file = Paths.get("target", "config-reader-test.txt");
        // Written under target relative to the working directory, unlike the classpath samples.
        Files.write(file, "a\n\nb\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("a\n\nb\n", ConfigReader.readFileAsString("target/config-reader-test.txt"));
        // readFileAsList drops the empty line.
        assertEquals(Arrays.asList("a", "b"), ConfigReader.readFileAsList("target/config-reader-test.txt"));
        // A missing file gives null here, unlike readFileAsMap's empty map.
        assertNull(ConfigReader.readFileAsString("target/missing.txt"));
        assertNull(ConfigReader.readFileAsList("target/missing.txt"));
    }

    @Test
    void existsAndListDir() throws Exception {
        assertTrue(ConfigReader.exists("config-test/app.yml"));
        // exists also finds a file in the working directory, such as pom.xml, not only the
        // classpath samples.
        assertTrue(ConfigReader.exists("pom.xml"));
        assertFalse(ConfigReader.exists("config-test/missing.yml"));
        List<String> names = ConfigReader.listDir("config-test");
        // listDir's order is not relied on, so the names are sorted first; sort(null) uses natural
        // order.
        names.sort(null);
        assertEquals(Arrays.asList("app.conf", "app.ini", "app.json", "app.properties", "app.xml", "app.yml"), names);
    }

    @Test
    void readFileAsObjectConvertsValues() throws Exception {
        AppConfig config = ConfigReader.readFileAsObject("config-test/app.yml", ConfigReader.FileType.AUTO, AppConfig.class);
        assertEquals("search", config.name);
        assertEquals(8080, config.port);
        assertEquals("localhost", config.db.host);
        assertEquals(3306, config.db.port);
        // the properties file gives the port as the string "8080"
        assertEquals(8080, ConfigReader.readFileAsObject("config-test/app.properties", ConfigReader.FileType.AUTO, AppConfig.class).port);
    }

    @Test
    void plainConfigSeparatorRuleAndComments() {
        ConfigReader.FileType config = ConfigReader.detectFileType("app.conf");
        assertEquals(ConfigReader.FileType.CONFIG, config);
        // Two ':' lines outnumber one '=' line, so ':' is the separator: a and b are kept, c=3 is
        // dropped, and the '#' lines are skipped.
        Map<String, Object> colon = ConfigReader.parseConfigToMap("a: 1\nb: 2\nc=3\n#d: 4\n#e: 5\n", config);
        assertEquals(2, colon.size());
        assertEquals("2", colon.get("b"));
        // a tie gives '='
        Map<String, Object> equals = ConfigReader.parseConfigToMap("a: 1\nb=2\n", config);
        // Only b=2 is kept; a: 1 no longer parses.
        assertEquals(1, equals.size());
        assertEquals("2", equals.get("b"));
    }

    @Test
    void configBaseCachesOneInstanceAPath() {
        ConfigBase config = ConfigBase.getInstance("config-test/app.properties");
        // The same path returns the same instance.
        assertSame(config, ConfigBase.getInstance("config-test/app.properties"));
        assertEquals("search", config.get("name"));
        assertEquals("x", config.get("missing", "x"));
        assertFalse(config.contains("added"));
        // Because the instance is shared, this put is seen by every later getInstance for this
        // path in the same JVM.
        config.put("added", 1);
        assertTrue(config.contains("added"));
        // The stored 1 wins over the default 0.
        assertEquals(Integer.valueOf(1), config.get("added", 0));
    }
}
