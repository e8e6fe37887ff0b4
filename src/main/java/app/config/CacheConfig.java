/*
 * Holds two cache size limits, built through three preset factories, and rejects a constructor
 * call whose second argument is smaller than its first.
 */
package app.config;

public class CacheConfig {

    final int maxCacheCount;
    final int atMostBatchSendCount;

    CacheConfig(int at_most_send_count, int max_size_cache_count,long expired_delayed){
        // Equal values pass, but (3, 2) throws IllegalStateException before any field is set.
        if(max_size_cache_count < at_most_send_count){
            throw new IllegalStateException("atMostBatchSendCount should meet a condition (atMostBatchSendCount >= maxCacheCount)");
        }
        this.maxCacheCount = at_most_send_count;
        this.atMostBatchSendCount = max_size_cache_count;
    }


    public static CacheConfig defaultConfig(){
        // The third argument is a duration in milliseconds: 1000 * 60 * 60 * 24 * 2 = 172,800,000,
        // which is two days.
        return new CacheConfig(1, 100,1000l * 60l * 60l * 24l * 2);
    }

    public static CacheConfig noExpiryConfig(){
        // Passes -1 as the duration, with the same 1 and 100 limits as the default.
        return new CacheConfig(1, 100,-1);
    }

    public static CacheConfig smallCacheConfig(){
        return new CacheConfig(3, 100,1000l * 60l * 60l * 24l * 2);
    }

    public int getAtMostBatchSendCount() {
        return atMostBatchSendCount;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }
}
