/*
 * Declares callbacks only; the order and thread of the calls are set by the code that invokes
 * them.
 */
package unnamed;

import java.util.List;

/**
 * Hears a speech recognition: ready, the volume, the end of speech, the results with the recorded
 * audio, or an error (a string resource id).
 */
public interface SpeechListener {
    void onReady();

    void onVolume(float volume);

    void onSpeechEnd();

    void onResults(byte[] audio, List<String> results);

    void onError(int errorMessageId);
}
