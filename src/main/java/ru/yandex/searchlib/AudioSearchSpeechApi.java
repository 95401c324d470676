/*
 * Wraps Android's SpeechRecognizer for one recognition session at a time and relays its callbacks
 * to a SpeechListener. startListening builds a free-form recognition intent and a new recognizer
 * with this object as its listener. Raw audio chunks collect in a byte buffer. On results, the
 * listener gets that audio together with the recognized strings, and the recognizer is destroyed.
 * An error or a cancel also destroys it.
 */
package ru.yandex.searchlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.SpeechListener;
import unnamed.SpeechRecognizerApi;
import unnamed.Strings;

public class AudioSearchSpeechApi implements SpeechRecognizerApi, RecognitionListener
{
    final private String TAG = "[YSearchLib:AudioSearchSpeechApi]";
    
    private Context context;
    private SpeechListener listener;
    private SpeechRecognizer recognizer;
    private List<String> results;
    private ByteArrayOutputStream audioBuffer;

    public AudioSearchSpeechApi(Context context, SpeechListener listener)
    {
        this.context = context;
        this.listener = listener;
        // 16000 is only the starting capacity; the stream grows as chunks arrive.
        this.audioBuffer = new ByteArrayOutputStream(16000);
    }

    @Override
    public void startListening()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(Strings.SPEECH_PROMPT));
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"ru.yandex.searchlib.AudioSearchSpeechApi");
        // A new recognizer is made for every session, because each one is destroyed when the
        // session ends. Android requires this call on the main thread.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        recognizer.startListening(intent);
    }
    
    @Override
    public void cancel()
    {
        // Cancel stops recognition and destroy releases the recognizer; after this, no further
        // callbacks are expected.
        recognizer.cancel();
        recognizer.destroy();
    }

    public List<String> getResults()
    {
        return results;
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        listener.onReady();
    }

    @Override
    public void onBeginningOfSpeech() { }

    @Override
    public void onBufferReceived(byte[] buffer)
    {
        try
        {
            // A failing write is reported instead of thrown, so recognition continues with
            // whatever audio was buffered.
            this.audioBuffer.write(buffer);
        }
        catch (Throwable th)
        {
            ErrorReporter.report(th);
        }
    }

    @Override
    public void onEndOfSpeech()
    {
        listener.onSpeechEnd();
    }

    @Override
    public void onError(int error)
    {
        Logger.d(TAG, "VOICE ERROR: " + error);
        recognizer.destroy();
        
        // Only the two network codes give the network message; any other code, such as a no-match
        // error, gives the general one.
        if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_NETWORK)
        {
            listener.onError(Strings.ERROR_NETWORK);
        }
        else
        {
            listener.onError(Strings.ERROR_GENERAL);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) { }

    @Override
    public void onPartialResults(Bundle partialResults) { }

    @Override
    public void onResults(Bundle results)
    {
        // Kept in a field so getResults returns the last session's strings after this callback.
        this.results = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The listener gets every buffered audio byte along with the text before the recognizer is
        // destroyed.
        this.listener.onResults(audioBuffer.toByteArray(), getResults());
        recognizer.destroy();
    }

    @Override
    public void onRmsChanged(float volume)
    {
        // The recognizer's RMS level in decibels is passed on unchanged as the volume.
        listener.onVolume(volume);
    }
}
