/*
 * Contract for a view that callers show and hide.
 */
package ru.yandex.afisha.view;

public interface LoadingView {

    public void show();

    public void hide();

}
