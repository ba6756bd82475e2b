/*
 * Builds an LCDUI form for script settings held in static RecordStorage fields: set key,
 * long-press time, loop interval, four option flags, loop mode and loop limit. The constructor
 * fills every item from those fields and makes the form current. Every command first copies all
 * items back into RecordStorage. OK then returns to RecorderCanvas.previousDisplay and saves a
 * record, while the edit and key test commands open a ScriptEditor or a KeyDisplayCanvas with this
 * form kept in previousScreen. Changing the loop mode relabels the limit field.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Client script/settings form.
public class ScriptSettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * Numeric fields start from the stored text. The TextField constructor throws
     * IllegalArgumentException if that text is not numeric or is longer than the maximum size (5
     * or 10).
     */
    private TextField keyField = new TextField("设置键", RecordStorage.settingsKeyText, 5, TextField.NUMERIC);
    private TextField longPressField = new TextField("运行/录制(长按设置键时间)", RecordStorage.longPressText, 5, TextField.NUMERIC);
    private TextField loopIntervalField = new TextField("", RecordStorage.loopIntervalText, 10, TextField.NUMERIC);
    private TextField loopLimitField = new TextField("", RecordStorage.loopLimitText, 10, TextField.NUMERIC);
    private ChoiceGroup advancedOptions = new ChoiceGroup("高级设置", Choice.MULTIPLE, new String[]{"运行屏蔽按键", "运行(不选中为录制)", "忽略所有间隔", "忽略按键间隔"}, null);
    /**
     * Exclusive choice; its three modes are appended in the constructor before any selection is
     * set.
     */
    private ChoiceGroup loopModeGroup = new ChoiceGroup("其他设置", Choice.EXCLUSIVE);
    private StringItem scriptEditItem;
    private StringItem keyTestItem;

    private final Command okCommand;
    private final Command editCommand = new Command("脚本编辑", Command.OK, 0);
    private final Command keyTestCommand = new Command("键值测试", Command.OK, 0);
    static Displayable previousScreen;


    public ScriptSettingsForm() {
        super((new RecordStorage()).decode(true));

        this.loopModeGroup.append("无限循环", null);
        this.loopModeGroup.append("时间循环", null);
        this.loopModeGroup.append("次数循环", null);
        this.scriptEditItem = new StringItem(null, "脚本编辑", StringItem.BUTTON);
        this.keyTestItem = new StringItem(null, "键值测试", StringItem.BUTTON);
        this.okCommand = new Command("确定", Command.SCREEN, 0);

        this.append(this.keyField);
        this.append(this.longPressField);
        this.append("脚本循环间隔(ms)");
        this.append(this.loopIntervalField);
        this.append(this.advancedOptions);

        // Option indexes 0-3 map to blockKeysOn, replayOn, ignoreAllIntervalsOn and
        // ignoreKeyIntervalsOn. commandAction reads them back in the same order, so keep both
        // lists in step.
        this.advancedOptions.setSelectedIndex(0, RecordStorage.blockKeysOn);
        this.advancedOptions.setSelectedIndex(1, RecordStorage.replayOn);
        this.advancedOptions.setSelectedIndex(2, RecordStorage.ignoreAllIntervalsOn);
        this.advancedOptions.setSelectedIndex(3, RecordStorage.ignoreKeyIntervalsOn);

        this.append(this.scriptEditItem);
        this.append(this.keyTestItem);
        this.append(this.loopModeGroup);

        // RecordStorage.loopMode must be 0, 1 or 2, matching the three modes appended above. The
        // modes have to exist before they can be selected.
        this.loopModeGroup.setSelectedIndex(RecordStorage.loopMode, true);
        this.append(this.loopLimitField);

        // A second decode, called with false, supplies text appended below the limit field.
        this.append((new RecordStorage()).decode(false));

        // Sets the limit label from the stored mode, because itemStateChanged only fires on later
        // user changes.
        this.updateLoopLabel(RecordStorage.loopMode);
        this.addCommand(this.okCommand);
        this.scriptEditItem.setDefaultCommand(this.editCommand);
        this.keyTestItem.setDefaultCommand(this.keyTestCommand);
        // MicroEmulator never focuses a StringItem, so their commands are on the form's menu too.
        this.addCommand(this.editCommand);
        this.addCommand(this.keyTestCommand);
        this.setCommandListener(this);
        this.scriptEditItem.setItemCommandListener(this);
        this.keyTestItem.setItemCommandListener(this);
        this.setItemStateListener(this);
        // Making the form current ends construction, so new ScriptSettingsForm() on its own shows
        // it.
        RecordStorage.display.setCurrent(this);
    }

    /**
     * All items are copied back before the command is checked, so the edit and key test screens
     * also see the current values. The exclusive group with three entries gives loopMode 0, 1 or
     * 2.
     */
    public void commandAction(Command command, Displayable displayable) {
        RecordStorage.settingsKeyText = this.keyField.getString();
        RecordStorage.longPressText = this.longPressField.getString();
        RecordStorage.loopIntervalText = this.loopIntervalField.getString();
        RecordStorage.blockKeysOn = this.advancedOptions.isSelected(0);
        RecordStorage.replayOn = this.advancedOptions.isSelected(1);
        RecordStorage.ignoreAllIntervalsOn = this.advancedOptions.isSelected(2);
        RecordStorage.ignoreKeyIntervalsOn = this.advancedOptions.isSelected(3);
        RecordStorage.loopLimitText = this.loopLimitField.getString();
        RecordStorage.loopMode = this.loopModeGroup.getSelectedIndex();
        if (command == this.okCommand) {
            RecordStorage.display.setCurrent(RecorderCanvas.previousDisplay);
            // Reset the consumed handoff displayable.
            RecorderCanvas.previousDisplay = null;
            // Saves under the same record name and slot that WuLin2MIDLet loads when it is
            // constructed.
            new RecordStorage().saveRecord("azll",0);
        } else if (command == this.editCommand) {
            // The form-menu versions of the two button commands are passed on to the item handler
            // with the matching button.
            this.commandAction(command, this.scriptEditItem);
        } else if (command == this.keyTestCommand) {
            this.commandAction(command, this.keyTestItem);
        }

    }

    public void commandAction(Command command, Item item) {
        if (item == this.scriptEditItem) {
            // The form is remembered so the editor or key test can return to it. The current
            // screen may be the host's command menu.
            previousScreen = this;
            new ScriptEditor();
        } 
        else if (item == this.keyTestItem) {
            previousScreen = this;
            RecordStorage.display.setCurrent(new KeyDisplayCanvas());
        }
    }

    /**
     * Only loop mode changes matter here; other items are read when a command arrives.
     */
    public void itemStateChanged(Item item) {
        if (item == this.loopModeGroup) {
            this.updateLoopLabel(this.loopModeGroup.getSelectedIndex());
        }
    }

    /**
     * A mode outside 0 to 2 leaves the label as it was.
     */
    private void updateLoopLabel(int mode) {
        switch (mode) {
            case 0:
                this.loopLimitField.setLabel("无限循环（不填）");
                break;
            case 1:
                this.loopLimitField.setLabel("循环时间（秒）");
                break;
            case 2:
                this.loopLimitField.setLabel("循环次数");
        }

    }

}
