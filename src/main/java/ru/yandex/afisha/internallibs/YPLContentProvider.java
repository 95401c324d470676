/*
 * Publishes the promo library's content provider under this package, adding no behavior.
 */
package ru.yandex.afisha.internallibs;

public class YPLContentProvider extends com.yandex.promolib.contentprovider.YPLContentProvider {

}
