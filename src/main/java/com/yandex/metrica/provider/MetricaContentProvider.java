package com.yandex.metrica.provider;

/**
 * {@link android.content.ContentProvider} which should be declared in AndroidManifest.xml
 */
public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
