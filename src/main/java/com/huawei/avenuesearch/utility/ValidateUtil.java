package com.huawei.avenuesearch.utility;

import java.text.Normalizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class ValidateUtil {
	private static String[] xssSymbolArr = new String[] { "<", ">" };

	/**
	 * Normalizes the input (NFKC) and replaces every "<" and ">" with "_".
	 * 
	 * @param input text to clean, may be null
	 * @return the cleaned text, or "" when input is null
	 */
	public static String xssReplace(String input) {
		if (null == input)
			return "";
		input = Normalizer.normalize(input, Normalizer.Form.NFKC);
		for (String symbol : xssSymbolArr) {
			input = input.replace(symbol, "_");
		}
		return input;
	}

	// 规范化 (NFKC) 后，将 input 中出现的 regex 字符串原样替换为 "_"
	public static String regexReplace(String regex, String input) {
		if (input == null)
			return "";
		input = Normalizer.normalize(input, Normalizer.Form.NFKC);
		input = input.replace(regex, "_");
		return input;
	}

	// 按 JSON 规则转义，但双引号保持不转义
	public static String jsonInjection(String input) {
		if (input == null) {
			return "";
		}
		input = StringEscapeUtils.escapeJson(input);
		input = input.replace("\\\"", "\"");
		return input;
	}
}
