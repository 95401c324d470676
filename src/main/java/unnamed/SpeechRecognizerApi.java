/*
 * A two-method control interface: start listening for speech, or cancel the attempt in progress.
 */
package unnamed;

public interface SpeechRecognizerApi {
    void startListening();

    void cancel();
}
