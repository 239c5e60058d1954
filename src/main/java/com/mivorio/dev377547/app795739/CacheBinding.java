package com.mivorio.dev377547.app795739;

/**
 * The cache service as the screens hold it while bound.
 */
public interface CacheBinding
{
}
