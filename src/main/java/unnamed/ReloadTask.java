/*
 * Worker started by every refresh. It lists the current directory and then shows the browser. A
 * SecurityException gets a permission alert, and any other exception gets an alert that the folder
 * can't be opened; both alerts last two seconds and then return to the browser.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class ReloadTask implements Runnable {
    final FileBrowser owner;
    
    ReloadTask(final FileBrowser owner) {
        this.owner = owner;
    }
    
    public void run() {
        try {
            FileBrowser.reloadList(this.owner);
            FileBrowser.getDisplay(this.owner).setCurrent(this.owner);
        }
        catch (SecurityException e) {
            final Alert alert = new Alert("错误", "您没有权限访问此文件或文件夹!", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
        }
        catch (Exception e) {
            e.printStackTrace();
            final Alert alert = new Alert("错误", "无法打开此文件夹!", null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.owner).setCurrent(alert, this.owner);
        }
    }
}
