package info.syvolix.g2modifier;

/**
 * Orders activations against restores: each begin() opens a generation, and a restore voids
 * every generation begun before it.
 */
final class RemoteSetupGate {
    interface Action {
        void run() throws Exception;
    }

    int begin() {
        throw new UnsupportedOperationException("pending #10");
    }

    /** Runs action unless a restore superseded generation; false when superseded. */
    boolean run(int generation, Action action) throws Exception {
        throw new UnsupportedOperationException("pending #10");
    }

    void restore(Action action) throws Exception {
        throw new UnsupportedOperationException("pending #10");
    }
}
