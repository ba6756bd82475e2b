/*
 * Runs a script through the file browser both ways on the emulator's file system under Host.HOME:
 * exported as script.txt, then loaded back from another file. Mode 2 writes
 * RecordStorage.scriptText into the chosen directory, and mode 1 reads a chosen file into it. The
 * browser fills its list on its own thread, so each step waits with Host.await for the list, file
 * or text it expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class FileBrowserTest {
    private static String read(File file) throws Exception {
        byte[] bytes = new byte[(int) file.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    @Test
    public void scriptIsExportedAsScriptTxtAndImportedBack() throws Exception {
        Host.start();
        // Directory e of the emulated file system; the old export is deleted so the later length
        // check sees only this run's file.
        final File root = new File(Host.HOME, ".microemulator/filesystem/e");
        root.mkdirs();
        final File exported = new File(root, "script.txt");
        exported.delete();

        RecordStorage.scriptText = "53@100|200,54@50|0";
        // More than one entry means the list of roots has been read.
        final FileBrowser export = new FileBrowser(RecordStorage.display, RecordStorage.midlet, 2);
        Host.await(new Host.Condition() {
            public boolean holds() {
                return export.size() > 1;
            }
        });
        FileBrowser.enterDirectory(export, "e/");
        Host.await(new Host.Condition() {
            public boolean holds() {
                return "e/".equals(export.getTitle()) && export.size() > 0;
            }
        });
        // The list is filled on the browser's own thread: let it finish before choosing.
        Thread.sleep(300);
        // OK in the export browser writes scriptText to script.txt in the directory now shown.
        export.commandAction(FileBrowser.okCommand, export);
        Host.await(new Host.Condition() {
            public boolean holds() throws Exception {
                return exported.length() > 0;
            }
        });
        assertEquals("53@100|200,54@50|0", read(exported));

        // A second file with a different script, so the import shows it changed scriptText.
        FileOutputStream out = new FileOutputStream(new File(root, "walk.txt"));
        out.write("52@300|0".getBytes("UTF-8"));
        out.close();
        final FileBrowser open = new FileBrowser(RecordStorage.display, RecordStorage.midlet, 1);
        FileBrowser.enterDirectory(open, "e/");
        Host.await(new Host.Condition() {
            public boolean holds() {
                // The list can be refilled while it is searched, so an index that is gone is
                // treated as not found yet and the wait goes on.
                try {
                    for (int i = 0; i < open.size(); i++) {
                        if (open.getString(i).equals("walk.txt")) {
                            open.setSelectedIndex(i, true);
                            return true;
                        }
                    }
                } catch (IndexOutOfBoundsException refilling) {
                }
                return false;
            }
        });
        // Select loads the chosen file; the wait ends once its text is in scriptText.
        open.commandAction(FileBrowser.selectCommand, open);
        Host.await(new Host.Condition() {
            public boolean holds() {
                return "52@300|0".equals(RecordStorage.scriptText);
            }
        });
        assertEquals("52@300|0", RecordStorage.scriptText);
    }
}
