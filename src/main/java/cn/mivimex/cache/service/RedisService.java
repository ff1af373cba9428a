/*
 * Declares the Redis commands the starter exposes, grouped by data type: strings with optional
 * expiry, counters, Java-serialized objects, hashes, sorted sets, lists, key scanning and a simple
 * lock. Callers obtain it as a Spring bean, and RedisServiceTest exercises each group against a
 * live server.
 */
package cn.mivimex.cache.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ScanResult;

/**
 * @包名称: cn.mivimex.cache.service
 * @描述: redis 操作接口，失败时抛出 CacheStarterException
 */
public interface RedisService {

    boolean exists(String key);

    Long strlen(String key);

    void setObj(String key, Object obj);

    void set(String key, String value);

    /**
     * RedisServiceTest shows that a seconds value of 0 or below leaves no key behind.
     */
    void set(String key, String value, int seconds);

    void setObj(String key, Object obj, int seconds);

    String get(String key);

    List<String> mget(String... keys);

    ScanResult<String> scan(int index, String regx);

    ScanResult<String> scan(String regx);

    <T> T getObj(String key, Class<T> clazz);

    Long persist(String key);

    Long ttl(String key);

    Long del(String key);

    Long incr(String key);

    Long incrBy(String key, long increment);

    void hset(String key, String field, String value);

    String hget(String key, String field);

    Long hdel(String key, String field);

    void hmset(String key, Map<String, String> map);

    List<String> hmget(String key, String... fields);

    Long hlen(String key);

    Map<String, String> hgetAll(String key);

    Long zadd(String key, double score, String member);

    /**
     * start and stop are ranks in score order, and -1 means the last member, so 0 to -1 returns
     * the whole set.
     */
    Set<String> zrange(String key, Long start, Long stop);

    Set<String> zrangeByScore(String key, double min, double max);

    Long zrem(String key, String... member);

    void lpush(String key, String... strings);

    void rpush(String key, String... strings);

    Long llen(String key);

    String lindex(String key, long index);

    List<String> lrangeAll(String key);

    List<String> lrange(String key, long start, long end);

    String lpop(String key);

    String rpop(String key);

    List<String> blpop(String key, int seconds);

    void expire(String key, int seconds);

    /**
     * RedisServiceTest checks that a second lock on a held key returns false and that unLock from
     * a different thread leaves that thread's lock in place.
     */
    boolean lock(String key, long seconds);

    boolean lockWait(String key, long seconds, int waitSecond);

    boolean unLock(String key);
}
