/*
 * Builds a multipart/form-data request body in memory from FormPart entries, each holding a field
 * name, an optional file name and a String or File value. buildBody writes a leading CRLF. For
 * each non-null part it then writes a boundary line, a Content-Disposition header (plus an
 * octet-stream Content-Type for files), a blank line, the value bytes and a CRLF, and it ends with
 * the closing boundary. getHeaders supplies the matching Content-Type with the same boundary
 * literal, so that literal must change in every place at once.
 */
package com.lorvotor.trial.download;

import com.solmevo.trial.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class MultipartBody {
	/**
	 * Only String and File values are written by toByteArray and buildBody; a value of any other
	 * type gets no content.
	 */
	public static class FormPart {
		private String name;
		private String fileName;
		private String charset = "UTF-8";
		private Object value;

		public FormPart(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public FormPart(String name, String fileName, Object value) {
			this.name = name;
			this.fileName = fileName;
			this.value = value;
		}

		public FormPart(String name, String fileName, Object value, String charset) {
			this.name = name;
			this.fileName = fileName;
			this.value = value;
			this.charset = charset;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getCharset() {
			return charset;
		}

		public void setCharset(String charset) {
			this.charset = charset;
		}
	}

	private static final String CRLF = "\r\n";
	private static final String BOUNDARY_PREFIX = "--";
	private static final String BOUNDARY = "AxKhTmLbOuNdArY12aX";
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Returns null for a null part. It returns an empty array when the value is null or is neither
	 * String nor File. File read errors are logged and swallowed, so an unreadable file gives an
	 * empty or truncated array, not an exception.
	 */
	public static byte[] toByteArray(FormPart part) throws Exception {
		byte result[] = null;
		if (part != null) {
			ByteArrayOutputStream outputStream = null;
			try {
				outputStream = new ByteArrayOutputStream();
				Object partValue = part.getValue();
				if (partValue != null)
					if (partValue instanceof String)
						outputStream.write(((String) partValue).getBytes("UTF-8"));
					else if (partValue instanceof File) {
						BufferedInputStream inputStream = null;
						try {
							byte buffer[] = new byte[2048];
							int bytesRead = 0;
							inputStream = new BufferedInputStream(new FileInputStream((File) partValue));
							while ((bytesRead = inputStream.read(buffer, 0, 2048)) != -1)
								outputStream.write(buffer, 0, bytesRead);
						} catch (Exception exception) {
							Logger.error(exception);
						} finally {
							if (inputStream != null)
								try {
									inputStream.close();
								} catch (Exception exception1) {
									Logger.verbose(exception1);
								}
						}
					}
				outputStream.flush();
				result = outputStream.toByteArray();
			} catch (Exception exception2) {
				Logger.error(exception2);
				throw exception2;
			} finally {
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (Exception exception3) {
						Logger.verbose(exception3);
					}
			}
		}
		return result;
	}

	/**
	 * With null or no parts the result is just CRLF followed by the closing delimiter. A non-null
	 * part whose value is null still writes its boundary line but no headers or content. Example:
	 * a part named "a" with value "1" gives the boundary line, then Content-Disposition:
	 * form-data; name="a", then CRLF CRLF, then "1" and CRLF.
	 */
	public static byte[] buildBody(FormPart... parts) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write("\r\n".getBytes("UTF-8"));
			if (parts != null && parts.length > 0) {
				FormPart part;
				for (int i = 0; i < parts.length; i++) {
					part = parts[i];
					if (part != null) {
						writeBoundary(outputStream);
						Object partValue = part.getValue();
						if (partValue != null)
							if (partValue instanceof String) {
								outputStream.write(("Content-Disposition: form-data; name=\"" + part.getName() + "\"")
										.getBytes("UTF-8"));
								writeHeaderEnd(outputStream);
								outputStream.write(((String) partValue).getBytes("UTF-8"));
								outputStream.write("\r\n".getBytes("UTF-8"));
							} else if (partValue instanceof File) {
								outputStream.write(("Content-Disposition: form-data; name=\"" + part.getName()
										+ "\";filename=\"" + part.getFileName() + "\"").getBytes("UTF-8"));
								outputStream.write("\r\n".getBytes("UTF-8"));
								outputStream.write("Content-Type: application/octet-stream".getBytes("UTF-8"));
								writeHeaderEnd(outputStream);
								BufferedInputStream inputStream = null;
								try {
									inputStream = new BufferedInputStream(new FileInputStream((File) partValue));
									int bytesRead = 0;
									byte buffer[] = new byte[2048];
									while ((bytesRead = inputStream.read(buffer, 0, 2048)) != -1)
										outputStream.write(buffer, 0, bytesRead);
								} catch (Exception exception) {
									Logger.error(exception);
								} finally {
									if (inputStream != null)
										try {
											inputStream.close();
										} catch (Exception exception1) {
											Logger.verbose(exception1);
										}
								}
								outputStream.write("\r\n".getBytes("UTF-8"));
							}
					}
				}

			}
			// The closing delimiter is the boundary with "--" on both sides, which marks the end
			// of the multipart body.
			outputStream.write("--".getBytes("UTF-8"));
			outputStream.write("AxKhTmLbOuNdArY12aX".getBytes("UTF-8"));
			outputStream.write("--".getBytes("UTF-8"));
			outputStream.write("\r\n".getBytes("UTF-8"));
			outputStream.flush();
			byte result[] = outputStream.toByteArray();
			return result;
		} catch (Exception exception2) {
			Logger.error(exception2);
			throw exception2;
		} finally {
			outputStream.close();
		}
	}

	/**
	 * The boundary in this Content-Type must match the literal that writeBoundary and buildBody
	 * write, or the receiver cannot split the parts.
	 */
	public static HashMap<String, Object> getHeaders() {
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("Connection", "Keep-Alive");
		headers.put("Content-Type", (new StringBuilder())
				.append("multipart/form-data;boundary=")
				.append("AxKhTmLbOuNdArY12aX")
				.toString());
		return headers;
	}

	private static void writeBoundary(ByteArrayOutputStream outputStream) throws Exception {
		outputStream.write("--".getBytes("UTF-8"));
		outputStream.write("AxKhTmLbOuNdArY12aX".getBytes("UTF-8"));
		outputStream.write("\r\n".getBytes("UTF-8"));
	}

	/**
	 * The first CRLF ends the last header line and the second adds the blank line that separates
	 * headers from content.
	 */
	private static void writeHeaderEnd(ByteArrayOutputStream outputStream) throws Exception {
		outputStream.write("\r\n".getBytes("UTF-8"));
		outputStream.write("\r\n".getBytes("UTF-8"));
	}
}
