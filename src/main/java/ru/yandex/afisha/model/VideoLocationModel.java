/*
 * Gets a video location in two network steps, run in the background: a token request, then a video
 * location request that carries the received token. Any failure reports STATE_FAILED to the
 * listener.
 */
package ru.yandex.afisha.model;

import java.io.IOException;

import ru.yandex.afisha.network_old.TokenResponse;
import ru.yandex.afisha.network_old.VideoLocationRequest;
import ru.yandex.afisha.network_old.VideoLocationResponse;
import ru.yandex.model.BackgroundWorker;
import ru.yandex.model.OneResponseModel;
import ru.yandex.network.Client;
import ru.yandex.network.Request;

/**
 * Model for getting a video location; requests a token first.
 */
public class VideoLocationModel  extends OneResponseModel<VideoLocationResponse> {

    /**
     * The value from register serves both as the key passed to the parent constructor and as this
     * model's description.
     */
    public static final String VIDEO_LOCATION_MODEL = register(VideoLocationModel.class);

    public VideoLocationModel() {
        super(VIDEO_LOCATION_MODEL);
    }

    @Override
    public String describeModel() {
        return VIDEO_LOCATION_MODEL;
    }

    protected BackgroundWorker worker  = new BackgroundWorker() {
        @Override
        public VideoLocationResponse doInBackground(StateChangedListener listener, Request... request) {
            VideoLocationResponse result = null;
            try {
                TokenResponse tokenResponse = (TokenResponse) Client.execute(request[0]);
                // A missing response or a null token ends the work here, before the second request
                // is sent.
                if(tokenResponse == null || tokenResponse.getToken() == null) {
                    listener.onStateChanged(STATE_FAILED);
                    return null;
                }
                ((VideoLocationRequest) request[1]).setToken(tokenResponse.getToken());
                // The returned result is null on every failure path, including the IOException
                // caught below, so the listener is told STATE_FAILED as well.
                result = (VideoLocationResponse) Client.execute(request[1]);
                if(result == null){
                    listener.onStateChanged(STATE_FAILED);
                }
            } catch (IOException e) {
                listener.onStateChanged(STATE_FAILED);
            }
            return result;
        }
    };

    @Override
    public BackgroundWorker getBackgroundWorker() {
        return worker;
    }
}
