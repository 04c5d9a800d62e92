/*
 * Deletes backward every 115 ms while delete is held, posting itself again until the session
 * clears repeatingDelete or becomes inactive.
 */
package unnamed;

public final class AutoRepeat implements Runnable {
    public final ImeSession session;
    
    public AutoRepeat(ImeSession session) {
        this.session = session;
    }
    
    @Override
    public void run() {
        if (!session.repeatingDelete || !session.active) {
            return;
        }
        session.deleteBackward();
        session.handler.postDelayed(this, 115L);
    }
}
