package info.syvolix.g2modifier;

/**
 * Orders activations against restores: each begin() opens a generation, and a restore voids
 * every generation begun before it. Runs and restores never overlap.
 */
final class RemoteSetupGate {
    interface Action {
        void run() throws Exception;
    }

    private int latest;
    private int voided;

    synchronized int begin() {
        return ++latest;
    }

    /** Runs action unless a restore superseded generation; false when superseded. */
    synchronized boolean run(int generation, Action action) throws Exception {
        if (generation <= voided) return false;
        action.run();
        return true;
    }

    /** Voids every generation begun so far, even when action then fails. */
    synchronized void restore(Action action) throws Exception {
        voided = latest;
        action.run();
    }
}
