/*
 * Adapts the RedisService interface to one injected Jedis connection, and each method issues a
 * single Redis command after a light argument check. Any exception from a call is logged and
 * replaced by CacheStarterException, so callers see one exception type. Invalid arguments are
 * handled differently: each method either returns null or zero, or skips the write, and logs the
 * call. Objects are written as SerializeUtil bytes under UTF-8 byte keys and read back through
 * getObj. Locks prefix the key with LOCK:, store an owner value built from a per-instance UUID and
 * the current thread id, and are released by a compare-and-delete Lua script, so unLock succeeds
 * only on the thread and instance that locked.
 */
package cn.mivimex.cache.service.impl;

import cn.mivimex.cache.config.CacheStarterException;
import cn.mivimex.cache.service.RedisService;
import cn.mivimex.cache.utils.SerializeUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * @包名称: cn.mivimex.cache.service.impl
 * @描述: jedis实现类
 */
public class JedisServiceImpl implements RedisService {

    /**
     * The logger is looked up by a fixed name rather than by the class, so logging configuration
     * must refer to that name.
     */
    private static final Logger log = LoggerFactory.getLogger("[starter][cache][Jedis]");

    /**
     * Every lock method prepends this to the caller's key, so lock("order", 10) works on the Redis
     * key "LOCK:order" and cannot collide with a plain cache key "order".
     */
    private static String LOCK_KEY_PREFIX = "LOCK:";

    /**
     * A lock holds this service's id and the locking thread's id, and unLock deletes it only while
     * it still holds that value, in one atomic script.
     */
    private final String lockOwner = UUID.randomUUID().toString();

    /**
     * The script returns DEL's count: 1 when the key was removed, or 0 when the stored value
     * differs or the key is gone. Because GET and DEL run inside one script, no other client can
     * take the lock between the check and the delete.
     */
    private static final String UNLOCK_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    /**
     * This one injected connection carries every command of this class, including the blocking pop
     * and the lock spin.
     */
    @Autowired
    private Jedis jedis;

    @Override
    public boolean exists(String key) {
        try {
            // A null key is answered with false without contacting Redis.
            return key == null ? false : jedis.exists(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    /**
     * 获取存储的value长度
     */
    @Override
    public Long strlen(String key) {
        try {
            // Redis answers 0 for a missing key, so 0 does not tell an empty value from an absent
            // one; null comes back only for a null key.
            return key == null ? null : jedis.strlen(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void setObj(String key, Object obj) {
        try {
            if (key != null && obj != null) {
                // The serialized value is a byte array, and Jedis' binary set takes bytes for both
                // arguments, so the key is encoded as UTF-8; getObj encodes its key the same way
                // to find the entry.
                jedis.set(key.getBytes(StandardCharsets.UTF_8), SerializeUtil.serialize(obj));
            } else {
                // Null input writes nothing and returns normally; only this log line shows that
                // the call was ignored.
                log.error("redis params error,method:SET key:{}  value:{} ", key, obj);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void set(String key, String value) {
        try {
            if (key != null && value != null) {
                jedis.set(key, value);
            } else {
                log.error("redis params error,method:SET key:{}  value:{} ", key, value);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void set(String key, String value, int seconds) {
        try {
            // A non-positive lifetime does not fall back to a write without expiry; nothing is
            // stored, so set("k", "v", 0) leaves any old value of k in place.
            if (key != null && value != null && seconds > 0) {
                jedis.setex(key, seconds, value);
            } else {
                log.error("redis params error,method:SETEX key:{}  value:{} seconds:{} ", key, value, seconds);
            }

        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void setObj(String key, Object obj, int seconds) {
        try {
            // The rule matches the string version: key, object and a positive lifetime are all
            // required, or the write is skipped and only logged.
            if (key != null && obj != null && seconds > 0) {
                jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, SerializeUtil.serialize(obj));
            } else {
                log.error("redis params error,method:SETEX key:{}  obj:{} seconds:{} ", key, obj, seconds);
            }

        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public String get(String key) {
        try {
            return key == null ? null : jedis.get(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public List<String> mget(String... keys) {
        try {
            if (keys != null) {
                // Values come back in key order with null for each missing key, so mget("a", "b")
                // with only b present gives [null, value of b].
                return jedis.mget(keys);
            }
            log.error("redis params error,method:GET keys:null");
            return null;
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    /****
     * 扩展功能，方便已部分key进行操作,缺点这个操作费时费性能
     * @param index 游标位置
     * @param regx 正则匹配
     */
    @Override
    public ScanResult<String> scan(int index, String regx) {
        try {
            // Only a positive cursor is accepted here; an iteration from the start goes through
            // scan(String), which supplies the start cursor itself.
            if (index > 0 && regx != null) {
                ScanParams scanParams = new ScanParams();
                scanParams.match(regx);
                // COUNT is a hint for how many keys the server examines per call, and the maximum
                // int asks it to cover as much of the keyspace as it can in one reply.
                scanParams.count(Integer.MAX_VALUE);
                // The returned ScanResult carries the next cursor for the caller to pass back in;
                // a reply cursor of 0 means the iteration has finished.
                return jedis.scan(String.valueOf(index), scanParams);
            }
            log.error("redis params error,method:SCAN index:{}  regx:{} ", index, regx);
            return null;
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    /****
     * 扩展功能，方便已部分key进行操作,缺点这个操作费时费性能
     * @param regx 正则匹配
     */
    @Override
    public ScanResult<String> scan(String regx) {
        try {
            if (regx != null) {
                ScanParams scanParams = new ScanParams();
                scanParams.match(regx);
                scanParams.count(Integer.MAX_VALUE);
                // This starts a new iteration from the first cursor; later pages go through
                // scan(int, String) with the cursor taken from this result.
                return jedis.scan(ScanParams.SCAN_POINTER_START, scanParams);
            }
            log.error("redis params error,method:SCAN regx:null");
            return null;
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public <T> T getObj(String key, Class<T> clazz) {
        try {
            if (key != null) {
                // This reads the raw bytes under the UTF-8 key and deserializes them with the same
                // SerializeUtil used by setObj.
                // The class argument is used only for this unchecked cast. A type mismatch shows
                // up as ClassCastException where the caller assigns the result, not inside this
                // try block.
                return (T) SerializeUtil.unSerialize(jedis.get(key.getBytes(StandardCharsets.UTF_8)));
            } else {
                log.error("redis params error,method:GET key:{} clazz:{}", key, clazz);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long persist(String key) {
        try {
            // Redis returns 1 when an expiry was removed and 0 when the key has none or does not
            // exist.
            return key == null ? null : jedis.persist(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long ttl(String key) {
        try {
            // Redis answers -1 for a key without expiry and -2 for a missing key, so a negative
            // result is not a number of seconds.
            return jedis.ttl(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long del(String key) {
        try {
            // The result is the number of keys removed, 1 or 0.
            return key == null ? null : jedis.del(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long incr(String key) {
        try {
            // A missing key counts as 0, so the first incr returns 1. A value that is not an
            // integer makes Redis reply with an error, which reaches the caller as
            // CacheStarterException.
            return key == null ? null : jedis.incr(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long incrBy(String key, long increment) {
        try {
            // The increment may be negative; incrBy("hits", -3) on "10" stores and returns 7.
            return key == null ? null : jedis.incrBy(key, increment);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void hset(String key, String field, String value) {
        try {
            if (key != null && field != null && value != null) {
                // HSET creates the hash when it is absent and overwrites an existing field.
                jedis.hset(key, field, value);
            } else {
                log.error("redis params error,method:HSET key:{} field:{} value:{}", key, field, value);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public String hget(String key, String field) {
        try {
            if (key != null && field != null) {
                return jedis.hget(key, field);
            } else {
                log.error("redis params error,method:HGET key:{} field:{}", key, field);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long hdel(String key, String field) {
        try {
            if (key != null && field != null) {
                // Redis returns 1 when the field was removed and 0 when it was not present.
                return jedis.hdel(key, field);
            } else {
                log.error("redis params error,method:HDEL key:{} field:{} ", key, field);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
        // Reached only after invalid arguments, so null input reports 0 removed fields, the same
        // as deleting a field that was not there.
        return 0L;
    }

    @Override
    public void hmset(String key, Map<String, String> map) {
        try {
            if (key != null && map != null) {
                // All entries of the map are written in one command; fields of the hash that are
                // not in the map keep their values.
                jedis.hmset(key, map);
            } else {
                log.error("redis params error,method:HMSET key:{} map:{} ", key, map);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public List<String> hmget(String key, String... fields) {
        try {
            if (key != null && fields != null) {
                // Values come back in field order, with null for each field that does not exist.
                return jedis.hmget(key, fields);
            } else {
                log.error("redis params error,method:HMGET key:{} fields:{} ", key, fields);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long hlen(String key) {
        try {
            // A null key reports 0, the same answer Redis gives for a missing hash, while hgetAll
            // returns null for a null key.
            return key == null ? Long.valueOf(0L) : jedis.hlen(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        try {
            // A missing hash yields an empty map from Redis, so null here means only that the key
            // was null.
            return key == null ? null : jedis.hgetAll(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long zadd(String key, double score, String member) {
        try {
            // Redis returns 1 when the member is new and 0 when only the score of an existing
            // member changed.
            return key == null ? null : jedis.zadd(key, score, member);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Set<String> zrange(String key, Long start, Long stop) {
        try {
            // Ranks are zero-based and inclusive, and negative ranks count from the end, so 0 and
            // -1 return every member in ascending score order.
            return key == null ? null : jedis.zrange(key, start, stop);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Set<String> zrangeByScore(String key, double min, double max) {
        try {
            // Both score bounds are inclusive, so min 1 and max 3 include members scored exactly 1
            // or 3.
            return key == null ? null : jedis.zrangeByScore(key, min, max);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long zrem(String key, String... member) {
        try {
            return key == null ? null : jedis.zrem(key, member);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void lpush(String key, String... strings) {
        try {
            if (key != null && strings != null) {
                // LPUSH inserts the arguments one after another at the head, so lpush("q", "a",
                // "b") leaves b in front of a.
                jedis.lpush(key, strings);
            } else {
                log.error("redis params error,method:LPUSH key:{} strings:{} ", key, strings);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void rpush(String key, String... strings) {
        try {
            if (key != null && strings != null) {
                // RPUSH appends in argument order, so rpush("q", "a", "b") ends the list with a
                // then b; with lpop this gives first-in first-out order.
                jedis.rpush(key, strings);
            } else {
                log.error("redis params error,method:RPUSH key:{} strings:{} ", key, strings);
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public Long llen(String key) {
        try {
            // A null key reports 0, the same as a missing list.
            return key == null ? Long.valueOf(0L) : jedis.llen(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public String lindex(String key, long index) {
        try {
            // A negative index counts from the tail: -1 is the last element.
            if (key != null) {
                return jedis.lindex(key, index);
            } else {
                log.error("redis params error,method:LINDEX key:{} index:{} ", key, index);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public List<String> lrangeAll(String key) {
        // The range 0 to -1 covers the whole list; a null key gives null through lrange.
        return lrange(key, 0L, -1L);
    }

    @Override
    public List<String> lrange(String key, long start, long end) {
        try {
            // redis 允许 0 与负数下标（如 0 到 -1 表示全部）
            if (key != null) {
                return jedis.lrange(key, start, end);
            } else {
                log.error("redis params error,method:LRANGE key:{} start:{} end:{}", key, start, end);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public String lpop(String key) {
        try {
            // Redis answers null for an empty or missing list, the same result a null key gives
            // here.
            return key == null ? null : jedis.lpop(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public String rpop(String key) {
        try {
            return key == null ? null : jedis.rpop(key);
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public List<String> blpop(String key, int seconds) {
        try {
            if (key != null && seconds > 0) {
                // Jedis takes the timeout before the key. The connection waits up to that many
                // seconds, and a reply holds the list name followed by the popped value.
                return jedis.blpop(seconds, key);
            } else {
                log.error("redis params error,method:BLPOP key:{} seconds:{}  ", key, seconds);
                return null;
            }
        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public void expire(String key, int seconds) {
        try {
            // Key and lifetime go to Redis unchecked; with a lifetime of zero or less, Redis
            // deletes the key.
            jedis.expire(key, seconds);

        } catch (Exception e) {
            log.error("redis error: ", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public boolean lock(String key, long seconds) {
        try {
            key = LOCK_KEY_PREFIX + key;
            // NX writes only if the key is absent, and EX makes a lock expire even if it is never
            // released. Jedis returns "OK" on success and null when the key already exists, so a
            // held lock yields false at once.
            String result = jedis.set(key, lockValue(), "NX", "EX", seconds);// 业务执行完后，需要删除掉
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("redis 分布式锁-加锁异常，异常信息：", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public boolean lockWait(String key, long seconds, int waitSecond) {
        try {
            key = LOCK_KEY_PREFIX + key;
            long startTime = System.currentTimeMillis();
            // Multiplying by 1000L keeps the arithmetic in long, so a large waitSecond cannot
            // overflow int. For waitSecond 3 the budget is 3000 ms, about 60 attempts with 50 ms
            // pauses; for 0 or less the loop never runs and false is returned without a single
            // attempt.
            long waitInMilliSeconds = waitSecond * 1000L;
            try {
                while ((System.currentTimeMillis() - startTime) < waitInMilliSeconds) {
                    String result = jedis.set(key, lockValue(), "NX", "EX", seconds);// 业务执行完后，需要删除掉
                    if ("OK".equals(result)) {
                        return true;
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // An interrupted sleep or a Redis failure inside the loop is wrapped here, then
                // caught by the outer handler, so it also reaches the caller as
                // CacheStarterException.
                throw new RuntimeException("spinLock error", e);
            }
            // 等待超时，未获取到锁
            return false;
        } catch (Exception e) {
            log.error("redis 分布式等待锁-加锁异常，异常信息：", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    @Override
    public boolean unLock(String key) {
        try {
            key = LOCK_KEY_PREFIX + key;
            // This returns true only if a key was actually removed. Unlocking a lock that has
            // already expired, or that another holder has taken since, returns false.
            Object result = jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(key),
                    Collections.singletonList(lockValue()));
            // Jedis returns the script's integer reply as a Long, so only a reply of 1 counts as
            // released.
            return Long.valueOf(1L).equals(result);
        } catch (Exception e) {
            log.error("redis 分布式锁-解锁异常，异常信息：", e);
            throw new CacheStarterException("命令执行异常！");
        }
    }

    private String lockValue() {
        // A value such as "<uuid>:17" ties the lock to this instance and thread 17. Another
        // thread, or another service instance, gets false from unLock and leaves the lock in place
        // until it expires.
        return lockOwner + ":" + Thread.currentThread().getId();
    }
}
