/*
 * Supplies the vhost from the pigeon.vhost system property, else default.
 */
package kd.bos.mq.pigeon;

public class PigeonmqFactory {

    public static String getVhost() {
        return System.getProperty("pigeon.vhost", "default");
    }
}
