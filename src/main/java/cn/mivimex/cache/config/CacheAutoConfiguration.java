package cn.mivimex.cache.config;

import cn.mivimex.cache.service.RedisService;
import cn.mivimex.cache.service.impl.JedisServiceImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

import redis.clients.jedis.Jedis;

/**
 * @包名称: cn.mivimex.cache.config
 * @描述: starter 自动配置：一个 Jedis 连接与基于它的 RedisService
 */
@AutoConfiguration
public class CacheAutoConfiguration {

    /**
     * Host and port default to localhost:6379 when spring.data.redis.* is unset.
     */
    @Bean
    public Jedis jedis(@Value("${spring.data.redis.host:localhost}") String host,
                       @Value("${spring.data.redis.port:6379}") int port) {
        // Jedis connects on its first command, so the context starts even when no server listens.
        return new Jedis(host, port);
    }

    /**
     * Spring injects the Jedis bean into the @Autowired field of JedisServiceImpl.
     */
    @Bean
    public RedisService redisService() {
        return new JedisServiceImpl();
    }
}
