package info.syvolix.g2modifier;

final class XiaomiVoiceWatcher {
    static volatile boolean connected;
}
