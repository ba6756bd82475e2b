/*
 * Builds named Stage objects from resource files and keeps them on two static stacks, loaded and
 * preloaded, whose stages start hidden. load and preload either build a stage at once from data
 * already on the device or queue the name for a single background worker, which downloads missing
 * files and blocks until they arrive or time runs out. loadState, pending and the progress text
 * are shared between that thread and callers. The update methods drive a stack only while no
 * worker runs, and the paint methods draw from its topmost visible stage up. Stages of main-menu
 * names are cached and revived.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ResourceLoader extends Thread {
   /**
    * -1 while no worker thread runs and 1 while one does; load, preload and run change it only
    * under the class lock.
    */
   private static byte loadState = -1;
   /**
    * Stack of active stages with the top at the end; only the top stage receives step.
    */
   private static Vector loaded = new Vector();
   /**
    * Names waiting for the worker, oldest first; entries from preload carry a "|e" suffix.
    */
   private static Vector pending = new Vector();
   /**
    * Stages of main-menu names, kept so a later load can revive them with disposed cleared instead
    * of reading the file again.
    */
   private static Hashtable cache = new Hashtable();
   public static ScrollingText progress;
   private static Vector preloaded = new Vector();

   public static final synchronized void load(String name, boolean immediate) {
      if(cache.containsKey(name)) {
         Stage stage;
         (stage = (Stage)cache.get(name)).disposed = false;
         loaded.addElement(stage);
      } else {
         // An immediate load succeeds only when the data is already cached or stored locally,
         // since failFast makes readBytes throw instead of downloading; any failure falls through
         // to the queue.
         if(immediate) {
            try {
               fetchResource(name, true);
               return;
            } catch (Exception e) {
               // fall back to loading in the background
            }
         }

         pending.addElement(name);
         // Only a name queued while idle starts a worker; later names are taken up by the running
         // worker's loop.
         if(loadState == -1) {
            (progress = new ScrollingText("正在加载，请稍候...")).enabled = false;
            loadState = 1;
            (new ResourceLoader()).start();
         }
      }

   }

   public static final void updateLoaded() {
      if(progress != null) {
         progress.update();
         if(progress.finished) {
            progress = null;
         }
      }

      int count = loaded.size();
      // Runs only when no worker is active. The list is walked top-down so that removing index i
      // does not shift unvisited entries. Only the top stage gets step and resets idleTime.
      if(loadState == -1 && count > 0) {
         for(int i = count - 1; i >= 0; --i) {
            Stage stage = (Stage)loaded.elementAt(i);

            try {
               stage.update();
            } catch (Exception e) {
               stage.close();
            }

            if(i == count - 1) {
               try {
                  stage.step();
               } catch (Exception e) {
                  stage.close();
               }

               GameWorld.idleTime = 0L;
            }

            // Cached stages are removed from the stack but not disposed, so they stay ready for
            // revival.
            if(stage.disposed) {
               if(!cache.containsKey(stage.name)) {
                  try {
                     stage.dispose();
                  } catch (Exception e) {
                  }
               }

               loaded.removeElementAt(i);
            }
         }
      }

   }

   /**
    * An empty stack counts as all hidden.
    */
   public static final boolean allHidden() {
      int count = loaded.size();

      for(int i = 0; i < count; ++i) {
         if(!((Stage)loaded.elementAt(i)).hidden) {
            return false;
         }
      }

      return true;
   }

   // Draws from the topmost visible stage upwards.
   public static final void paintLoaded(Graphics g) {
      int count = loaded.size();

      int i;
      for(i = count - 1; i >= 0 && ((Stage)loaded.elementAt(i)).hidden; --i) {
         ;
      }

      // Hidden stages above the chosen one are drawn too, and when every stage is hidden the whole
      // stack is drawn from the bottom.
      if(i < 0) {
         i = 0;
      }

      while(i < count) {
         ((Stage)loaded.elementAt(i)).draw(g);
         ++i;
      }

      // The progress text is painted last, over the stages.
      if(progress != null) {
         progress.paint(g);
      }

   }

   /**
    * Offers the packet from the top stage down, rewinding it before each so every stage reads it
    * from the start; the first stage that sets dirty ends the walk.
    */
   public static final void offerPacket(Packet packet) {
      for(int i = loaded.size() - 1; i >= 0; --i) {
         Stage stage = (Stage)loaded.elementAt(i);
         packet.rewind();
         stage.handlePacket();
         if(packet.dirty) {
            break;
         }
      }

   }

   /**
    * Closes stages from the top down; mode 1 stops at keep, leaving keep and all below it open,
    * while any other mode, or a keep not on the stack, closes every stage.
    */
   public static final void releaseResource(Stage keep, int mode) {
      for(int i = loaded.size() - 1; i >= 0; --i) {
         Stage stage = (Stage)loaded.elementAt(i);
         if(mode == 1 && stage == keep) {
            break;
         }

         stage.close();
      }

   }

   /**
    * Pending entries are compared whole, so a name queued by preload matches only with its "|e"
    * suffix, and the preloaded stack is not searched.
    */
   public static final boolean isLoading(String name) {
      int i;
      for(i = loaded.size() - 1; i >= 0; --i) {
         Stage stage;
         if((stage = (Stage)loaded.elementAt(i)).name.equals(name) && !stage.disposed) {
            return true;
         }
      }

      for(i = pending.size() - 1; i >= 0; --i) {
         if(((String)pending.elementAt(i)).equals(name)) {
            return true;
         }
      }

      return false;
   }

   public static final boolean hasStages() {
      // Queued names count as well as loaded stages.
      if(loaded.size() > 0) {
         return true;
      } else {
         return pending.size() > 0;
      }
   }

   public final void run() {
      try {
         while(pending.size() > 0) {
            // The head entry stays in pending while it loads, so isLoading still reports it, and
            // the finally removes it whether or not loading threw.
            String entry = (String)pending.elementAt(0);

            try {
               // Entries ending in "|e" go to the preloaded list.
               if(entry.endsWith("|e")) {
                  entry = entry.substring(0, entry.length() - 2);
                  if(entry.startsWith("GameEvent")) {
                     loadInto(entry, false, true);
                  } else {
                     loadInto(entry, false, false);
                  }
               } else {
                  fetchResource(entry, false);
               }
            } finally {
               pending.removeElementAt(0);
            }
         }

         progress = null;
      } catch (Throwable e) {
         // An exception from any entry lands here after that entry is removed, so every remaining
         // queued name is dropped and an error text is shown for 5000 ms.
         pending.removeAllElements();
         (progress = new ScrollingText("载入错误，请稍候重试。")).setScrollMode();
         progress.setTimeout(5000L);
      }

      // Returning to idle lets the next load or preload start a new worker. A name queued after
      // the loop's last check found this worker still running, so a new one starts for it.
      synchronized(ResourceLoader.class) {
         loadState = -1;
         if(pending.size() > 0) {
            loadState = 1;
            (new ResourceLoader()).start();
         }
      }
   }

   /**
    * Runs on the worker with failFast false, or on the caller's thread from load with failFast
    * true.
    */
   private static void fetchResource(String name, boolean failFast) throws Exception {
      byte[] data = readBytes(name, failFast);

      Stage stage = Stage.load(name, data);
      loaded.addElement(stage);
      if(GameScreen.isMainMenu(name)) {
         cache.put(name, stage);
      }

   }

   // Looks in the cache and local storage first; otherwise requests the file and waits up to a minute for it.
   private static byte[] readBytes(String name, boolean failFast) throws Exception {
      byte[] data;
      found: {
         String fileName;
         // Names without the .etf.gz ending get the profile appended, so "Town" with profile "p1"
         // becomes "Town_p1.etf.gz".
         if(name.endsWith(".etf.gz")) {
            fileName = name;
         } else {
            fileName = new StringBuffer().append(name).append("_").append(GameScreen.getProfileName()).append(".etf.gz").toString();
         }

         if((data = TaskCache.getCached(fileName)) == null && (data = GameWorld.readResource(fileName, true)) == null) {
            if(failFast) {
               throw new Exception();
            }

            // Polls every 300 ms, about 200 times in the 60000 ms window, and the second lookup
            // passes false to readResource.
            GameWorld.downloadFile(fileName);
            long start = System.currentTimeMillis();

            while(true) {
               if(System.currentTimeMillis() < start + 60000L) {
                  try {
                     Thread.sleep(300L);
                  } catch (Exception e) {
                  }

                  if((data = TaskCache.getCached(fileName)) == null) {
                     data = GameWorld.readResource(fileName, false);
                  }

                  if(data == null) {
                     continue;
                  }
                  break found;
               }

               if(data == null) {
                  throw new Exception();
               }
               break;
            }
         }
      }

      return data;
   }

   private static void loadInto(String name, boolean failFast, boolean replaceFirst) throws Exception {
      byte[] data = readBytes(name, failFast);

      Stage stage = Stage.load(name, data);
      stage.hidden = true;
      Stage first;
      // With replaceFirst, whatever stage sits at index 0 is closed and removed before the new one
      // takes its place; otherwise the new stage goes on top.
      if(replaceFirst) {
         if(preloaded.size() > 0 && (first = (Stage)preloaded.elementAt(0)) != null) {
            first.close();
            preloaded.removeElementAt(0);
         }

         preloaded.insertElementAt(stage, 0);
      } else {
         preloaded.addElement(stage);
      }

      if(GameScreen.isMainMenu(name)) {
         cache.put(name, stage);
      }

   }

   public static final void updatePreloaded() {
      if(progress != null) {
         progress.update();
         if(progress.finished) {
            progress = null;
         }
      }

      int count = preloaded.size();
      // Same walk as updateLoaded, except that the top preloaded stage's step does not reset
      // GameWorld.idleTime.
      if(loadState == -1 && count > 0) {
         int i = count - 1;

         while(true) {
            if(i < 0) {
               break;
            }

            Stage stage = (Stage)preloaded.elementAt(i);

            try {
               stage.update();
            } catch (Exception e) {
               stage.close();
            }

            if(i == count - 1) {
               try {
                  stage.step();
               } catch (Exception e) {
                  stage.close();
               }
            }

            if(stage.disposed) {
               if(!cache.containsKey(stage.name)) {
                  try {
                     stage.dispose();
                  } catch (Exception e) {
                  }
               }

               preloaded.removeElementAt(i);
            }

            --i;
         }
      }

   }

   /**
    * Picks and draws stages exactly as paintLoaded does, then the shared progress text.
    */
   public static final void paintPreloaded(Graphics g) {
      int count = preloaded.size();

      int i;
      for(i = count - 1; i >= 0 && ((Stage)preloaded.elementAt(i)).hidden; --i) {
         ;
      }

      if(i < 0) {
         i = 0;
      }

      while(i < count) {
         ((Stage)preloaded.elementAt(i)).draw(g);
         ++i;
      }

      if(progress != null) {
         progress.paint(g);
      }

   }

   /**
    * Counterpart of load for the preloaded stack; names starting with GameEvent replace the first
    * preloaded stage, here and when the worker handles their queued entry.
    */
   public static final synchronized void preload(String name, boolean immediate) {
      if(cache.containsKey(name)) {
         Stage stage;
         (stage = (Stage)cache.get(name)).disposed = false;
         preloaded.addElement(stage);
      } else {
         if(immediate) {
            try {
               if(name.startsWith("GameEvent")) {
                  loadInto(name, true, true);
                  return;
               }

               loadInto(name, true, false);
               return;
            } catch (Exception e) {
               // fall back to loading in the background
            }
         }

         // run strips this suffix and sends the entry to loadInto instead of fetchResource.
         String entry = new StringBuffer().append(name).append("|e").toString();
         pending.addElement(entry);
         if(loadState == -1) {
            (progress = new ScrollingText("正在加载，请稍候...")).enabled = false;
            loadState = 1;
            (new ResourceLoader()).start();
         }
      }

   }
}
