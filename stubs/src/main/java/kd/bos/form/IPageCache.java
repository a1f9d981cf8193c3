// Stand-in for the host platform's page cache of a form (kd.bos.form.IPageCache); not the real platform.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
