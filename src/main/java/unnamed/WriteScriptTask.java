package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

class WriteScriptTask implements Runnable {
    private final String url;
    final FileBrowser owner;
    
    WriteScriptTask(final FileBrowser owner, final String sourceUrl) {
        this.owner = owner;
        this.url = sourceUrl;
    }
    
    public void run() {
        // Encodes with the platform default encoding.
        final byte[] b = RecordStorage.scriptText.getBytes();
        try {
            FileConnection fc = null;
            // Mode 3 is Connector.READ_WRITE, which create() requires for a missing file.
            final FileConnection fc2 = (FileConnection)Connector.open(this.url, 3);
            fc = fc2;
            if (fc.exists()) {
                // An existing file is written starting at offset 0.
                final OutputStream dos = fc.openOutputStream(0L);
                dos.write(b, 0, b.length);
                dos.close();
                fc.close();
            }
            else {
                fc.create();
                final OutputStream dos = fc.openOutputStream();
                dos.write(b, 0, b.length);
                dos.close();
                fc.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returns to the screen that was current before the browser, even if the write failed.
        FileBrowser.getDisplay(this.owner).setCurrent(FileBrowser.getPrevious(this.owner));
    }
}
