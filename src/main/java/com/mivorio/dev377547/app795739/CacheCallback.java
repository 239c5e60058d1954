package com.mivorio.dev377547.app795739;

/**
 * A pending request to the cache service, dropped by the screens when the service disconnects.
 */
public interface CacheCallback
{
}
