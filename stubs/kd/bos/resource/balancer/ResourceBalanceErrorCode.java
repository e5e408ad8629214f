// Stand-in for the host platform: the resource balancer's error codes.
package kd.bos.resource.balancer;

import kd.bos.exception.ErrorCode;

public class ResourceBalanceErrorCode {

    public static final ErrorCode rejectedException = new ErrorCode("resource.balancer.rejected");
}
