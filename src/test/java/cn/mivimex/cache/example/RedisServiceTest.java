/*
 * Integration tests that assert exact replies for each command group, including missing keys,
 * expiry edge cases and a lock held across two threads. Each test instance writes under a random
 * prefix and removes its keys afterwards through scan. The last test builds a separate context
 * pointed at an unused port to check argument handling and connection failure.
 */
package cn.mivimex.cache.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mivimex.cache.config.CacheAutoConfiguration;
import cn.mivimex.cache.config.CacheStarterException;
import cn.mivimex.cache.service.RedisService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Runs each group of commands through the RedisService that Spring Boot builds from the
 * starter, against the Redis server on localhost:6379.
 */
@SpringBootTest
class RedisServiceTest {

    @Autowired
    private RedisService redis;

    /** Every key of a test starts with its own prefix, so tests neither meet nor leave keys behind. */
    private final String p = "test:" + UUID.randomUUID() + ":";

    @AfterEach
    void deleteKeys() {
        // Every key under this test's prefix is deleted one at a time; the pattern ends in * so
        // all of them match.
        redis.scan(p + "*").getResult().forEach(redis::del);
    }

    @Test
    void strings() {
        redis.set(p + "a", "hello");
        assertEquals("hello", redis.get(p + "a"));
        // mget keeps argument order and puts null where a key is missing.
        assertEquals(Arrays.asList("hello", null), redis.mget(p + "a", p + "missing"));
        // "hello" is 5 bytes long.
        assertEquals(5L, redis.strlen(p + "a"));
        assertTrue(redis.exists(p + "a"));
        assertEquals(1L, redis.del(p + "a"));
        assertFalse(redis.exists(p + "a"));
    }

    @Test
    void expiry() {
        redis.set(p + "s", "v", 100);
        redis.setObj(p + "o", 42, 100);
        assertTrue(redis.ttl(p + "s") > 0 && redis.ttl(p + "s") <= 100);
        assertTrue(redis.ttl(p + "o") > 0);
        redis.expire(p + "o", 500);
        assertTrue(redis.ttl(p + "o") > 100);
        // persist answers 1 when it removed an expiry, and ttl -1 then means the key lives without
        // one.
        assertEquals(1L, redis.persist(p + "s"));
        assertEquals(-1L, redis.ttl(p + "s"));
        // Expiry of 0 or -1 seconds must leave no key, as checked two lines below.
        redis.set(p + "zero", "v", 0);
        redis.setObj(p + "negative", 1, -1);
        assertFalse(redis.exists(p + "zero"));
        assertFalse(redis.exists(p + "negative"));
    }

    @Test
    void counters() {
        // incr on a missing key counts from 0, giving 1; adding 10 gives 11, stored as the string
        // "11".
        assertEquals(1L, redis.incr(p + "n"));
        assertEquals(11L, redis.incrBy(p + "n", 10));
        assertEquals("11", redis.get(p + "n"));
    }

    @Test
    void objects() {
        int[] value = {1, 2, 3};
        redis.setObj(p + "obj", value);
        assertArrayEquals(value, redis.getObj(p + "obj", int[].class));
        // A missing key comes back as null rather than an error.
        assertNull(redis.getObj(p + "missing", int[].class));
    }

    @Test
    void hashes() {
        redis.hset(p + "h", "a", "1");
        redis.hmset(p + "h", Map.of("b", "2", "c", "3"));
        assertEquals("1", redis.hget(p + "h", "a"));
        // hmget returns values in field order, with null for the absent field x.
        assertEquals(Arrays.asList("2", null), redis.hmget(p + "h", "b", "x"));
        assertEquals(3L, redis.hlen(p + "h"));
        assertEquals(Map.of("a", "1", "b", "2", "c", "3"), redis.hgetAll(p + "h"));
        assertEquals(1L, redis.hdel(p + "h", "a"));
        assertEquals(2L, redis.hlen(p + "h"));
    }

    @Test
    void sortedSets() {
        // zadd returns 1 because c is a new member.
        assertEquals(1L, redis.zadd(p + "z", 3, "c"));
        redis.zadd(p + "z", 1, "a");
        redis.zadd(p + "z", 2, "b");
        // Members were added with scores 3, 1 and 2, so rank order is a, b, c.
        assertEquals(List.of("a", "b", "c"), List.copyOf(redis.zrange(p + "z", 0L, -1L)));
        // Scores 1.5 to 3 include b (2) and c (3) but not a (1).
        assertEquals(List.of("b", "c"), List.copyOf(redis.zrangeByScore(p + "z", 1.5, 3)));
        assertEquals(2L, redis.zrem(p + "z", "a", "b"));
        assertEquals(Set.of("c"), redis.zrange(p + "z", 0L, -1L));
    }

    @Test
    void lists() {
        redis.rpush(p + "l", "b", "c");
        // rpush appended b, c and lpush puts a in front, giving a, b, c.
        redis.lpush(p + "l", "a");
        assertEquals(3L, redis.llen(p + "l"));
        assertEquals("a", redis.lindex(p + "l", 0));
        assertEquals("b", redis.lindex(p + "l", 1));
        assertEquals("c", redis.lindex(p + "l", -1));
        assertEquals(List.of("b", "c"), redis.lrange(p + "l", 1, -1));
        assertEquals(List.of("a", "b", "c"), redis.lrangeAll(p + "l"));
        assertEquals("a", redis.lpop(p + "l"));
        assertEquals("c", redis.rpop(p + "l"));
        // After a and c are popped only b remains; blpop returns the key and then the element,
        // waiting up to 1 second.
        assertEquals(List.of(p + "l", "b"), redis.blpop(p + "l", 1));
        assertEquals(0L, redis.llen(p + "l"));
    }

    @Test
    void scanFindsOnlyMatchingKeys() {
        redis.set(p + "k1", "1");
        redis.set(p + "k2", "2");
        redis.set(p + "other", "3");
        // The pattern k* matches k1 and k2 but not other.
        assertEquals(Set.of(p + "k1", p + "k2"), new HashSet<>(redis.scan(p + "k*").getResult()));
    }

    @Test
    void lock() throws Exception {
        String key = p + "lock";
        assertTrue(redis.lock(key, 10));
        assertFalse(redis.lock(key, 10));
        // The lock is still held for 10 seconds, so waiting 1 second is not enough.
        assertFalse(redis.lockWait(key, 10, 1));
        assertTrue(redis.unLock(key));
        assertTrue(redis.lockWait(key, 10, 1));
        assertTrue(redis.unLock(key));
        assertFalse(redis.unLock(key));
        // Once this holder's lock has expired and another holder has taken it, unLock leaves it.
        ExecutorService other = Executors.newSingleThreadExecutor();
        assertTrue(redis.lock(key, 1));
        // Sleeping 1100 ms outlasts the 1-second lock, so the other thread can take the key.
        Thread.sleep(1100);
        assertTrue(other.submit(() -> redis.lock(key, 10)).get());
        // This thread's unLock fails and the lock stays with the other thread, as the next lock
        // attempt shows.
        assertFalse(redis.unLock(key));
        assertFalse(redis.lock(key, 10));
        assertTrue(other.submit(() -> redis.unLock(key)).get());
        other.shutdown();
    }

    /**
     * Against a port where nothing listens: bad arguments answer without a server call, and a
     * real call fails as CacheStarterException.
     */
    @Test
    void badArgumentsAndFailure() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed before use, so nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // ApplicationContextRunner loads just the starter's auto-configuration, with the Redis
        // port overridden to the dead one.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CacheAutoConfiguration.class))
                .withPropertyValues("spring.data.redis.port=" + port)
                .run(context -> {
                    RedisService dead = context.getBean(RedisService.class);
                    assertFalse(dead.exists(null));
                    assertNull(dead.get(null));
                    assertNull(dead.getObj(null, String.class));
                    assertNull(dead.hget(null, "f"));
                    assertEquals(0L, dead.hdel(null, "f"));
                    assertEquals(0L, dead.hlen(null));
                    assertEquals(0L, dead.llen(null));
                    assertThrows(CacheStarterException.class, () -> dead.get("k"));
                });
    }
}
