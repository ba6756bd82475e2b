/*
 * A full-screen editor for the shared script text, shown as soon as it is built. Its commands
 * confirm, import or export a text file through FileBrowser, load from or save to the record
 * store, or clear the box. Each command first copies the box contents into
 * RecordStorage.scriptText, so every action works on the current edit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ScriptEditor extends TextBox implements CommandListener {

    private final Command okCommand = new Command ("确定", Command.OK, 1);
    private final Command importTxtCommand = new Command ("导入TXT", Command.SCREEN, 1);
    private final Command exportTxtCommand = new Command ("导出TXT", Command.SCREEN, 2);
    private final Command importRmsCommand = new Command ("导入RMS", Command.SCREEN, 3);
    private final Command exportRmsCommand = new Command ("导出RMS", Command.SCREEN, 4);
    private final Command clearCommand = new Command ("清空输入", Command.BACK, 1);

    public ScriptEditor() {

        // Opens with the stored script text and holds at most 8888 characters.
        // RecordStorage.display must already be set by the two-argument RecordStorage constructor.
        super("脚本", RecordStorage.scriptText, 8888, TextField.ANY);

        addCommand(this.okCommand);
        addCommand(this.importTxtCommand);
        addCommand(this.exportTxtCommand);
        addCommand(this.importRmsCommand);
        addCommand(this.exportRmsCommand);
        addCommand(this.clearCommand);
        setCommandListener(this);

        RecordStorage.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        RecordStorage.scriptText = getString();

        if (command == this.okCommand) {
            // Returns to the screen kept in ScriptSettingsForm.previousScreen and then clears that
            // reference.
            RecordStorage.display.setCurrent(ScriptSettingsForm.previousScreen);
            ScriptSettingsForm.previousScreen = null;

        } else if (command == this.importTxtCommand) {
            new FileBrowser(RecordStorage.display, RecordStorage.midlet, 1);

        } else if (command == this.exportTxtCommand) {
            new FileBrowser(RecordStorage.display, RecordStorage.midlet, 2);

        } else if (command == this.importRmsCommand) {
            RecordStorage recordStorage = new RecordStorage();
            // Reloading replaces the text just copied from the box. An empty store resets it to
            // "", and the box then shows the result.
            recordStorage.loadRecord("zfzdr", 1);
            setString(RecordStorage.scriptText);

        } else if (command == this.exportRmsCommand) {
            RecordStorage recordStorage = new RecordStorage();
            // Saves the text that was copied from the box at the top of this method.
            recordStorage.saveRecord("zfzdr", 1);

        } else if (command == this.clearCommand) {
            setString("");
        }

        // Runs after every command, including unmatched ones.
        System.gc(); //请求垃圾收集器的惰性工作
    }
}
