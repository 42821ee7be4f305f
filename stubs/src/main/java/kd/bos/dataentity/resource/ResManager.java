// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: this host has one language, so a text is
// its own translation.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
