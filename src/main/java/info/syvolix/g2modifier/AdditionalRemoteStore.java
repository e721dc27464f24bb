package info.syvolix.g2modifier;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

final class AdditionalRemoteStore {
    AdditionalRemoteStore(Context context) {
        throw new UnsupportedOperationException("pending #8");
    }

    List<String> saved() {
        throw new UnsupportedOperationException("pending #8");
    }

    JSONObject read(String label) {
        throw new UnsupportedOperationException("pending #8");
    }
}
