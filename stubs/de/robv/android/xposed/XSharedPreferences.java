/*
 * Stand-in for the Xposed framework API (no registry serves it): reads another package's
 * preferences file, <data dir>/<package>/shared_prefs/<name>.xml. The data dir is the system
 * property xposed.data.dir, else /data/data.
 */
package de.robv.android.xposed;

import android.content.SharedPreferences;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XSharedPreferences implements SharedPreferences {
    private final File file;
    private Map<String, Object> values = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        String root = System.getProperty("xposed.data.dir", "/data/data");
        file = new File(root, packageName + "/shared_prefs/" + prefFileName + ".xml");
        reload();
    }

    public File getFile() {
        return file;
    }

    public synchronized void reload() {
        Map<String, Object> map = new HashMap<>();
        if (file.canRead()) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element e = (Element) nodes.item(i);
                    String v = e.getAttribute("value");
                    switch (e.getTagName()) {
                        case "boolean": map.put(e.getAttribute("name"), Boolean.parseBoolean(v)); break;
                        case "int": map.put(e.getAttribute("name"), Integer.parseInt(v)); break;
                        case "long": map.put(e.getAttribute("name"), Long.parseLong(v)); break;
                        case "float": map.put(e.getAttribute("name"), Float.parseFloat(v)); break;
                        case "string": map.put(e.getAttribute("name"), e.getTextContent()); break;
                        default: break;
                    }
                }
            } catch (Exception e) {
                XposedBridge.log(e);
            }
        }
        values = map;
    }

    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public synchronized boolean contains(String key) { return values.containsKey(key); }
    @Override public synchronized String getString(String key, String def) { Object v = values.get(key); return v != null ? (String) v : def; }
    /**
     * Always returns def, and reload skips set entries, whereas Xposed's XSharedPreferences reads
     * string sets from the file and returns them here.
     */
    @Override public Set<String> getStringSet(String key, Set<String> def) { return def; }
    @Override public synchronized int getInt(String key, int def) { Object v = values.get(key); return v != null ? (Integer) v : def; }
    @Override public synchronized long getLong(String key, long def) { Object v = values.get(key); return v != null ? (Long) v : def; }
    @Override public synchronized float getFloat(String key, float def) { Object v = values.get(key); return v != null ? (Float) v : def; }
    @Override public synchronized boolean getBoolean(String key, boolean def) { Object v = values.get(key); return v != null ? (Boolean) v : def; }

    /** Xposed's preferences are read-only. */
    @Override public Editor edit() { throw new UnsupportedOperationException("read-only"); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { }
}
