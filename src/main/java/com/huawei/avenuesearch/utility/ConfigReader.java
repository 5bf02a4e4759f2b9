/*
 * Finds configuration files by trying a fixed list of relative folders first against the working
 * directory, then against the code location of the running class, and last on the classpath.
 * readFile, exists and listDir each follow that order and stop at the first hit. readFileAsString,
 * readFileAsList, readFileAsMap and readFileAsObject build on readFile. parseConfigToMap turns the
 * text into a map by format, which detectFileType picks from the extension when AUTO is given. A
 * folder inside a jar is listed by scanning the jar's entries and returning the direct child names
 * as newline-separated text.
 */
package com.huawei.avenuesearch.utility;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class ConfigReader {
	
	/** 文件搜索路径 */
	private static final String[] paths = new String[] {"./", "config/", "conf/", "etc/", "../", "../config/", "../conf/", "../etc/"};
	
	/**
	 * 读取目录
	 * @param dir 目录名
	 * @return 目录下内容名
	 * @throws IOException
	 */
	public static List<String> listDir(String dir) throws IOException {
		// 循环搜索文件
		for (String d : paths) {
			Path path = Paths.get(d, dir);
			if (Files.exists(path)) {
				try (Stream<Path> list = Files.list(path)) {
					// The first folder that exists is returned even if it is empty, so later
					// candidates are never checked.
					return list.map(p -> p.getFileName().toString()).collect(Collectors.toList());
				}
			}
		}
		
		// 获取该类
		Class<?> clz = null;
		try {
			// Element 1 of the stack trace is normally the method now running, so this resolves
			// the class that holds it; that class anchors the second and third search stages.
			clz = Thread.currentThread().getContextClassLoader().loadClass(Thread.currentThread().getStackTrace()[1].getClassName());
		} catch (ClassNotFoundException e) {
			// If loading fails, clz stays null and the failure of the next block is absorbed by
			// its catch.
			e.printStackTrace();
		}
		
		try {
			// 获取运行路径
			Path basePath = Paths.get(clz.getProtectionDomain().getCodeSource().getLocation().getPath());
			for (String d : paths) {
				// 配置路径
				Path path = basePath.resolve(d).resolve(dir);
				if (Files.exists(path)) {
					// Only this second stage prints the path it found.
					System.out.println(path.toAbsolutePath());
					try (Stream<Path> list = Files.list(path)) {
						return list.map(p -> p.getFileName().toString()).collect(Collectors.toList());
					}
				}
			}
		} catch (Throwable ex) {}
		
		// Classpath fallback; if nothing is found, an empty list is returned, not null.
		return listResourceDir(dir, clz);
	}
	
	/**
	 * 读取文件输入流
	 * @param path 文件路径
	 * @return 文件输入流
	 */
	public static InputStream readFile(String path) {
		// 尝试读取文件
		InputStream in = null;
		// Opening directly skips missing paths, and also skips directories, since FileInputStream
		// throws FileNotFoundException for both.
		for (String d : paths) {
			Path p = Paths.get(d, path);
			try {
				in = new FileInputStream(p.toFile());
				break;
			} catch (FileNotFoundException e) {
			}
		}

		// 获取该类
		Class<?> clz = null;
		try {
			// Resolved here because both later stages need it, even when the first stage already
			// succeeded.
			clz = Thread.currentThread().getContextClassLoader().loadClass(Thread.currentThread().getStackTrace()[1].getClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		if (in == null) {
			try {
				// 获取运行路径
				Path basePath = Paths.get(clz.getProtectionDomain().getCodeSource().getLocation().getPath());
				for (String d : paths) {
					// 配置路径
					Path p = basePath.resolve(d).resolve(path);
					if (Files.exists(p)) {
						try {
							in = new FileInputStream(p.toFile());
							break;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Throwable ex) {}
		}

		// 读取资源
		if (in == null) {
			in = getResourceAsStream(path, clz);
		}

		// May be null when every stage misses; the caller owns the stream and must close it.
		return in;
	}

	/**
	 * 检查文件是否存在
	 * @param path 文件路径
	 * @return 存在状态
	 */
	public static boolean exists(String path) {
		// 搜索当前目录
		for(String d : paths) {
			Path p = Paths.get(d, path);
			if (Files.exists(p)) {
				return true;
			}
		}
		
		// 获取该类
		Class<?> clz = null;
		try {
			clz = Thread.currentThread().getContextClassLoader().loadClass(Thread.currentThread().getStackTrace()[1].getClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
			
		// 搜索运行目录
		try {
			// 获取运行路径
			Path basePath = Paths.get(clz.getProtectionDomain().getCodeSource().getLocation().getPath());
			for(String d : paths) {
				// 文件路径
				Path p = basePath.resolve(d).resolve(path);
				if (Files.exists(p)) {
					return true;
				}
			}
		} catch (Throwable ex) {}

		// 获取资源
		return getResource(path, clz) != null;
	}

	/**
	 * 读取文件为字符串
	 * @param path 文件路径
	 * @return 字符串
	 * @throws IOException
	 */
	public static String readFileAsString(String path) throws IOException {
		// try-with-resources accepts a null resource and simply skips closing it, so the null
		// check can sit inside.
		try (InputStream in = readFile(path)) {
			if (in == null) return null;
			// Decoded with the platform default charset.
			return IOUtils.toString(in);
		}
	}

	/**
	 * 读取文件为列表
	 * @param path 文件路径
	 * @return 列表字符串
	 * @throws IOException
	 */
	public static List<String> readFileAsList(String path) throws IOException {
		String s = readFileAsString(path);
		if (s == null) return null;
		// StringUtils.split drops empty tokens, so blank lines vanish, and a trailing '\r' stays
		// on the text: "a\n\nb\r\n" gives ["a", "b\r"]. The list is fixed-size.
		return Arrays.asList(StringUtils.split(s, '\n'));
	}
    
	/**
	 * 文件类型
	 */
	public static enum FileType {
		YAML, JSON , INI, PROPERTIES, CONFIG, XML, AUTO
	}
	
	/**
	 * 读取文件为映射
	 * @param path 文件路径
	 * @param type 读取方式
	 * @return 映射表
	 * @throws IOException
	 */
	public static Map<String, Object> readFileAsMap(String path, FileType type) throws IOException {
		// AUTO is resolved only here; parseConfigToMap called with AUTO falls into its default
		// branch.
		if (type == FileType.AUTO) {
			type = detectFileType(path);
		}
		String text = readFileAsString(path);
		// A missing file gives an empty mutable map, so readFileAsObject's null check only catches
		// a parser returning null, such as YAML for an empty document.
		if(text == null) return new HashMap<>();
		return parseConfigToMap(text, type);
	}
	
	/**
	 * 读取文件为对象
	 * @param path 文件路径
	 * @param type 文件类型
	 * @param clz 对象类
	 * @return 对象
	 * @throws IOException
	 */
	public static <T> T readFileAsObject(String path, FileType type, Class<T> clz) throws IOException {
		Map<String, Object> map = readFileAsMap(path, type);
		if (map == null) return null;
		return ReflectBeanUtils.mapToObject(map, clz);
	}
	
	/**
	 * 解析文件
	 * @param text 文本
	 * @param type 文件类型
	 * @return 映射表
	 */
	public static Map<String, Object> parseConfigToMap(String text, FileType type) {
		switch (type) {
			case YAML:
				// SafeConstructor builds only standard types; a document whose root is not a
				// mapping fails with ClassCastException at this return.
				return new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
			case JSON:
				return GsonAdapter.getGson().fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
			case XML:
				Properties properties = new Properties();
				try {
					// Expects the java.util.Properties XML format; a parse error is printed and an
					// empty map is returned.
					properties.loadFromXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				Map<String, Object> map = new HashMap<>();
				properties.forEach((kk, vv) -> {
					map.put(kk.toString(), vv);
				});
				return map;
			case INI:
				Ini ini = null;
				try {
					ini = new Ini(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Keys are section names and values are the ini4j section objects, not flat
				// key/value pairs.
				return new HashMap<>(ini);
			case PROPERTIES:
				Properties p = new Properties();
				try {
					p.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				Map<String, Object> m = new HashMap<>();
				p.forEach((key, value) -> {
					m.put(key.toString(), value);
				});
				return m;
			// Handles CONFIG and AUTO by guessing the separator from line counts.
			default: {
				List<String> l = Arrays.asList(StringUtils.split(text, '\n'));

				// One-element arrays let the lambda increment counters that must be effectively
				// final.
				final int[] equalsLines = { 0 };
				final int[] colonLines = { 0 };

				l.forEach(line -> {
					if (line.startsWith("#")) {
						return;
					}

					if (line.contains("=")) {
						equalsLines[0]++;
					}
					if (line.contains(":")) {
						colonLines[0]++;
					}
				});

				// Ties go to '='. For lines "a=1", "b:2", "c:3", colons win 2 to 1, so "a=1" has
				// no ':' and is dropped.
				char sep = colonLines[0] > equalsLines[0] ? ':' : '=';

				Map<String, Object> mp = new HashMap<>();

				l.forEach(line -> {
					// Only a '#' in column one marks a comment; indented ones are parsed as
					// entries.
					if (line.startsWith("#")) {
						return;
					}

					int pos = line.indexOf(sep);
					if (pos == -1) {
						return;
					}
					mp.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				});

				return mp;
			}
		}
	}
	
	/**
	 * 检测文件类型
	 * @param path 文件路径
	 * @return 文件类型
	 */
	public static FileType detectFileType(String path) {
		int pos = path.lastIndexOf('.');
		// With no dot, pos is -1 and the whole path becomes the extension, so "config" yields
		// CONFIG; a dot in a folder name, as in "conf.d/app", also yields CONFIG.
		String ext = path.substring(pos + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "yml":
			case "yaml":
				return FileType.YAML;
			case "json":
				return FileType.JSON;
			case "xml":
				return FileType.XML;
			case "ini":
				return FileType.INI;
			case "properties":
				return FileType.PROPERTIES;
			default:
				break;
		}
		return FileType.CONFIG;
	}
	
	/**
	 * 读取资源目录
	 * @param dir 目录名
	 * @param clz 类
	 * @return 目录列表
	 * @throws IOException
	 */
	private static List<String> listResourceDir(String dir, Class<?> clz) throws IOException {
		List<String> filenames = new ArrayList<>();
		// Reads the stream as one name per line, which matches the listing that
		// getResourceAsStream builds for jar folders.
		try (InputStream in = getResourceAsStream(dir, clz)) {
			if (in != null) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
					String resource;
					while ((resource = br.readLine()) != null) {
						filenames.add(resource);
					}
				}
			}
		}
		return filenames;
	}
	

	/**
	 * 获取文件作为流
	 * @param path 文件名
	 * @return 输入流
	 */
	private static InputStream getFileAsStream(String path) {
		// 搜索当前目录
		for(String d : paths) {
			// Searches only relative to the working directory, with no code-location or classpath
			// fallback.
			Path p = Paths.get(d, path);
			if (Files.exists(p)) {
				try {
					return new FileInputStream(p.toFile());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 获取外部资源路径
	 * @param resource 资源名称
	 * @param clz 类
	 * @return 资源URL
	 */
	private static URL getResource(String resource, Class<?> clz) {
		// The context loader takes absolute names; clz.getResource resolves a name without a
		// leading '/' relative to the class's package.
		URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
		if (url == null) {
			url = clz.getResource(resource);
		}
		return url;
	}
	
	/**
	 * 读取资源为流
	 * @param resource 资源名
	 * @param clz 类
	 * @return 输入流
	 */
	private static InputStream getResourceAsStream(String resource, Class<?> clz) {
		URL url = getResource(resource, clz);
		if (url == null) return null;
		URLConnection connection = null;
		try {
			connection = url.openConnection();
			if (connection instanceof JarURLConnection) {
				JarURLConnection jarURLConnection = (JarURLConnection) connection;
				// Jar folder entries have names ending in '/', and that name is used as the prefix
				// below.
				if (jarURLConnection.getJarEntry().isDirectory()) {
					String dirName = jarURLConnection.getJarEntry().getName();

					Enumeration<JarEntry> enumeration = jarURLConnection.getJarFile().entries();

					List<String> lines = new ArrayList<>();

					while (enumeration.hasMoreElements()) {
						JarEntry jarEntry = enumeration.nextElement();
						String name = jarEntry.getName();

						// With dirName "conf/": "conf/a.yml" yields "a.yml", "conf/sub/" yields
						// "sub", and "conf/sub/b.yml" is skipped because its '/' is not last, so
						// only direct children are listed.
						if (name.startsWith(dirName) && !name.equals(dirName)) {
							String subName = name.substring(dirName.length());
							int pos = subName.indexOf('/');
							if (pos == -1 || pos == subName.length() - 1) {
								if (pos != -1) {
									subName = subName.substring(0, pos);
								}
								lines.add(subName);
							}
						}
					}

					return new ByteArrayInputStream(StringUtils.join(lines, '\n').getBytes(StandardCharsets.UTF_8));
				}
				// A file entry inside the jar is streamed as is.
				return jarURLConnection.getInputStream();
			}
			return connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure returns null, the same result as a resource that was not found.
			return null;
		}

	}

}
