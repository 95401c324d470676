/*
 * Contract for objects offered to search: a text form to match against, and a type code of
 * MOVIE_TYPE or CINEMA_TYPE.
 */
package ru.yandex.afisha.adapter;

public interface Searchable {
    public static final int MOVIE_TYPE = 0; //фильм
    public static final int CINEMA_TYPE = 1; //кинотеатр

    //вернуть этот объект в виде , подходящем для поиска
    public String toSearchString();

    public int getType();

}
