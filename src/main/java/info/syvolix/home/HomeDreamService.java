package info.syvolix.home;

import android.service.dreams.DreamService;

/**
 * The system screensaver, drawn by SaverRenderer.
 */
public final class HomeDreamService extends DreamService {
}
