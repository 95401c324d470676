/*
 * Request parameters that also allow several values per name, sent as repeated pairs.
 */
package ru.yandex.afisha.network;

import java.util.List;
import java.util.Map;

public interface MultiMapRequestParams extends RequestParams {
    Map<String, List<String>> getMultiParams();
}
