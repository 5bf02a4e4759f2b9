/*
 * Replaces each target file with its new file by renaming the target to a .old backup, moving the
 * new file into its place, and then deleting the backups.
 */
package com.huawei.avenuesearch.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FileReplacer {
	List<Pair<String, String>> files = new ArrayList<>();

	public FileReplacer add(String newFile, String oldFile) {
		files.add(Pair.of(newFile, oldFile));
		return this;
	}

	public void run() throws IOException {
		// All pairs are checked before any rename, so a missing new file or an existing backup
		// stops the run with nothing moved.
		for (Pair<String, String> pair : files) {
			File file = new File(pair.getLeft());
			if (!file.exists())
				throw new FileNotFoundException();
			File oldFile = new File(pair.getRight() + ".old");
			if (oldFile.exists())
				throw new FileExistsException();
		}

		// ATOMIC_MOVE throws if the two paths cannot be renamed atomically, for example across
		// file stores.
		for (Pair<String, String> pair : files)
			if (new File(pair.getRight()).exists())
				Files.move(Paths.get(pair.getRight()), Paths.get(pair.getRight() + ".old"), StandardCopyOption.ATOMIC_MOVE);

		for (Pair<String, String> pair : files)
			if (new File(pair.getLeft()).exists())
				Files.move(Paths.get(pair.getLeft()), Paths.get(pair.getRight()), StandardCopyOption.ATOMIC_MOVE);

		for (Pair<String, String> pair : files) {
			File file = new File(pair.getRight() + ".old");
			if (file.exists())
				FileUtils.forceDelete(file);
		}
	}

	public static void main(String[] args) throws IOException {
		new FileReplacer().add("D:/tmp/ttt", "D:/tmp/test_store").run();
	}
}
