package com.adventnet.wms.servercommon.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileUtil {

	/** Loads a properties file; a missing or unreadable file throws. */
	public static Properties getFileAsProperties(String filePath) throws IOException {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(filePath)) {
			props.load(is);
		}
		return props;
	}

	public static InputStream getInputStream(String filePath) throws IOException {
		return new BufferedInputStream(new FileInputStream(filePath));
	}

	/**
	 * Copies everything from is to os in chunks of bufferSize bytes, then closes both streams.
	 * Returns the number of bytes copied.
	 */
	public static long fileTransfer(InputStream is, OutputStream os, int bufferSize) throws IOException {
		long copied = 0;
		try {
			byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				copied += n;
			}
			os.flush();
		} finally {
			try {
				is.close();
			} finally {
				os.close();
			}
		}
		return copied;
	}
}
