package unnamed;

// Reports a long press after one second unless interrupted by the key release
class LongPressThread extends Thread {
    final KeyCanvas owner;

    LongPressThread(KeyCanvas owner) {

        this.owner = owner;
    }

    public void run() {

        try {
            // An interrupt during this sleep jumps to the catch, so exactly one message prints.
            sleep(1000);
            System.out.println("长按");
        } catch (InterruptedException e) {
          System.out.println("中断");
        }

    }
}
