package ru.yandex.searchlib.search.suggest;

/**
 * The search source of query suggestions, registered with SearchProviders at start-up; the search screen that
 * queries it is not part of this tree.
 */
public class SuggestionsSearchProvider {
}
