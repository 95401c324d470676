/*
 * Performs one blocking HTTP call per sendRequest, using a new Apache DefaultHttpClient built on
 * shared connection and socket timeouts. The request's RequestParams choose the verb, headers and
 * parameters; fillParams puts the parameters into the query string for GET or into a form-encoded
 * UTF-8 body for POST. Only a 200 or 206 response is accepted, after which the request object
 * decodes the entity and, if it implements HTTPCookiesRequest, receives the client's cookie store.
 * Failures in building, sending, checking or decoding the request are reported as
 * NetworkException.
 */
package ru.yandex.afisha.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

import ru.yandex.afisha.network.exception.ConnectionNotAvailableException;
import ru.yandex.afisha.network.exception.NetworkException;

public class HTTPRequestSender {
    private static final String LOG_TAG = HTTPRequestSender.class.getName();
    /**
     * Filled once in the static block below and passed to every client that sendRequest creates.
     */
    private static final HttpParams httpParameters;

    static {
        httpParameters = new BasicHttpParams();
        // Устанавливаем таймаут в 5 секунд
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        // Устанавливаем таймаут для сокета, равный 60 секундам.
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * Синхронный метод отправки запроса на сервер
     *
     * @param request Класс, объекты которого описывают запрос на сервер и разбор полученного ответа
     * @return Параметр, задаваемый реализацией HTTPRequest, который указывает на тип возвращаемого значения парсинга ответа.
     * @throws ru.yandex.afisha.network.exception.NetworkException В случае невозможности
     *                                           отправки данных на сервер. Например, в случае, если отсутствует доступ в Сеть.
     */
    public static <T> T sendRequest(HTTPRequest<T> request) throws NetworkException {
        // A new client per call, so cookies from one call do not carry over to the next, and the
        // cookie store given to HTTPCookiesRequest holds only this call's cookies.
        AbstractHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        HttpRequestBase method;
        try {
            // getRequestParams is read several times during one call, so an implementation should
            // return the same values on each read.
            method = request.getRequestParams().getMethod().apacheInstance();
            fillHeaders(request, method);
            fillParams(request, method);
        } catch (URISyntaxException e) {
            // Raised when getURL() cannot be parsed as a URI, because fillParams parses it.
            throw new NetworkException("The request to server can not be formed. The parameters is wrong.");
        } catch (UnsupportedEncodingException e) {
            throw new NetworkException("The request to server can not be formed. The encoding is not supported", e);
        }

        // setHeader replaces any Content-Type that fillHeaders added from the headers map, so this
        // value wins over the map; a null or empty content type leaves the headers as they are.
        if (!TextUtils.isEmpty(request.getRequestParams().getContentType())) {
            method.setHeader("Content-Type", request.getRequestParams().getContentType());
        }

        try {
            response = execute(httpClient, method);
            if (response == null) {
                throw new NetworkException("Bad response. HTTPResponse is NULL.");
            } else {
                // The status is checked before decoding, so the body of a rejected response never
                // reaches decodeEntity.
                checkRequestCode(response);
                T result;
                try {
                    result = request.decodeEntity(response.getEntity());
                } catch (IOException e) {
                    throw new NetworkException("Failed to decode data", e);
                }
                // Cookies are passed only after a successful decode; a decode failure throws first
                // and skips this callback.
                if(request instanceof HTTPCookiesRequest) {
                    ((HTTPCookiesRequest<T>)request).onCookiesLoaded(httpClient.getCookieStore());
                }
                return result;
            }
        } finally {
            // Runs on success and on any exception thrown inside this try, releasing the client's
            // connections; the client is not used again.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Logs the target URI, then turns any exception from the client, including the timeouts set in
     * the static block, into a ConnectionNotAvailableException; the original exception is only
     * logged, not attached.
     */
    private static HttpResponse execute(HttpClient httpClient, HttpRequestBase method) throws ConnectionNotAvailableException {
        try {
            Log.d(LOG_TAG, "Request to " + method.getURI());
            return httpClient.execute(method);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new ConnectionNotAvailableException();
        }
    }

    /**
     * Adds each header map entry with addHeader, so entries are appended in the map's iteration
     * order; a null map adds nothing.
     */
    private static <T> void fillHeaders(HTTPRequest<T> request, HttpRequestBase method) {
        if (request.getRequestParams().getHeaders() != null) {
            for (Entry<String, String> entry : request.getRequestParams().getHeaders().entrySet()) {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds one flat list of name-value pairs from the single-valued params and, when present,
     * the multi-valued ones; a null params map contributes nothing.
     */
    private static <T> void fillParams(HTTPRequest<T> request, HttpRequestBase method) throws URISyntaxException,
            UnsupportedEncodingException {
        //заполняем параметры запроса
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (request.getRequestParams().getParams() != null) {
            for (Entry<String, String> entry : request.getRequestParams().getParams().entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }

        if (request.getRequestParams() instanceof MultiMapRequestParams) {
            MultiMapRequestParams multiMapRequestParams = (MultiMapRequestParams)request.getRequestParams();
            // Each value becomes its own pair under the same name, e.g. {"id": ["1", "2"]} yields
            // id=1 and id=2; getMultiParams must not return null, as it is not checked the way
            // getParams is.
            for (Entry<String, List<String>> entry : multiMapRequestParams.getMultiParams().entrySet()) {
                for (String value : entry.getValue()) {
                    params.add(new BasicNameValuePair(entry.getKey(), value));
                }
            }
        }

        URI serverURI = new URI(request.getURL());

        if (method instanceof HttpGet) {
            // Encodes names and values in UTF-8 and joins them with &, e.g. q="a b" and id=1 give
            // q=a+b&id=1.
            String query = URLEncodedUtils.format(params, "utf-8");

            // Only the scheme, host, port and path of getURL() are kept, so any query or fragment
            // already in the URL is replaced by the built query; a URL with no explicit port has
            // port -1, which createURI leaves out.
            URI uri = URIUtils.createURI(serverURI.getScheme(), serverURI.getHost(), serverURI.getPort(),
                serverURI.getPath(), query, null);
            method.setURI(uri);
        }
        else if (method instanceof HttpPost) {
            // For POST the URL is used as given, including any query it already has, and the pairs
            // go into the body instead.
            method.setURI(serverURI);

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            entity.setContentType("application/x-www-form-urlencoded");
            ((HttpPost)method).setEntity(entity);
        }
    }

    /**
     * Метод проверки статуса полученного ответа на запрос к серверу
     *
     * @param response Ответ сервер
     * @throws ru.yandex.afisha.network.exception.NetworkException В случае неверного ответа сервера: отсутствия наличия соответствующего кода
     */
    private static void checkRequestCode(HttpResponse response) throws NetworkException {
        // Only 200 and 206 pass; any other code, including other 2xx codes such as 204, raises
        // NetworkException with the code in its message.
        int statusCode = response.getStatusLine().getStatusCode();
        //проверяем код ответа
        if((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
            throw new NetworkException("Bad response. Response code: " + statusCode);
        }
    }
}
