package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class WriteScriptTask implements Runnable {
    private final String url;
    final FileBrowser owner;
    
    WriteScriptTask(final FileBrowser owner, final String url) {
        this.owner = owner;
        this.url = url;
    }
    
    public void run() {
        // Encodes with the platform default encoding.
        final byte[] bytes = RecordStorage.scriptText.getBytes();
        FileConnection fc = null;
        OutputStream out = null;
        try {
            // create() requires READ_WRITE for a missing file.
            fc = (FileConnection)Connector.open(this.url, Connector.READ_WRITE);
            if (fc.exists()) {
                // An existing file is emptied, then written starting at offset 0, so no tail of a
                // longer old script stays behind.
                fc.truncate(0L);
                out = fc.openOutputStream(0L);
                out.write(bytes, 0, bytes.length);
                out.close();
                fc.close();
            }
            else {
                fc.create();
                out = fc.openOutputStream();
                out.write(bytes, 0, bytes.length);
                out.close();
                fc.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) {
                    out.close();
                }
                if (fc != null) {
                    fc.close();
                }
            }
            catch (Exception e2) {}
            // A failed write is reported and the browser shown again.
            final Alert alert = new Alert("错误", "保存文件失败!", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
            return;
        }
        // Returns to the screen that was current before the browser.
        FileBrowser.getDisplay(this.owner).setCurrent(FileBrowser.getPrevious(this.owner));
    }
}
