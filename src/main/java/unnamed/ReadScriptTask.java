package unnamed;

import java.io.InputStream;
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
        FileConnection f = null;
        InputStreamReader isr = null;
        try {
            // Mode 1 is Connector.READ.
            f = (FileConnection)Connector.open(this.url, 1);
            final InputStream is = f.openInputStream();
            // Decodes with the platform default encoding, one char at a time, until end of stream.
            isr = new InputStreamReader(is);
            final StringBuffer strinbuffer = new StringBuffer();
            int info;
            do {
                info = isr.read();
                if (info > -1) {
                    strinbuffer.append((char)info);
                }
            } while (info > -1);
            // Replaced only after a full read. On any exception the old text stays.
            RecordStorage.scriptText = strinbuffer.toString();
            if (isr != null) {
                isr.close();
            }
            f.close();
        }
        catch (Exception e) {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (f != null) {
                    f.close();
                }
            }
            catch (Exception e2) {}
            // A failed read is reported and the browser shown again; the old text stays.
            final Alert alert = new Alert("错误", "读取文件失败!", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
            return;
        }
        new ScriptEditor();
    }
}
