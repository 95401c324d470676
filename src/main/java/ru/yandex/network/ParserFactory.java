/*
 * A static registry from request method name to Parser class, filled by register and read by
 * create, both synchronized on the class. create builds a fresh parser through the public
 * no-argument constructor, which every registered class therefore needs; registering a method
 * again replaces its class.
 */
package ru.yandex.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The parser class of each request method. Each answer gets a new parser, as parsers keep state.
 */
public final class ParserFactory {

    private static final Map<String, Class<? extends Parser>> PARSERS = new HashMap<String, Class<? extends Parser>>();

    private ParserFactory() {
    }

    public static synchronized void register(String method, Class<? extends Parser> parserClass) {
        PARSERS.put(method, parserClass);
    }

    public static synchronized Parser create(String method) {
        Class<? extends Parser> parserClass = PARSERS.get(method);
        // An unregistered method fails at once instead of yielding null.
        if (parserClass == null) {
            throw new IllegalArgumentException("no parser registered for " + method);
        }
        try {
            return parserClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
