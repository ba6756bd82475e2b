package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

class ReadScriptTask implements Runnable {
    final FileBrowser owner;
    private final String url;
    
    ReadScriptTask(final FileBrowser owner, final String url) {
        this.owner = owner;
        this.url = url;
    }
    
    public void run() {
        try {
            // Mode 1 is Connector.READ.
            final FileConnection f = (FileConnection)Connector.open(this.url, 1);
            final InputStream is = f.openInputStream();
            // Decodes with the platform default encoding, one char at a time, until end of stream.
            final InputStreamReader isr = new InputStreamReader(is);
            final StringBuffer strinbuffer = new StringBuffer();
            int info;
            do {
                info = isr.read();
                if (info > -1) {
                    strinbuffer.append((char)info);
                }
            } while (info > -1);
            // Replaced only after a full read. On any exception the old text stays and the error
            // is dropped.
            RecordStorage.scriptText = strinbuffer.toString();
            if (isr != null) {
                isr.close();
            }
        }
        catch (Exception e) {}
        // The editor is created whether or not the read succeeded.
        new ScriptEditor();
    }
}
