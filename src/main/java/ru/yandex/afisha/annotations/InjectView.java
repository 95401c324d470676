/*
 * Marks a field, parameter or method with the layout id of the view it is to be bound to. It is
 * kept at runtime so it can be read by reflection, as the movie list's ItemHolder fields use it.
 */
package ru.yandex.afisha.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface InjectView {
    int value();
}
