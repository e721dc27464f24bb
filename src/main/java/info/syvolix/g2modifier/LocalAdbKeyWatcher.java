package info.syvolix.g2modifier;

final class LocalAdbKeyWatcher {
    static volatile boolean connected;
}
