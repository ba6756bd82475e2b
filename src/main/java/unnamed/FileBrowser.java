/*
 * Browses the device file system through a JSR-75 FileConnection, shown as an implicit List. Every
 * listing and file action runs on a new worker thread: ReloadTask lists the directory, OpenTask
 * handles a chosen entry, and the read and write tasks move script text between a file and
 * RecordStorage.scriptText. Those tasks reach this object's private state through the static
 * accessors. The UI thread stores selectedName before it starts a worker that reads it. Mode 1
 * opens .txt scripts; mode 2 adds a command that saves the current script into the directory being
 * shown.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class FileBrowser extends List implements CommandListener {
    /**
     * The selection command is set as the list's select command, so choosing an item fires it; the
     * static block creates all three commands.
     */
    public static final Command selectCommand;
    public static final Command okCommand;
    public static final Command backCommand;
    private String currentPath;
    private Display display;
    /**
     * This is the screen that was current when the browser was built. Back, and a successful save,
     * return to it.
     */
    private Displayable previous;
    /**
     * Written on the UI thread in commandAction and read later by the worker tasks.
     */
    private String selectedName;
    /**
     * When this is null, populateList uses currentPath as the title, so the title follows
     * navigation.
     */
    private String title;
    /**
     * Files must contain this substring to be listed; null lists every file.
     */
    private String fileFilter = null;
    private static final String PARENT_DIR = "..";
    private static final String ROOT = "/";
    private static final String SEPARATOR = "/";
    private static final char SEPARATOR_CHAR = '/';
    /**
     * In mode 1, choosing a .txt file reads it. In mode 2, okCommand is added to save. Any other
     * value only browses.
     */
    private int mode;
    
    public FileBrowser(final Display display, final MIDlet parent, final int mode) {
        // An IMPLICIT list, so choosing an item fires the select command.
        super("文件浏览器", List.IMPLICIT);
        this.mode = mode;
        this.currentPath = "/";
        this.display = display;
        // The screen to return to must be current when the constructor runs.
        this.previous = this.display.getCurrent();
        if (this.mode == 2) {
            this.addCommand(FileBrowser.okCommand);
        }
        this.addCommand(FileBrowser.backCommand);
        super.setCommandListener(this);
        this.setSelectCommand(FileBrowser.selectCommand);
        try {
            // The connection is closed at once and any exception ignored.
            Connector.open("file:///x/x.x").close();
        }
        catch (Exception ex) {}
        // The list is filled and shown only when the ReloadTask thread finishes.
        this.refresh();
    }
    
    private void refresh() {
        new Thread(new ReloadTask(this)).start();
    }
    
    public void commandAction(final Command cmd, final Displayable disp) {
        if (cmd.equals(FileBrowser.selectCommand)) {
            final List list = (List)disp;
            // The chosen name is captured here, before OpenTask starts on its own thread.
            this.selectedName = list.getString(list.getSelectedIndex());
            new Thread(new OpenTask(this)).start();
        }
        else if (cmd.equals(FileBrowser.backCommand)) {
            this.display.setCurrent(this.previous);
        }
        else if (cmd.equals(FileBrowser.okCommand)) {
            final List list = (List)disp;
            this.selectedName = list.getString(list.getSelectedIndex());
            // okCommand saves to script.txt in the current directory; the selected name is stored
            // but not used by writeScript.
            new Thread(new LoadSelectedTask(this)).start();
        }
    }
    
    public void setTitle(final String title) {
        // A non-null title stops populateList from replacing the title with the path.
        super.setTitle(this.title = title);
    }
    
    private void populateList() {
        if (this.title == null) {
            super.setTitle(this.currentPath);
        }
        Enumeration entries = null;
        FileConnection fc = null;
        // The list is rebuilt from scratch, and ".." is always added as the first item.
        this.deleteAll();
        if (this.currentPath.equals("/")) {
            this.append("..", null);
            // At the root, the entries are file system root names. Choosing ".." here does
            // nothing, because enterDirectory ignores it.
            entries = FileSystemRegistry.listRoots();
        }
        else {
            try {
                fc = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(this.currentPath).toString());
                entries = fc.list();
            }
            catch (IOException ex) {}
            this.append("..", null);
        }
        if (entries == null) {
            if (fc != null) {
                try {
                    fc.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        while (entries.hasMoreElements()) {
            final String entry = (String)entries.nextElement();
            // directories are always listed, files only when they match the filter
            if (entry.charAt(entry.length() - 1) == '/') {
                this.append(entry, null);
            }
            else {
                // The filter matches anywhere in the name: with ".txt", "a.txt" and "a.txt.bak"
                // both pass, while "a.TXT" does not.
                if (this.fileFilter != null && entry.indexOf(this.fileFilter) <= -1) {
                    continue;
                }
                this.append(entry, null);
            }
        }
        if (fc != null) {
            try {
                fc.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void enterDirectory(final String entry) {
        if (this.currentPath.equals("/")) {
            if (entry.equals("..")) {
                return;
            }
            this.currentPath = entry;
        }
        else if (entry.equals("..")) {
            // The search starts before the trailing '/'. From "E:/music/" (length 9) it scans back
            // from index 7, finds '/' at index 2 and gives "E:/". From "E:/" nothing is found, so
            // the path returns to the root.
            final int end = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
            if (end != -1) {
                this.currentPath = this.currentPath.substring(0, end + 1);
            }
            else {
                this.currentPath = "/";
            }
        }
        else {
            // For example, "E:/" plus "music/" gives "E:/music/".
            this.currentPath = new StringBuffer().append(this.currentPath).append(entry).toString();
        }
        this.refresh();
    }
    
    public void setFilter(final String fileFilter) {
        this.fileFilter = fileFilter;
    }
    
    private void readScript() {
        final String url = new StringBuffer().append("file:///").append(this.currentPath).append(this.selectedName).toString();
        System.out.println(url);
        new Thread(new ReadScriptTask(this, url)).start();
    }
    
    private void writeScript() {
        // The file name is fixed as script.txt, whichever item is selected.
        final String url = new StringBuffer().append("file:///").append(this.currentPath).append("script.txt").toString();
        System.out.println(url);
        new Thread(new WriteScriptTask(this, url)).start();
    }
    
    /**
     * These static accessors let the task classes reach the browser's private members.
     */
    static void reloadList(final FileBrowser browser) {
        browser.populateList();
    }
    
    static Display getDisplay(final FileBrowser browser) {
        return browser.display;
    }
    
    static String getSelectedName(final FileBrowser browser) {
        return browser.selectedName;
    }
    
    static void enterDirectory(final FileBrowser browser, final String entry) {
        browser.enterDirectory(entry);
    }
    
    static int getMode(final FileBrowser owner) {
        return owner.mode;
    }
    
    static void readScript(final FileBrowser browser) {
        browser.readScript();
    }
    
    static void writeScript(final FileBrowser browser) {
        browser.writeScript();
    }
    
    static String getCurrentPath(final FileBrowser fileBrowser) {
        return fileBrowser.currentPath;
    }
    
    static Displayable getPrevious(final FileBrowser browser) {
        return browser.previous;
    }
    
    static {
        selectCommand = new Command("选择", Command.OK, 1);
        okCommand = new Command("确定", Command.SCREEN, 1);
        backCommand = new Command("返回", Command.BACK, 1);
    }
}
