/*
 * Builds and sends a multipart/form-data POST. The constructor opens the connection and its body
 * stream, addFormField and addFilePart append parts, and finish closes the body and reads the
 * reply. Calls must come in that order, because no part can be written after finish closes the
 * writer. Text goes through the PrintWriter and file bytes go straight to the raw stream, so the
 * writer is flushed around each raw write to keep them in sequence.
 */
package app.ads;

import app.popup.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUtility {

    private final String boundary;

    private HttpURLConnection connection;

    private String charset;

    private OutputStream outputStream;

    private PrintWriter writer;

    public MultipartUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        // The boundary takes the form ===<current millis>===, and it must not occur inside any
        // part's content.
        this.boundary = "===" + System.currentTimeMillis() + "===";
        this.connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        this.connection.setRequestProperty("User-Agent", "CodeJava Agent");
        this.connection.setRequestProperty("Test", "Bonjour");
        // getOutputStream connects, so every request property must be set above this line.
        this.outputStream = this.connection.getOutputStream();
        // Autoflush acts only on println, printf and format, not on append, so each method calls
        // flush itself.
        this.writer = new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        String name = file.getName();
        this.writer.append("--" + this.boundary).append("\r\n");
        this.writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + name + "\"").append("\r\n");
        this.writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(name)).append("\r\n");
        this.writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        this.writer.append("\r\n");
        // Flushing here puts the part headers on the wire before the raw file bytes.
        this.writer.flush();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The file is copied in 4096-byte chunks. read returns -1 at end of file, and a short
            // final read writes only bytesRead bytes.
            byte[] buffer = new byte[4096];
            while (true) {
                int bytesRead = fileInputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                } else {
                    this.outputStream.write(buffer, 0, bytesRead);
                }
            }
            this.outputStream.flush();
        }
        this.writer.append("\r\n");
        this.writer.flush();
    }

    public void addFormField(String name, String value) {
        this.writer.append("--" + this.boundary).append("\r\n");
        this.writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        this.writer.append("Content-Type: text/plain; charset=" + this.charset).append("\r\n");
        this.writer.append("\r\n");
        this.writer.append(value).append("\r\n");
        this.writer.flush();
    }

    /**
     * Writes a name: value line into the body at the current position, not into the connection's
     * HTTP headers.
     */
    public void addHeaderField(String name, String value) {
        this.writer.append(name + ": " + value).append("\r\n");
        this.writer.flush();
    }

    public List<String> finish() throws IOException {
        addFormField("thelast", "x");
        ArrayList arrayList = new ArrayList();
        this.writer.append("\r\n").flush();
        this.writer.append("--" + this.boundary + "--").append("\r\n");
        this.writer.close();
        int responseCode = this.connection.getResponseCode();
        // Only 200 counts as success. Any other code, including other 2xx codes, is logged and
        // thrown as an IOException.
        if (responseCode == 200) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        arrayList.add(line);
                    } else {
                        bufferedReader.close();
                        break;
                    }
                }
            } catch (IOException e) {
                // A read error is logged rather than thrown, and the lines gathered before it are
                // still returned.
                AppUtils.log("Multipart Utility: Exception: " + e.getLocalizedMessage());
            }
            this.connection.disconnect();
            return arrayList;
        }
        AppUtils.log("Multipart Utility: Server Error " + responseCode);
        throw new IOException("Server returned non-OK status: " + responseCode);
    }
}
