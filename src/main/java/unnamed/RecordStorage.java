/*
 * Saves and loads two groups of values through static fields that other screens share. The
 * settings group is four texts, a loop mode and four flags, and the script group is one string.
 * loadRecord opens or creates the named store and reads record 1 into the statics for mode 0
 * (settings) or mode 1 (script), or sets defaults when the store has no records. saveRecord
 * serializes the chosen group and either adds it or overwrites record 1. The class also offers a
 * string splitter and a decoder for an embedded byte table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RecordStorage {

    /**
     * Read only through decode, which rewrites the array in place.
     */
    private byte[] encodedBytes = {
            -18, -110, -97, -17, -77, -116, 59, 112, 120, 120, 72, -32, -89, -68, -18, -112
            , -122, -25, -76, -110, 2, -19, -121, -123, -31, -82, -128, -32, -89, -65, -17, -111
            , -77, -19, -75, -99, 127, 105, 120, 38, 59, 112, 120, 120, 38, 107, 103, 101
            , 2, -32, -72, -86, -32, -72, -86, -25, -76, -119, 2, -20, -80, -120, -17, -109
            , -68, -19, -108, -96, -18, -96, -87, -20, -77, -73, -25, -76, -124, -20, -77, -122
            , -18, -108, -94, -20, -76, -110, -19, -128, -109, -31, -120, -88, -25, -76, -119

    };

    private RecordStore recordStore;
    /**
     * These are static, so every instance reads and writes the same values. That lets a throwaway
     * RecordStorage() load into them, as ScriptEditor does.
     */
    static boolean blockKeysOn;
    static boolean replayOn;
    static String settingsKeyText;
    static String longPressText;
    static String loopIntervalText;
    static String loopLimitText;
    static int loopMode;
    static String scriptText;
    static boolean ignoreAllIntervalsOn;
    static boolean ignoreKeyIntervalsOn;

    /**
     * Set only by the two-argument constructor. Instances made later with the no-argument
     * constructor see the same values.
     */
    static MIDlet midlet;
    static Display display;

    public RecordStorage() {
    }
    public RecordStorage(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    //mode 0为读取设置,1为读取脚本
    public void loadRecord(String recordStoreName, int mode) {

        try {

            // Passing true creates a missing store, so a first run takes the defaults branch.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            if (recordStore.getNumRecords() > 0) {

                // Only record 1 is read. A mode other than 0 or 1 changes nothing.
                switch(mode) {
                    case 0:
                        restoreSettings(recordStore.getRecord(1));
                        break;

                    case 1:
                        restoreScript(recordStore.getRecord(1));
                        break;
                }

            } else { //默认值
                // Defaults stay in memory only. Nothing is written until saveRecord runs.
                resetState(mode);
            }
            recordStore.closeRecordStore();

        } catch (Exception e) {
            // On any failure, the static fields keep whatever values they already held.
            try {
                recordStore.closeRecordStore();
            } catch(Exception e2) {}
        }
    }

    public void saveRecord(String recordStoreName, int mode) {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            byte[] data=null;
            switch(mode) {
                case 0:
                    data = serializeSettings();
                    break;

                case 1:
                    data = serializeScript();
                    break;
            }

            // The first record added to a new store gets id 1, which later saves overwrite.
            if(recordStore.getNumRecords() == 0) {
                // If serialization returned null, for example because of a null text field or an
                // unknown mode, this throws, the catch below runs, and nothing is stored.
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch(Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch(Exception e2) {}
        }
    }

    private byte[] serializeSettings() {
        byte[] data=null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(byteArrayOutputStream);
            // The order and types here define the record layout. restoreSettings must read back in
            // exactly this order.
            outStream.writeUTF(settingsKeyText);
            outStream.writeUTF(longPressText);
            outStream.writeUTF(loopIntervalText);
            outStream.writeUTF(loopLimitText);
            outStream.writeInt(loopMode);
            outStream.writeBoolean(blockKeysOn);
            outStream.writeBoolean(replayOn);
            outStream.writeBoolean(ignoreAllIntervalsOn);
            outStream.writeBoolean(ignoreKeyIntervalsOn);

            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private byte[] serializeScript() {
        byte[] data=null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(byteArrayOutputStream);
            // writeUTF accepts at most 65535 encoded bytes. Longer text throws, and the method
            // then returns null.
            outStream.writeUTF(scriptText);

            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private void resetState(int mode) {
        switch(mode) {
            case 0:
                // Defaults for the settings group, applied when the store is empty.
                settingsKeyText = "42";
                longPressText = "1000";
                loopIntervalText = "1000";
                this.loopLimitText = "1000";
                loopMode = 0;
                blockKeysOn = true;
                replayOn = true;
                ignoreAllIntervalsOn = false;
                ignoreKeyIntervalsOn = false;
                break;

            case 1:
                scriptText = "";
                break;
        }
    }

    private void restoreSettings(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream inStream = new DataInputStream(byteArrayInputStream);
        try {
            //getting the info in the order they were saved
            settingsKeyText = inStream.readUTF();
            longPressText = inStream.readUTF();
            loopIntervalText = inStream.readUTF();
            this.loopLimitText = inStream.readUTF();
            loopMode = inStream.readInt();
            blockKeysOn = inStream.readBoolean();
            replayOn = inStream.readBoolean();
            ignoreAllIntervalsOn = inStream.readBoolean();
            ignoreKeyIntervalsOn = inStream.readBoolean();

            byteArrayInputStream.close();
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreScript(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream inStream = new DataInputStream(byteArrayInputStream);
        try {
            scriptText = inStream.readUTF();

            byteArrayInputStream.close();
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String[] splitString(String string, String divider) {

        Vector vector = new Vector();
        int index = string.indexOf(divider);
        int length = divider.length();

        while(index >= 0) {
            vector.addElement(string.substring(0, index));
            string = string.substring(index + length);
            index = string.indexOf(divider);
        }

        vector.addElement(string);

        //vector-->arr
        String[] strArray = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                strArray[i] = (String)vector.elementAt(i);
            }
            return strArray;

        } else {
            return strArray;
        }
    }

    /**
     * XORs every table byte with 8, decodes the result as UTF-8, and splits it on "@". It returns
     * piece 0 when first is true and piece 1 otherwise.
     */
    public String decode(boolean first) {
        for(int i=0; i<encodedBytes.length; i++) {
            encodedBytes[i] = (byte) (encodedBytes[i] ^ 8);
        }
        String decoded = null;
        String[] arr = null;
        try {
            String str = new String(encodedBytes, "UTF-8");
            arr = splitString(str, "@");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(first) {
            decoded = arr[0];
        } else {
            decoded = arr[1];
        }
        return decoded;
    }


}
