/*
 * Lets numeric codes read and change game state: slot numbers select a getter or setter, action
 * codes select an operation to run, and field codes select a value of the task at the head of
 * UiTask.queue. Values cross as ints or boxed Integers, with booleans as 1 and 0. The class has no
 * fields; every method only reads or assigns static state of other classes or calls into them.
 */
package unnamed;

/**
 * Maps numeric slot and action codes onto static fields of GameWorld, GameScreen and UiTask.
 * getSetting and applySetting use the same slot numbers, and slots 22 to 25 are handled by
 * neither.
 */
public final class StateAccess {

   // Reads a script-visible variable by its slot number; unknown slots give -1.
   public static final int getSetting(int slot) {
      // Byte and short fields are widened with their sign kept, so a stored -1 looks the same as
      // an unknown slot.
      switch(slot) {
      case 1:
         return isPrimaryFlag() ? 1 : 0;
      case 2:
         return isSecondaryFlag() ? 1 : 0;
      case 3:
         return isNestedFlag() ? 1 : 0;
      case 4:
         return getByteValue();
      case 5:
         return getAreaId();
      case 6:
         return getSceneId();
      case 7:
         return getPosX();
      case 8:
         return getPosY();
      case 9:
         return getFacing();
      case 10:
         return getNestedInt();
      case 11:
         return getNestedLimit();
      case 12:
         return getMoney();
      case 13:
         return getExperience();
      case 14:
         return getLevel();
      case 15:
         return getHealth();
      case 16:
         return getEnergy();
      case 17:
         return isQuestFlag() ? 1 : 0;
      case 18:
         return getQuestStep();
      case 19:
         return getQuestTarget();
      case 20:
         return isBattleEnabled() ? 1 : 0;
      case 21:
         return getPlayerAttribute();
      case 26:
         return isClosing() ? 1 : 0;
      case 27:
         return isLoading() ? 1 : 0;
      case 28:
         return getExtraOffsetX();
      case 29:
         return getExtraOffsetY();
      default:
         return -1;
      }
   }

   // Writes a script-visible variable by its slot number; booleans are passed as 1 or 0.
   public static final void applySetting(int slot, int value) {
      // Flag slots are true only for exactly 1, so 2 or -1 clear the flag; narrower fields are cut
      // by casting, so slot 4 with 200 stores -56 and slot 7 with 70000 stores 4464, which is what
      // getSetting then returns; unknown slots change nothing.
      switch(slot) {
      case 1:
         setPrimaryFlag(value == 1);
         break;
      case 2:
         setSecondaryFlag(value == 1);
         break;
      case 3:
         setNestedFlag(value == 1);
         break;
      case 4:
         setByteValue((byte)value);
         break;
      case 5:
         setAreaId((short)value);
         break;
      case 6:
         setSceneId((short)value);
         break;
      case 7:
         setPosX((short)value);
         break;
      case 8:
         setPosY((short)value);
         break;
      case 9:
         setFacing((short)value);
         break;
      case 10:
         setNestedInt(value);
         break;
      case 11:
         setNestedLimit(value);
         break;
      case 12:
         setMoney(value);
         break;
      case 13:
         setExperience(value);
         break;
      case 14:
         setLevel(value);
         break;
      case 15:
         setHealth(value);
         break;
      case 16:
         setEnergy(value);
         break;
      case 17:
         setQuestFlag(value == 1);
         break;
      case 18:
         setQuestStep(value);
         break;
      case 19:
         setQuestTarget(value);
         break;
      case 20:
         setBattleEnabled(value == 1);
         break;
      case 21:
         setPlayerAttribute(value);
         break;
      case 26:
         setClosing(value == 1);
         break;
      case 27:
         setLoading(value == 1);
         break;
      case 28:
         setExtraOffsetX(value);
         break;
      case 29:
         setExtraOffsetY(value);
         break;
      default:
         break;
      }

   }

   public static final boolean isPrimaryFlag() {
      return GameWorld.primaryFlag;
   }

   public static final void setPrimaryFlag(boolean value) {
      GameWorld.primaryFlag = value;
   }

   public static final boolean isSecondaryFlag() {
      return GameWorld.secondaryFlag;
   }

   public static final void setSecondaryFlag(boolean value) {
      GameWorld.secondaryFlag = value;
   }

   /**
    * Slots 3, 10 and 11 go through GameWorld.status, which must be non-null when they are read or
    * written.
    */
   public static final boolean isNestedFlag() {
      return GameWorld.status.flag;
   }

   public static final void setNestedFlag(boolean value) {
      GameWorld.status.flag = value;
   }

   public static final byte getByteValue() {
      return GameWorld.byteValue;
   }

   public static final void setByteValue(byte value) {
      GameWorld.byteValue = value;
   }

   public static final short getAreaId() {
      return GameWorld.areaId;
   }

   /**
    * Slots 5 to 9 are held as shorts, so only values from -32768 to 32767 survive a write and read
    * unchanged.
    */
   public static final void setAreaId(short value) {
      GameWorld.areaId = value;
   }

   public static final short getSceneId() {
      return GameWorld.sceneId;
   }

   public static final void setSceneId(short value) {
      GameWorld.sceneId = value;
   }

   public static final short getPosX() {
      return GameWorld.posX;
   }

   public static final void setPosX(short value) {
      GameWorld.posX = value;
   }

   public static final short getPosY() {
      return GameWorld.posY;
   }

   public static final void setPosY(short value) {
      GameWorld.posY = value;
   }

   public static final short getFacing() {
      return GameWorld.facing;
   }

   public static final void setFacing(short value) {
      GameWorld.facing = value;
   }

   public static final int getNestedInt() {
      return GameWorld.status.value;
   }

   public static final void setNestedInt(int value) {
      GameWorld.status.value = value;
   }

   public static final int getNestedLimit() {
      return GameWorld.status.limit;
   }

   public static final void setNestedLimit(int value) {
      GameWorld.status.limit = value;
   }

   public static final int getMoney() {
      return GameWorld.money;
   }

   /**
    * Slots 12 to 16, 18, 19 and 21 pass the full int through unchanged in both directions.
    */
   public static final void setMoney(int value) {
      GameWorld.money = value;
   }

   public static final int getExperience() {
      return GameWorld.experience;
   }

   public static final void setExperience(int value) {
      GameWorld.experience = value;
   }

   public static final int getLevel() {
      return GameWorld.level;
   }

   public static final void setLevel(int value) {
      GameWorld.level = value;
   }

   public static final int getHealth() {
      return GameWorld.health;
   }

   public static final void setHealth(int value) {
      GameWorld.health = value;
   }

   public static final int getEnergy() {
      return GameWorld.energy;
   }

   public static final void setEnergy(int value) {
      GameWorld.energy = value;
   }

   public static final boolean isQuestFlag() {
      return GameWorld.questFlag;
   }

   public static final void setQuestFlag(boolean value) {
      GameWorld.questFlag = value;
   }

   public static final int getQuestStep() {
      return GameWorld.questStep;
   }

   public static final void setQuestStep(int value) {
      GameWorld.questStep = value;
   }

   public static final int getQuestTarget() {
      return GameWorld.questTarget;
   }

   public static final void setQuestTarget(int value) {
      GameWorld.questTarget = value;
   }

   public static final boolean isBattleEnabled() {
      return GameWorld.battleEnabled;
   }

   public static final void setBattleEnabled(boolean value) {
      GameWorld.battleEnabled = value;
   }

   public static final int getPlayerAttribute() {
      return GameWorld.playerAttribute;
   }

   public static final void setPlayerAttribute(int value) {
      GameWorld.playerAttribute = value;
   }

   /**
    * Slots 26 and 27 are flags held by GameScreen rather than GameWorld.
    */
   public static final boolean isClosing() {
      return GameScreen.closing;
   }

   public static final void setClosing(boolean value) {
      GameScreen.closing = value;
   }

   public static final boolean isLoading() {
      return GameScreen.loading;
   }

   public static final void setLoading(boolean value) {
      GameScreen.loading = value;
   }

   /**
    * Slots 28 and 29 are offsets held by UiTask.
    */
   public static final int getExtraOffsetX() {
      return UiTask.extraOffsetX;
   }

   public static final void setExtraOffsetX(int value) {
      UiTask.extraOffsetX = value;
   }

   public static final int getExtraOffsetY() {
      return UiTask.extraOffsetY;
   }

   public static final void setExtraOffsetY(int value) {
      UiTask.extraOffsetY = value;
   }

   /**
    * Action 4 makes GameWorld.canvas the current displayable of GameWorld.display; codes outside 1
    * to 6 do nothing.
    */
   public static final void runAction(int action) {
      switch(action) {
      case 1:
         GameWorld.openMenu();
         break;
      case 2:
         GameWorld.closeMenu();
         break;
      case 3:
         GameWorld.canvas.restart();
         break;
      case 4:
         GameWorld.display.setCurrent(GameWorld.canvas);
         break;
      case 5:
         GameWorld.canvas.reload();
         break;
      case 6:
         GameWorld.refresh();
         break;
      default:
         break;
      }

   }

   /**
    * Every numeric or boolean argument must be an Integer, with 1 meaning true, and a null or
    * another type throws at the cast or unboxing; actions with no result, and unknown codes,
    * return null.
    */
   public static final Object invokeAction(int action, Object[] args) {
      switch(action) {
      case 1:
         // Takes an Integer, a String and an Integer flag, and reports success as Integer 1 or 0.
         boolean succeeded = GameWorld.execute((Integer)args[0], (String)args[1], (Integer)args[2] == 1);
         return succeeded ? new Integer(1) : new Integer(0);
      case 2:
         // The argument is cut to a short first, so 70000 looks up 4464.
         return new Integer(GameWorld.lookupValue(((Integer)args[0]).shortValue()));
      case 3:
         // The option number is cut to a byte, and the second argument turns it on only when it is
         // 1.
         GameWorld.status.setOption(((Integer)args[0]).byteValue(), (Integer)args[1] == 1);
         return null;
      case 4:
         // Hands back the object held in GameWorld.lastResult itself.
         return GameWorld.lastResult;
      case 5:
         UiTask.showTaskOffer(((Integer)args[0]).shortValue());
         return null;
      case 6:
         // The first three Integers are cut to shorts and the fourth becomes a boolean that is
         // true only for 1.
         UiTask.showWarp(((Integer)args[0]).shortValue(), ((Integer)args[1]).shortValue(), ((Integer)args[2]).shortValue(), (Integer)args[3] == 1);
         return null;
      default:
         return null;
      }
   }

   // Reads a field of the first queued task; booleans are returned as 1 or 0.
   public static final Object getUnitInfo(int field) {
      // The queue must not be empty, since Vector.elementAt(0) on an empty Vector throws
      // ArrayIndexOutOfBoundsException before the field is checked.
      UiTask task = (UiTask)UiTask.queue.elementAt(0);
      switch(field) {
      case 1:
         return new Integer(task.type);
      case 2:
         return new Integer(task.reserved);
      case 3:
         return new Integer(task.priority);
      case 4:
         return new Integer(task.flags);
      case 5:
         return new Integer(task.requestSerial);
      case 6:
      // Fields 6 to 9 and any unknown field give null, while fields 1 to 5 and 10 to 12 give a
      // boxed int.
      case 7:
      case 8:
      case 9:
      default:
         return null;
      case 10:
         return new Integer(task.pendingCount);
      case 11:
         return new Integer(task.manual ? 1 : 0);
      case 12:
         return new Integer(task.active ? 1 : 0);
      }
   }
}
