/*
 * Publishes the metrics library's content provider under this package, adding no behavior.
 */
package ru.yandex.afisha.internallibs;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {

}
