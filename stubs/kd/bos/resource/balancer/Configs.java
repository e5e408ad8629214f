// Stand-in for the host platform: the resource balancer's settings.
package kd.bos.resource.balancer;

public class Configs {

    public static boolean isPigeonResourceBalanceEnable() {
        return Boolean.getBoolean("pigeon.resource.balance.enable");
    }
}
