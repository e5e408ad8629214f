// Stand-in for the host platform: the resource balancer's pool names.
package kd.bos.resource.balancer.allocator.threadpool;

public enum KDThreadPoolEnum {
    MQ("mq");

    private final String resourceName;

    KDThreadPoolEnum(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
}
