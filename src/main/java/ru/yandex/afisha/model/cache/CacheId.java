package ru.yandex.afisha.model.cache;

/**
 * Supplies the cache key and how long the entry may be kept, in milliseconds.
 */
public interface CacheId {
    /**
     * @return Уникальный идентификатор для хранения в кеше
     */
    public String getId();

    /**
     * Время в милисекундах, на которое объект может храниться в кеше.
     *
     * @return время жизни в миллисекундах
     */
    public long getTimeLife();
}
