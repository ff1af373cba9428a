/*
 * Starts a Spring Boot context, fetches the RedisService bean the starter provides and runs a few
 * commands, printing each reply.
 */
package cn.mivimex.cache.example;

import cn.mivimex.cache.service.RedisService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @包名称: cn.mivimex.cache.example
 * @描述: 使用 starter 的最小应用：取得 RedisService，调用几个命令并打印 Redis 的返回
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // try-with-resources closes the context after the last print, so the program exits instead
        // of staying up.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RedisService redis = context.getBean(RedisService.class);
            redis.set("example:greeting", "hello", 60);
            System.out.println("get example:greeting = " + redis.get("example:greeting"));
            redis.hset("example:user", "name", "mivimex");
            System.out.println("hgetAll example:user = " + redis.hgetAll("example:user"));
            // Deleting first keeps leftovers from an earlier run out of the list, so it prints
            // exactly a, b, c.
            redis.del("example:list");
            redis.rpush("example:list", "a", "b", "c");
            System.out.println("lrangeAll example:list = " + redis.lrangeAll("example:list"));
            System.out.println("lock example = " + redis.lock("example", 10));
            // The first lock still holds for 10 seconds, so this second attempt is expected to
            // print false.
            System.out.println("lock example again = " + redis.lock("example", 10));
            System.out.println("unLock example = " + redis.unLock("example"));
        }
    }
}
