package cn.mivimex.cache.config;

/**
 * @包名称: cn.mivimex.cache.config
 * @描述: starter 对外抛出的唯一运行时异常
 */
public class CacheStarterException extends RuntimeException {

    /**
     * Carries only a message; no underlying cause is attached.
     */
    public CacheStarterException(String message) {
        super(message);
    }
}
