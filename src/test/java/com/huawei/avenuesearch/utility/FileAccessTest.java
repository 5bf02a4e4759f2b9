/*
 * Exercises FileAccess positioned writes, reads, truncation, buffered streams and memory mapping,
 * and FileReplacer's swapping of files. Every test works under the per-test temporary directory
 * injected into dir, so no file outlives a test or is shared between tests.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {
    @TempDir
    Path dir;

    @Test
    void positionedWriteAndRead() throws Exception {
        // The subdirectory "sub" does not exist yet, and the first write is still expected to
        // succeed.
        String path = dir.resolve("sub/data.bin").toString();
        try (FileAccess file = new FileAccess(path)) {
            assertFalse(file.exists());
            // Writing at offset 4 before anything at offset 0 leaves a gap, so the length becomes
            // 4 + 2 = 6; the bytes at 2 and 3 are never checked.
            file.write(4, new byte[] {4, 5});
            file.write(0, new byte[] {1});
            assertEquals(6, file.fileLength());
            byte[] buf = new byte[2];
            assertEquals(2, file.read(4, buf));
            assertArrayEquals(new byte[] {4, 5}, buf);
            file.truncate(3);
            // The length is checked both on disk and through fileLength, so truncate must update
            // what fileLength reports, not only the file.
            assertEquals(3, Files.size(Path.of(path)));
            assertEquals(3, file.fileLength());
            // A write without an offset lands at the end left by truncate: 3 + 2 = 5, and isEOF is
            // then true.
            file.write(new byte[] {7, 8});
            assertEquals(5, file.fileLength());
            assertTrue(file.isEOF());
        }
    }

    @Test
    void streamsCountBufferedBytes() throws Exception {
        FileAccess file = new FileAccess(dir.resolve("stream.bin").toString());
        // The byte cast wraps i modulo 256, so the data repeats 0..255 over a length larger than
        // one small buffer.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        try (OutputStream out = file.newOutputStream()) {
            out.write(data);
            out.write(7);
            // fileLength is read before close, so the expected 100001 includes bytes the stream
            // may still hold in its buffer.
            assertEquals(100001, file.fileLength());
        }
        try (FileAccess.BufferedFileInputStream in = file.newInputStream()) {
            assertArrayEquals(data, in.readNBytes(data.length));
            assertEquals(7, in.read());
            assertEquals(-1, in.read());
            // Seeking back to 2 after reaching end of file makes read return data[2], which is 2,
            // and moves the position to 3.
            in.seek(2);
            assertEquals(2, in.read());
            assertEquals(3, in.getPosition());
        }
        file.clear();
        assertFalse(file.exists());
        // After clear, a read fails with FileNotFoundException instead of creating an empty file.
        assertThrows(FileNotFoundException.class, () -> file.read(new byte[1]));
    }

    @Test
    void mapAndUnmap() throws Exception {
        Path path = dir.resolve("map.bin");
        try (FileAccess file = new FileAccess(path.toString())) {
            file.write(0, new byte[] {1, 2, 3});
            // The stream stays open while the file is mapped and is closed only after unmap; the
            // expected bytes show both the mapped edit at index 1 and the stream's byte 4 at
            // offset 3 reach disk in that order.
            OutputStream out = file.newOutputStream();
            out.write(4);
            MappedByteBuffer buffer = file.map();
            buffer.put(1, (byte) 9);
            file.unmap();
            out.close();
        }
        assertArrayEquals(new byte[] {1, 9, 3, 4}, Files.readAllBytes(path));
    }

    Path write(String name) throws Exception {
        // Each file's content equals its name, so reading a path shows which file it came from.
        return Files.write(dir.resolve(name), name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void fileReplacerSwapsFiles() throws Exception {
        Path newFile = write("new");
        Path oldFile = write("old");
        new FileReplacer().add(newFile.toString(), oldFile.toString()).run();
        assertEquals("new", Files.readString(oldFile));
        assertFalse(Files.exists(newFile));
        // Besides the move itself, the test checks that no file named "old.old" is left in the
        // directory.
        assertFalse(Files.exists(dir.resolve("old.old")));
    }

    @Test
    void fileReplacerMovesNothingWhenANewFileIsMissing() throws Exception {
        Path newFile = write("new");
        Path oldFile = write("old");
        FileReplacer replacer = new FileReplacer().add(newFile.toString(), oldFile.toString())
                .add(dir.resolve("missing").toString(), dir.resolve("other").toString());
        // The second pair's source is missing, and run throws before touching the first pair,
        // whose files keep their contents and paths.
        assertThrows(FileNotFoundException.class, replacer::run);
        assertEquals("old", Files.readString(oldFile));
        assertTrue(Files.exists(newFile));
    }
}
