package com.privomex.Wisin;

/**
 * A pending request to the cache service. The screens only hold a field of this type, and it has
 * no members.
 */
public class CacheRequest {
}
