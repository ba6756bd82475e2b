/*
 * Acts on the chosen entry on a worker thread. Directories and ".." are navigated in any mode. In
 * mode 1, files ending in .txt or .TXT are read as scripts and other files raise an alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class OpenTask implements Runnable {
    final FileBrowser owner;
    
    OpenTask(final FileBrowser owner) {
        this.owner = owner;
    }
    
    public void run() {
        if (FileBrowser.getSelectedName(this.owner).endsWith("/") || FileBrowser.getSelectedName(this.owner).equals("..")) {
            FileBrowser.enterDirectory(this.owner, FileBrowser.getSelectedName(this.owner));
        }
        else if (FileBrowser.getMode(this.owner) == 1) {
            if (FileBrowser.getSelectedName(this.owner).endsWith(".txt") || FileBrowser.getSelectedName(this.owner).endsWith(".TXT")) {
                FileBrowser.readScript(this.owner);
            }
            else {
                final Alert alert = new Alert("错误", "非脚本文件!", null, AlertType.ERROR);
                alert.setTimeout(1500);
                // The alert lasts 1.5 seconds and then returns to the browser. In modes other than
                // 1, choosing a file does nothing.
                FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
            }
        }
    }
}
