package kd.bos.form;

/**
 * Stand-in of the platform: values kept for one page.
 */
public interface IPageCache {

    void put(String key, String value);
}
