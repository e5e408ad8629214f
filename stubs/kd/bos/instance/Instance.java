// Stand-in for the host platform: the id of this node.
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String GENERATED_ID = UUID.randomUUID().toString();

    public static String getInstanceId() {
        return System.getProperty("instance.id", GENERATED_ID);
    }
}
