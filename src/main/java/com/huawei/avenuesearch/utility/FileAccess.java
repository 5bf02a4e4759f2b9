/*
 * Wraps one file path in a lazily opened FileChannel for positioned reads and writes, memory
 * mapping, truncation and deletion, keeping a cached length that both the channel methods and the
 * buffered output stream update. The channel opens in the constructor only if the file already
 * exists; otherwise it opens on the first write, map or newOutputStream, which create the file and
 * its parent folders. Channel methods share one position and synchronize on the FileAccess. The
 * output stream appends under the same lock, while the input stream opens its own RandomAccessFile
 * and keeps its own position.
 */
package com.huawei.avenuesearch.utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

public class FileAccess implements Closeable {
	String path;
	FileChannel file = null;
	/**
	 * Bytes written so far, including bytes still held in an output stream's buffer, so it can be
	 * ahead of the size on disk; it is reset to 0 when the channel closes.
	 */
	long length;
	MappedByteBuffer mappedByteBuffer = null;
	
	public FileAccess(String path) {
		this.path = path;
		// A missing file is not created here; it stays unopened until a write, map or output
		// stream opens it, and an open failure is only printed, leaving file null.
		if(exists())
			try {
				checkOpen();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public String getPath() {
		return path;
	}
	
	public long modifyTime(){
		return new File(path).lastModified();
	}
	
	public long fileLength() throws IOException {
		if(file == null)
			return 0;
		// Returns the cached length rather than the channel size, so unflushed stream bytes are
		// counted.
		return length;
	}
	public synchronized void truncate(long size) throws IOException{
		file.truncate(size);
		length = size;
	}
	public synchronized void write(byte[] buf) throws IOException {
		checkOpen();
		file.write(ByteBuffer.wrap(buf));
		// Writes at the current channel position, which an earlier read or positioned write may
		// have moved, so length only grows if the write passed the old end.
		length = Math.max(length, file.position());
	}
	public synchronized void write(long offset, byte[] buf) throws IOException {
		checkOpen();
		file.position(offset);
		file.write(ByteBuffer.wrap(buf));
		// For example, a length of 100 and 10 bytes at offset 95 give 105, while a write wholly
		// inside the file leaves the length unchanged.
		length = Math.max(length, offset + buf.length);
	}
	public synchronized int read(byte[] buf) throws IOException {
		if(file == null)
			throw new FileNotFoundException();
		return file.read(ByteBuffer.wrap(buf));
	}
	public synchronized int read(long offset,byte[] buf) throws IOException {
		if(file == null)
			throw new FileNotFoundException();
		file.position(offset);
		return file.read(ByteBuffer.wrap(buf));
	}
	public synchronized int read(long offset,byte[] buf,int pos,int len) throws IOException {
		if(file == null)
			throw new FileNotFoundException();
		file.position(offset);
		return file.read(ByteBuffer.wrap(buf,pos,len));
	}
	public long getPosition() throws IOException{
		if(file == null)
			return 0;
		return file.position();
	}
	
	public boolean isEOF() throws IOException{
		if(file == null)
			return true;
		// Compares the shared channel position with the cached length, so pending stream bytes
		// keep this false even at the end of the bytes on disk.
		return getPosition() == fileLength();	
	}
	public boolean exists(){
		// An open channel counts as existing without checking the disk.
		if(file != null)
			return true;
		return new File(path).exists();
	}
	private void seek(long pos) throws IOException {
		file.position(pos);
	}

	public BufferedFileInputStream newInputStream() throws IOException {
		if(file == null)
			throw new FileNotFoundException();
		// Opens a separate handle on the path, so its position is independent of this channel;
		// this only requires that the channel was opened here first.
		return new BufferedFileInputStream(path);
	}
	public BufferedFileOutputStream newOutputStream() throws IOException{
		checkOpen();
		return new BufferedFileOutputStream(this);
	}

	public synchronized void clear() throws IOException {
		// Does nothing when the channel was never opened, so the file is deleted only if it was
		// opened through this object.
		if (file != null) {
			file.close();
			file = null;
			new File(path).delete();
			length = 0;
		}
	}

	public synchronized MappedByteBuffer map() throws IOException {
		checkOpen();
		// Maps the bytes on disk at this moment, so the file does not grow. Bytes still held in a
		// stream buffer, or appended later, fall outside the mapping.
		mappedByteBuffer = file.map(FileChannel.MapMode.READ_WRITE, 0, file.size());
		return mappedByteBuffer;
	}
	
	public synchronized void unmap() throws IOException {
		if(mappedByteBuffer == null)
			return;
		// Releases the mapping now through the buffer's cleaner instead of waiting for garbage
		// collection; the returned buffer must not be touched afterwards.
		Cleaner cleaner = ((DirectBuffer) mappedByteBuffer).cleaner();
		if(cleaner!=null)
			cleaner.clean();
		mappedByteBuffer = null;
	}

	public synchronized void checkOpen() throws IOException {
		if (file != null)
			return;
		// A path with no parent is resolved against the working directory before any missing
		// folders are created.
		Path p = Paths.get(path).getParent();
		if (p == null)
			p = Paths.get(".");
		if (!p.toFile().exists())
			p.toFile().mkdirs();
		file = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE,
				StandardOpenOption.CREATE);
		length = file.size();
	}

	@Override
	public synchronized void close() throws IOException {
		// The mapping is released before the channel closes.
		unmap();
		if (file != null) {
			file.close();
			file = null;
			length = 0;
		}
	}

	/**
	 * Reads the file through a 64 KiB buffer, where bufPos..bufSize is the unread part and a
	 * bufSize of -1 records that the last refill hit end of file.
	 */
	public static class BufferedFileInputStream extends InputStream {
		protected String path;
		protected RandomAccessFile file;
		protected byte[] buf = new byte[1024 * 64];
		protected int bufPos = 0;
		protected int bufSize = 0;
		
		protected BufferedFileInputStream(String path) throws FileNotFoundException {
			this.path = path;
			Path p = Paths.get(path).getParent();
			if (p == null)
				p = Paths.get(".");
			if (!p.toFile().exists())
				p.toFile().mkdirs();
			file = new RandomAccessFile(new File(path), "rw");
		}

		@Override
		public synchronized int read() throws IOException {
			if (bufSize == -1)
				return -1;
			if (bufPos >= bufSize) {
				fillBuf();
			}
			if (bufPos >= bufSize)
				return -1;
			int ch = this.buf[this.bufPos++];
			// Bytes are signed, so 256 is added to return 0..255 as InputStream requires, which
			// keeps -1 free for end of file.
			if (ch < 0)
				ch += 256;
			return ch;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (bufSize == -1)
				return -1;
			int p = 0;
			// Copies whatever the buffer holds and refills until the rest fits. For example, with
			// 4 unread bytes and len 10 it copies 4, refills and then copies 6. At end of file it
			// returns the bytes copied so far.
			while (bufSize - bufPos < len - p) {
				int l = bufSize - bufPos;
				System.arraycopy(buf, bufPos, b, off + p, l);
				p += l;
				fillBuf();
				if (bufSize == -1)
					return p;
			}
			System.arraycopy(buf, bufPos, b, off + p, len - p);
			bufPos += len - p;
			return len;
		}

		protected void fillBuf() throws IOException {
			bufSize = file.read(buf);
			bufPos = 0;
		}

		public synchronized long getPosition() throws IOException {
			if (bufSize == -1)
				return fileLength();
			// The file pointer sits after the whole buffer, so the unread bytes are subtracted:
			// pointer 65536, bufSize 65536 and bufPos 100 give 100.
			return file.getFilePointer() - bufSize + bufPos;
		}

		public long fileLength() throws IOException {
			return file.length();
		}

		public synchronized void seek(long pos) throws IOException {
			// Empties the buffer, also after end of file, so the next read refills from the new
			// position.
			bufPos = bufSize = 0;
			file.seek(pos);
		}
		@Override
		public synchronized void close() throws IOException {
			file.close();
		}
	}

	/**
	 * Buffers appended bytes in 64 KiB and writes them at the end of the file when the buffer is
	 * full, on flush, on close, or from the tick flusher registered in the constructor.
	 */
	public static class BufferedFileOutputStream extends OutputStream {
		FileAccess fileAccess;
		protected byte[] buf = new byte[1024 * 64];
		protected int bufPos = 0;
		long lastOffset;
		protected BufferedFileOutputStream(FileAccess fileAccess) throws IOException {
			this.fileAccess = fileAccess;
			fileAccess.checkOpen();
			Path p = Paths.get(fileAccess.path).getParent();
			if (p == null)
				p = Paths.get(".");
			if (!p.toFile().exists())
				p.toFile().mkdirs();
			TickTick.add(flusher);
		}

		/**
		 * Flushes on a tick only if the owner's length moved since the previous tick, so an idle
		 * stream causes no disk write.
		 */
		Consumer<Long> flusher = tt->{
			try {
				synchronized (BufferedFileOutputStream.this) {
					long pos = fileLength();
					if (pos != lastOffset)
						flush();
					lastOffset = pos;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		};
		@Override
		public synchronized void write(int b) throws IOException {
			if (bufPos == buf.length)
				flush();
			buf[bufPos] = (byte) b;
			bufPos++;
			// The owner's length counts the byte now, before it reaches disk.
			fileAccess.length++;
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			// Fills the buffer to the end, flushes and repeats. For example, with bufPos 65000 and
			// len 1000 it copies 536, flushes, then copies 464.
			int wl = Math.min(len, buf.length - bufPos);
			while (len > wl) {
				System.arraycopy(b, off, buf, bufPos, wl);
				bufPos = buf.length;
				fileAccess.length += wl;
				flush();
				off += wl;
				len -= wl;
				wl = Math.min(len, buf.length - bufPos);
			}
			System.arraycopy(b, off, buf, bufPos, wl);
			bufPos += wl;
			fileAccess.length += wl;
		}

		@Override
		public synchronized void close() throws IOException {
			// The flusher is removed first so no tick flushes during close. Nulling fileAccess
			// makes later flushes no-ops but leaves the FileAccess itself open.
			TickTick.remove(flusher);
			flush();
			fileAccess = null;
		}
		
		public boolean isClosed(){
			return fileAccess == null;
		}
		
		@Override
		public synchronized void flush() throws IOException {
			if (fileAccess == null)
				return;
			if (bufPos > 0) {
				// Locks the owner so the seek and the write cannot be split by a FileAccess read
				// or write that moves the shared position.
				synchronized (fileAccess) {
					fileAccess.seek(fileAccess.file.size());// 始终在文件最后写
					fileAccess.file.write(ByteBuffer.wrap(buf, 0, bufPos));
				}
				bufPos = 0;
			}
		}

		public long fileLength() throws IOException{
			if(isClosed())
				return 0;
			return fileAccess.length;
		}
		/**
		 * Bytes 0 to getBufPos()-1 of this array are not yet on disk.
		 */
		public byte[] getBuf() {
			return buf;
		}
		public int getBufPos() {
			return bufPos;
		}
	}
}
