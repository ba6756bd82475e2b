/*
 * A task entry shown as a line of text. submit sends request 101 and, if the request is accepted,
 * stores the item in the shared tasks table under the returned request id. takeById later removes
 * the item from that table. toString builds the title with progress figures, and for kind 2
 * refreshes progress from the player's profile first. equals compares titles for kind 0 and ids
 * for any other kind.
 */
package unnamed;

import java.util.Hashtable;

public final class TaskItem2
{
  public int id;
  public byte kind = 0;
  public String title;
  public boolean finished;
  public int total;
  public int progress;
  /**
   * Shared by all items and keyed by Integer request id.
   */
  public static Hashtable tasks = new Hashtable();
  
  public TaskItem2(String title)
  {
    this.title = title;
  }
  
  public TaskItem2(byte kind, int id)
  {
    this.kind = kind;
    this.id = id;
  }
  
  public final void submit()
  {
    // Kind 1 sends type 5 and every other kind sends type 4. A reqId of -1 means nothing was sent,
    // so the item is not stored and its title is left as it was.
    int type = 4;
    if (this.kind == 1) {
      type = 5;
    }
    int reqId = GameWorld.sendRequest((short)101, new Object[] { new Byte((byte)type), new Integer(this.id), new Integer(0), new Byte((byte)2) }, false, false);
    if (reqId != -1)
    {
      this.title = "读取中...";
      tasks.put(new Integer(reqId), this);
    }
  }
  
  public final String toString()
  {
    // For kind 2, every call recomputes progress from the player's count of item id, so
    // toString has a side effect.
    if (this.kind == 2) {
      this.progress = GameWorld.player.profile.getItemValue(this.id);
    }
    String result;
    if (this.kind == 0)
    {
      result = this.title;
      if (this.finished) {
        result = result + "(完成)";
      }
    }
    else
    {
      result = this.title;
      if (this.finished) {
        result = result + "(" + this.progress + "/" + this.total + " 完成)";
      } else {
        result = result + "(" + this.progress + "/" + this.total + ")";
      }
    }
    return result;
  }
  
  public static final TaskItem2 takeById(int id)
  {
    // Removes the entry, so a second call with the same id returns null.
    return (TaskItem2)tasks.remove(new Integer(id));
  }
  
  public final boolean equals(Object obj)
  {
    if ((obj instanceof TaskItem2))
    {
      TaskItem2 other = (TaskItem2)obj;
      // The kind of this item decides the test. For kind 0, other.title must be non-null, which
      // the (byte, int) constructor does not ensure. For other kinds, equal ids match whatever the
      // other item's kind is.
      if (this.kind == 0) {
        return other.title.equals(this.title);
      }
      if (other.id == this.id) {
        return true;
      }
    }
    return false;
  }
}
