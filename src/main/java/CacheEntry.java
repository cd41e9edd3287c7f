/**
 * Per-resource slot holding an id, access and eviction bookkeeping, a decoded image, raw bytes and
 * typed holders.
 */
class CacheEntry {
	
	int id = -1;
	int refCount = 0;
	long accessStamp = 0l;
	boolean evictable = true;
	byte[] bytes = null;
	Object image = null;
	Object cached = null;
	Object[] holders = null;
	
}
