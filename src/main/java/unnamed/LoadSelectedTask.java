/*
 * Worker for okCommand that saves the script through writeScript and then prints the current path.
 */
package unnamed;

class LoadSelectedTask implements Runnable {
    final FileBrowser owner;
    
    LoadSelectedTask(final FileBrowser owner) {
        this.owner = owner;
    }
    
    public void run() {
        FileBrowser.writeScript(this.owner);
        System.out.println(FileBrowser.getCurrentPath(this.owner));
    }
}
