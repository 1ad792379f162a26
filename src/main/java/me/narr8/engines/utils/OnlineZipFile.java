/*
 * Reads a zip archive over HTTP without downloading all of it. The constructor fetches the
 * archive's tail, finds the end record, fetches the central directory, and fills two name-keyed
 * maps: each entry's method and sizes, and its local header offset. getInputStream then fetches
 * that entry's local header to find where its data starts and streams only those compressed bytes,
 * wrapping deflated data in an inflater. Every request goes through request, which accepts only a
 * 206 answer, and close empties the maps and refuses later opens.
 */
package me.narr8.engines.utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/**
 * A zip archive read straight from its URL, for episodes played online: the constructor fetches
 * the end of the archive and its central directory with HTTP Range requests, and each entry's
 * data is fetched with a Range request of its own when it is opened. The server must answer
 * Range requests (206 Partial Content).
 */
public class OnlineZipFile {

	/**
	 * The fixed part of the end record, not counting its trailing comment.
	 */
	private static final int END_HEADER_SIZE = 22;
	/**
	 * The largest comment the end record's 16-bit length field allows; together with
	 * END_HEADER_SIZE it bounds how far from the end the record can start.
	 */
	private static final int MAX_COMMENT_SIZE = 0xFFFF;
	private static final int END_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;
	private static final int LOCAL_SIGNATURE = 0x04034b50;
	/**
	 * Fixed size of a local header, before its variable name and extra field.
	 */
	private static final int LOCAL_HEADER_SIZE = 30;
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Entry names are always decoded as UTF-8, whatever the entry's flags say.
	 */
	private static final Charset NAMES = Charset.forName("UTF-8");

	private final String url;
	/**
	 * Keeps central-directory order; a name listed twice keeps the later entry's data but the
	 * first one's position.
	 */
	private final Map<String, ZipEntry> entries = new LinkedHashMap<String, ZipEntry>();
	/**
	 * Kept apart because ZipEntry has no field for it; both maps are filled together, so they
	 * always hold the same names.
	 */
	private final Map<String, Long> localHeaderOffsets = new LinkedHashMap<String, Long>();
	private boolean closed = false;

	public OnlineZipFile(String url) throws IOException {
		this.url = url;
		readCentralDirectory();
	}

	/** The URL the archive was opened from. */
	public String getArchiveName() {
		return url;
	}

	/** The entry with this name, or null when the archive has none. */
	public ZipEntry getEntry(String name) {
		return entries.get(name);
	}

	/** The entry's contents, fetched from the server as they are read. */
	public InputStream getInputStream(String name) throws IOException {
		if (closed) {
			throw new IOException("archive closed: " + url);
		}
		ZipEntry entry = entries.get(name);
		if (entry == null) {
			throw new FileNotFoundException(name + " in " + url);
		}
		// Cannot unbox null, because entries held this name and both maps share their keys.
		long offset = localHeaderOffsets.get(name);
		byte[] local = fetch(offset, LOCAL_HEADER_SIZE);
		if (readInt(local, 0) != LOCAL_SIGNATURE) {
			throw new IOException("bad local header for " + name);
		}
		// The local header's name and extra lengths can differ from the central directory's, so
		// they are read here: offset 1000, name 9, extra 4 gives data at 1000 + 30 + 9 + 4 = 1043.
		long dataStart = offset + LOCAL_HEADER_SIZE + readShort(local, 26) + readShort(local, 28);
		// The size comes from the central directory, not the local header.
		long size = entry.getCompressedSize();
		// A zero length would produce a range such as "bytes=1043-1042", which cannot be
		// requested, so an empty entry gets an empty stream without any request.
		InputStream data = size == 0 ? new ByteArrayInputStream(new byte[0]) : open(dataStart, size);
		if (entry.getMethod() == ZipEntry.STORED) {
			return data;
		}
		if (entry.getMethod() != ZipEntry.DEFLATED) {
			data.close();
			throw new IOException("unsupported compression method " + entry.getMethod() + " for " + name);
		}
		// Raw deflate data; the inflater wants one byte past the end of it.
		final Inflater inflater = new Inflater(true);
		// The entry's bytes are read to their end first, and the single zero byte follows them as
		// that padding.
		InputStream padded = new SequenceInputStream(data, new ByteArrayInputStream(new byte[1]));
		return new InflaterInputStream(padded, inflater) {
			@Override
			public void close() throws IOException {
				// InflaterInputStream does not end an inflater it was handed, so its native memory
				// is freed here.
				super.close();
				inflater.end();
			}
		};
	}

	public void close() throws IOException {
		// Streams already handed out keep working; after this, getEntry returns null and
		// getInputStream throws.
		closed = true;
		entries.clear();
		localHeaderOffsets.clear();
	}

	private void readCentralDirectory() throws IOException {
		// The end record sits in the last 22 bytes plus a comment of up to 64 KB.
		HttpURLConnection tail = request("bytes=-" + (END_HEADER_SIZE + MAX_COMMENT_SIZE));
		byte[] end = readAll(tail.getInputStream());
		tail.disconnect();
		int at = -1;
		// The scan starts at the last spot a whole record fits and moves back, so it finds the
		// record nearest the end; a 100-byte response is first checked at 78.
		for (int i = end.length - END_HEADER_SIZE; i >= 0; i--) {
			if (readInt(end, i) == END_SIGNATURE) {
				at = i;
				break;
			}
		}
		if (at < 0) {
			throw new IOException("not a zip archive: " + url);
		}
		// Offsets 10, 12 and 16 of the end record hold the total entry count, the directory size
		// and the directory's start offset.
		int count = readShort(end, at + 10);
		// The mask reads the 32-bit field as unsigned, so values above 2 GB do not turn negative.
		long directorySize = readInt(end, at + 12) & 0xFFFFFFFFL;
		long directoryOffset = readInt(end, at + 16) & 0xFFFFFFFFL;
		// An empty directory skips the request, for the same zero-length reason as in
		// getInputStream.
		byte[] directory = directorySize == 0 ? new byte[0] : fetch(directoryOffset, directorySize);

		int pos = 0;
		// Each central record is 46 fixed bytes followed by its name, extra field and comment; pos
		// steps over all of them to reach the next record.
		for (int i = 0; i < count; i++) {
			if (readInt(directory, pos) != CENTRAL_SIGNATURE) {
				throw new IOException("bad central directory in " + url);
			}
			int method = readShort(directory, pos + 10);
			long compressedSize = readInt(directory, pos + 20) & 0xFFFFFFFFL;
			long size = readInt(directory, pos + 24) & 0xFFFFFFFFL;
			int nameLength = readShort(directory, pos + 28);
			int extraLength = readShort(directory, pos + 30);
			int commentLength = readShort(directory, pos + 32);
			long localOffset = readInt(directory, pos + 42) & 0xFFFFFFFFL;
			String name = new String(directory, pos + 46, nameLength, NAMES);

			ZipEntry entry = new ZipEntry(name);
			entry.setMethod(method);
			entry.setCompressedSize(compressedSize);
			entry.setSize(size);
			entries.put(name, entry);
			localHeaderOffsets.put(name, localOffset);
			pos += 46 + nameLength + extraLength + commentLength;
		}
	}

	/**
	 * Reads the whole range into memory; a server that sends fewer bytes than asked for is caught
	 * here, not by the caller.
	 */
	private byte[] fetch(long offset, long length) throws IOException {
		InputStream in = open(offset, length);
		try {
			byte[] bytes = readAll(in);
			if (bytes.length != length) {
				throw new IOException("short read from " + url);
			}
			return bytes;
		} finally {
			in.close();
		}
	}

	/** The bytes [offset, offset + length) of the archive, as a stream that ends with them. */
	private InputStream open(long offset, long length) throws IOException {
		// HTTP ranges include both ends: offset 1000 and length 43 ask for "bytes=1000-1042".
		final HttpURLConnection connection = request("bytes=" + offset + "-" + (offset + length - 1));
		// Closing the returned stream also drops its connection, so each opened range owns exactly
		// one connection.
		return new FilterInputStream(connection.getInputStream()) {
			@Override
			public void close() throws IOException {
				super.close();
				connection.disconnect();
			}
		};
	}

	private HttpURLConnection request(String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("Range", range);
		// Asking for identity keeps the transfer uncompressed, so the received byte counts match
		// the archive's own offsets.
		connection.setRequestProperty("Accept-Encoding", "identity");
		int code = connection.getResponseCode();
		// A server that ignores Range answers 200 with the whole file; this is refused rather than
		// read as if it were the range.
		if (code != HttpURLConnection.HTTP_PARTIAL) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for range " + range + " of " + url);
		}
		return connection;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int readShort(byte[] b, int at) {
		// Zip fields are little-endian: the bytes 0x34 0x12 give 0x1234.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	private static int readInt(byte[] b, int at) {
		// The top byte's shift can make the int negative; callers mask the result when they need
		// it unsigned, and signatures are compared as plain ints.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}
}
