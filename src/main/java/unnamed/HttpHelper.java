/*
 * Makes GET, form POST and multipart POST requests with HttpURLConnection and returns the response
 * stream paired with the status code. Every connection comes from openConnection, which first
 * applies the configurer held by ConnectionConfigHolder, if there is one. A 204 gives a null
 * stream; 200, 201 and 202 give the input stream; any other code gives the error stream, which can
 * be null. The multipart methods write the body by hand around a fixed boundary, and
 * postMultipartFiles can decrypt stored files through SecureFileCrypto while sending them. The
 * caller owns the returned stream.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class HttpHelper {

    /**
     * Default timeouts in milliseconds (30 seconds), shared by request, postForm and both
     * multipart methods.
     */
    private static int readTimeoutMs = 30000;

    private static int connectTimeoutMs = 30000;

    public static Pair<InputStream, Integer> request(String url) {
        return requestWithTimeouts(url, readTimeoutMs, connectTimeoutMs);
    }

    /**
     * url.openConnection declares IOException; sneakyThrow rethrows it unchecked so this method
     * needs no throws clause, and the callers' catch (Exception) still catches it. The configurer
     * runs before the callers set their timeouts, so the callers' values override any timeouts it
     * sets.
     */
    public static HttpURLConnection openConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            if(ConnectionConfigHolder.getHttpConfigurer() != null) {
                ConnectionConfigHolder.getHttpConfigurer().configure(connection);
            }
            return connection;
        } catch(Throwable e) {
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }
    }

    public static Pair<InputStream, Integer> requestWithTimeouts(String url, int readTimeout, int connectTimeout) {
        try {
            HttpURLConnection connection = openConnection(new URL(url));
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.setDoInput(true);
            // getResponseCode sends the request, using the default GET method, and blocks until
            // the status arrives.
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return Pair.create(null, responseCode);
            } else {
                InputStream is = null;
                // Only 200, 201 and 202 count as success; for example, 206 or 304 goes to
                // getErrorStream, which returns null when there is no error body.
                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == HttpURLConnection.HTTP_CREATED) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }
                return Pair.create(is, responseCode);
            }
        } catch(Exception e) {
            e.printStackTrace();
            // any failure is reported as a request timeout
            return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
    }

    public static Pair<InputStream, Integer> postForm(String url, Map<String, String> params) {
        return postFormWithTimeouts(url, params, readTimeoutMs, connectTimeoutMs);
    }

    /**
     * Writes params as a percent-encoded query string such as "a=1&b=2" in the request body. With
     * null or empty params, nothing is written before connecting.
     */
    public static Pair<InputStream, Integer> postFormWithTimeouts(String url, Map<String, String> params, int readTimeout, int connectTimeout) {
        try {
            HttpURLConnection httpURLConnection = openConnection(new URL(url));
            httpURLConnection.setReadTimeout(readTimeout);
            httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            if(params != null && params.size() > 0) {
                Uri.Builder builder = new Uri.Builder();
                for(Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String query = builder.build().getEncodedQuery();
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // Closing the writer also closes os, so the body is complete before the response
                // is requested.
                writer.close();
                os.close();
            }
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return Pair.create(null, responseCode);
            } else {
                InputStream is = null;
                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == HttpURLConnection.HTTP_CREATED) {
                    is = httpURLConnection.getInputStream();
                } else {
                    is = httpURLConnection.getErrorStream();
                }
                return Pair.create(is, responseCode);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
    }

    /**
     * params must be non-null. The body is written as a form-data part per entry, then the
     * optional file part, then the closing delimiter.
     */
    public static Pair<InputStream, Integer> postMultipartWithFile(String url, Map<String, String> params, String fileNameParam, byte[] fileData) {
        String boundary = "0xKhTmLbOuNdArY";
        try {
            HttpURLConnection connection = openConnection(new URL(url));
            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);

            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buffer.append("--").append(boundary).append("\r\n");
                buffer.append("Content-Disposition: form-data; ");
                buffer.append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n");
                // writeBytes keeps only the low byte of each char. Re-reading the UTF-8 bytes as
                // ISO-8859-1 makes one char per byte, so the original UTF-8 bytes go out; "é"
                // becomes C3 A9 and is written as those two bytes.
                buffer.append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
            }

            // The boundary in this header must match the one written before each part, or the body
            // cannot be split.
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // No streaming mode is set here, so HttpURLConnection buffers the whole body in memory
            // until the response is requested.
            connection.connect();

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(buffer.toString());

            // With fileData null, only the fields and the closing delimiter are sent. The file
            // part always uses the literal file name and image/jpeg, whatever the bytes are.
            if (fileData != null) {
                StringBuffer fileBuffer = new StringBuffer();
                fileBuffer.append("--").append(boundary).append("\r\n");
                fileBuffer.append("Content-Disposition: form-data; name=\"").append(fileNameParam).append("\"; filename=\"").append("dummy.jpg").append("\"").append("\r\n");
                fileBuffer.append("Content-Type: image/jpeg").append("\r\n");
                fileBuffer.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                outputStream.writeBytes(fileBuffer.toString());
                outputStream.write(fileData);
                outputStream.writeBytes("\r\n");
            }

            // The delimiter with a trailing "--" ends the body and must follow every part.
            outputStream.writeBytes("--" + boundary + "--" + "\r\n");

            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return Pair.create(null, responseCode);
            } else {
                InputStream is = null;
                if (responseCode == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED || connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }
                return Pair.create(is, responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions fall through to here instead of returning inside the catch, with the same
        // null stream and timeout code as the other methods.
        return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
    }

    /**
     * Same body layout as postMultipartWithFile, but files are streamed from disk in 1024-byte
     * reads, so no file is held in memory whole. params and fileArray must be non-null.
     */
    public static Pair<InputStream, Integer> postMultipartFiles(String url, Map<String, String> params, ArrayList<MultipartPart> fileArray) {
        String boundary = "0xKhTmLbOuNdArY";
        try {
            HttpURLConnection connection = openConnection(new URL(url));
            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);

            StringBuilder buffer = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buffer.append("--").append(boundary).append("\r\n");
                buffer.append("Content-Disposition: form-data; ");
                buffer.append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n");
                buffer.append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
            }

            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Chunked mode sends the body as it is written instead of buffering it; it must be set
            // before connect.
            connection.setChunkedStreamingMode(1024);

            connection.connect();

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(buffer.toString());

            for(MultipartPart filePart : fileArray) {
                StringBuilder fileBuffer = new StringBuilder();
                // Parts with an empty path or a missing file are skipped without notice, so the
                // request can carry fewer files than were passed.
                if(!TextUtils.isEmpty(filePart.filePath)) {
                    File file = new File(filePart.filePath);
                    if(!file.exists()) {
                        continue;
                    }
                    fileBuffer.append("--").append(boundary).append("\r\n");
                    // URLEncoder uses form encoding for the file name, so "my file.pdf" is sent as
                    // "my+file.pdf"; the field name is written as given.
                    fileBuffer.append("Content-Disposition: form-data; ").append("name=\"" + filePart.fieldName).append("\"; filename=\"" + URLEncoder.encode(filePart.fileName, "UTF-8") + "\"").append("\r\n");
                    fileBuffer.append("Content-Type: " + filePart.contentType).append("\r\n");
                    fileBuffer.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                    outputStream.writeBytes(fileBuffer.toString());

                    FileInputStream fileInputStream = null;
                    CipherInputStream cipherInputStream = null;
                    try {
                        if (filePart.encrypted) {
                            // encrypted files are decrypted while being streamed
                            fileInputStream = new FileInputStream(file);
                            // A fresh cipher is built for each encrypted file from the master key,
                            // so the server receives plain content.
                            Cipher cipher = SecureFileCrypto.createCipher(SecureFileCrypto.getMasterKey(),
                                    Cipher.DECRYPT_MODE);
                            cipherInputStream = new CipherInputStream(fileInputStream, cipher);

                            BufferedInputStream bufferedInputStream = new BufferedInputStream(cipherInputStream);

                            byte[] buf = new byte[1024];
                            int len = 0;
                            while ((len = bufferedInputStream.read(buf, 0, buf.length)) != -1) {
                                outputStream.write(buf, 0, len);
                            }
                        } else {
                            fileInputStream = new FileInputStream(file);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                            byte[] buf = new byte[1024];
                            int len = 0;
                            while ((len = bufferedInputStream.read(buf, 0, buf.length)) != -1) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrown after the finally block closes the streams; the outer catch
                        // then turns it into the timeout result.
                        throw e;
                    } finally {
                        // Closing the CipherInputStream also closes the FileInputStream under it;
                        // the second close below also covers the plain branch.
                        if (cipherInputStream != null) {
                            try {
                                cipherInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    // The CRLF ends the file's data before the next boundary line.
                    outputStream.writeBytes("\r\n");
                }
            }

            outputStream.writeBytes("--" + boundary + "--" + "\r\n");

            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return Pair.create(null, responseCode);
            } else {
                InputStream is = null;
                if (responseCode == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED || connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }
                return Pair.create(is, responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler allows a checked
        // throwable through. The cast is erased at runtime, so the original throwable is thrown
        // unchanged, and the RuntimeException return type lets callers write "throw".
        throw (T) thrown;
    }

    /**
     * A description of one file for postMultipartFiles, which reads the public fields directly;
     * encrypted selects decryption while sending.
     */
    public static class MultipartPart {
        public String fieldName;
        public String fileName;
        public String contentType;
        public String filePath;
        public boolean encrypted;

        public MultipartPart(String fieldName, String fileName, String contentType, String filePath, boolean encrypted) {
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.contentType = contentType;
            this.filePath = filePath;
            this.encrypted = encrypted;
        }
    }

}
