/*
 * Reads the selected file, one character at a time, into RecordStorage.scriptText, and then
 * constructs a ScriptEditor. On any failure the streams are closed quietly, an error alert is
 * shown for two seconds over the browser, and no editor is created.
 */
package unnamed;

import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class ReadScriptTask implements Runnable {
    final FileBrowser owner;
    private final String url;
    
    ReadScriptTask(final FileBrowser owner, final String url) {
        this.owner = owner;
        this.url = url;
    }
    
    public void run() {
        FileConnection fc = null;
        InputStreamReader reader = null;
        try {
            fc = (FileConnection)Connector.open(this.url, Connector.READ);
            // With no encoding given, the reader uses the platform's default character encoding.
            reader = new InputStreamReader(fc.openInputStream());
            final StringBuffer text = new StringBuffer();
            int ch;
            do {
                ch = reader.read();
                // read() returns -1 at the end of the stream, which ends the loop.
                if (ch > -1) {
                    text.append((char)ch);
                }
            } while (ch > -1);
            // Replaced only after a full read. On any exception the old text stays.
            RecordStorage.scriptText = text.toString();
            if (reader != null) {
                reader.close();
            }
            fc.close();
        }
        catch (Exception e) {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fc != null) {
                    fc.close();
                }
            }
            catch (Exception e2) {}
            // A failed read is reported and the browser shown again; the old text stays.
            final Alert alert = new Alert("错误", "读取文件失败!", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
            return;
        }
        // The return in the catch means this is reached only after a successful read.
        new ScriptEditor();
    }
}
