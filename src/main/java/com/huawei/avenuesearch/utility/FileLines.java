/*
 * Records the start offset of each line in a string, so a character offset can be turned into a
 * line and column and back.
 */
package com.huawei.avenuesearch.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FileLines {
	int[] lines;
	String content;

	public FileLines(String content) {
		this.content = content;

		List<Integer> lineStarts = new ArrayList<>();
		lineStarts.add(0);
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == '\r') {
				// A \r\n pair starts a new line only at the \n. A lone \r starts one too, except
				// when it is the last character.
				if (i + 1 < content.length() && content.charAt(i + 1) != '\n')
					lineStarts.add(i + 1);
			} else if (c == '\n') {
				lineStarts.add(i + 1);
			}
		}
		lines = lineStarts.stream().mapToInt(a -> a).toArray();
	}

	public int getLineNumber(int pos) {
		int key = Arrays.binarySearch(lines, pos);
		if (key < 0)
			key = -key - 2;
		return key;
	}

	public Pair<Integer, Integer> getLinePos(int pos) {
		int index = Arrays.binarySearch(lines, pos);
		if (index < 0)
			index = -index - 2;
		if(index >= lines.length)
			index = lines.length - 1;
		return Pair.of(index, pos - lines[index]);
	}
	public int getLineStart(int n){
		return lines[n];
	}

	public int[] getLines() {
		return lines;
	}

	public int getOffset(int line,int pos){
		if(line < 0)
			return 0;
		if(line >= this.lines.length)
			return content.length();
		return this.lines[line] + pos;
	}

	public int getMaxLine(){
		return lines.length - 1;
	}
}
